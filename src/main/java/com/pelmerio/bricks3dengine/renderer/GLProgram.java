/*
 * Builds one linked OpenGL ES program per material. It collects defines from the renderer's
 * lights, from the shadow map renderer, from flat shading and from the material itself. It then
 * prepends a prefix that depends on the GLES version, expands include lines from raw resources,
 * and on GLES 2 rewrites GLES 3 style fragment code. Compilation and linking run in that order,
 * and each failure throws with the GL log. The constructor afterwards asks the material for
 * uniform and attribute locations of the linked program. Calls need a current GL context.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for compiling the vertex and fragment shaders of a material and
 * get the location handle of its attributes and uniforms.
 */
public class GLProgram implements EventListeners.OnDestroyListener {

    /**
     * MULTILINE lets ^ and $ match at line ends, so only a line holding nothing but an include
     * directive matches; group 1 is the resource name.
     */
    private final static Pattern includePattern = Pattern.compile("^\\s*#include <([^>]+)>\\s*$", Pattern.MULTILINE);

    public final int programId;
    public final MaterialUniforms materialUniforms;
    public final MaterialAttributes materialAttributes;

    /**
     * Constructor.
     *
     * @param renderer Renderer.
     * @param material Material.
     */
    public GLProgram(GLRenderer renderer, Material material) {
        // Compilation and linking run first, because location lookups need the linked program id.
        programId = compileShaders(renderer, material);

        // Get the locations of the shader uniforms.
        materialUniforms = material.getMaterialUniforms(programId);

        // Get the locations of the shader attributes.
        materialAttributes = material.getMaterialAttributes(programId);
    }

    /**
     * Search for the include pattern in the shader code and add the respective code for it.
     *
     * @param context  Context.
     * @param fileText Vertex shader code or fragment shader code.
     * @return Shader code with includes replaced.
     */
    private static String parseIncludes(Context context, String fileText) {
        Matcher matcher = includePattern.matcher(fileText);
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String chunkText;
        int resourceId;

        // The matcher scans the text as it was passed in, so include lines that appear inside
        // inserted chunks are not expanded.
        while (matcher.find()) {
            try {
                resourceId = resources.getIdentifier(matcher.group(1), "raw", packageName);
                chunkText = FileUtils.readString(context, resourceId);
                // String.replace swaps every occurrence, so a repeated include of the same chunk
                // is expanded everywhere by its first match.
                fileText = fileText.replace(matcher.group(0).trim(), chunkText);
            } catch (Resources.NotFoundException e) {
                // Puts the unresolved include name first in the message.
                throw new RuntimeException(matcher.group(1) + "\n\n" + e.getMessage());
            }
        }

        return fileText;
    }

    /**
     * Prefix each line of the shader code with its line number.
     */
    private static String debugShaderCode(String source) {
        // Numbers start at 1, so line references in the GL info log can be matched to the
        // assembled source, prefix included.
        ArrayList<String> lines = StringUtils.split(source, "\n");
        StringBuilder builder = new StringBuilder();
        int lineNumber = 1;

        for (String line : lines) {
            builder.append(lineNumber);
            builder.append(": ");
            builder.append(line);
            builder.append('\n');
            lineNumber++;
        }

        return builder.toString();
    }

    /**
     * Replace elements that are in the shaders to be compatible with Bricks3D, to shaders that
     * support OpenGL ES 2.0.
     *
     * @param shader Fragment shader.
     * @return Shader code with elements replaced.
     */
    private static String parseLegacyFragmentShader(String shader) {
        String varColor = "outFragColor";
        String newShader;

        // outFragColor is declared only in the GLES 3 prefix, so on GLES 2 it maps to the built-in
        // gl_FragColor.
        newShader = shader.replace(varColor, "gl_FragColor");
        newShader = newShader.replace("textureProj(", "texture2DProj(");
        newShader = newShader.replace("texture(", "texture2D(");

        boolean using2DArrayTexture = false;

        // find runs once, so only the first sampler2DArray uniform is converted. It becomes an
        // array of 10 sampler2D, and its lookups are renamed to textureAt.
        Matcher matcher = Pattern.compile("uniform sampler2DArray ([a-zA-Z0-9_]+)").matcher(newShader);
        if (matcher.find()) {
            String match = matcher.group(1);
            // The " *;" pattern lets spaces stand before the semicolon.
            newShader = newShader.replaceAll("uniform sampler2DArray " + match + " *;", "uniform sampler2D " + match + "[10];");
            newShader = newShader.replaceAll("texture2D\\(" + match + " *,", "textureAt(" + match + ",");
            using2DArrayTexture = true;
        }

        // Also converts only the first cube sampler. Its calls were already renamed to texture2D
        // above, so they are renamed again to textureCube.
        matcher = Pattern.compile("uniform samplerCube ([a-zA-Z0-9_]+)").matcher(newShader);
        if (matcher.find()) {
            String match = matcher.group(1);
            newShader = newShader.replaceAll("texture2D\\(" + match + " *,", "textureCube(" + match + ",");
        }

        if (using2DArrayTexture) {
            String textureAtReplacement =
                    "vec4 textureAt(sampler2D sampler[10], vec3 coord) {\n" +
                            "return texture2D(sampler[int(coord.z)], coord.xy);\n" +
                            "}\n" +
                            "void main()";
            // The helper is inserted just before main by replacing the "void main()" text, so it
            // is declared before use. It picks a sampler by int(coord.z), so z = 2.0 reads
            // sampler[2].
            newShader = newShader.replace("void main()", textureAtReplacement);
        }

        return newShader;
    }

    /**
     * Compile the vertex and fragment shaders.
     *
     * @param renderer Renderer.
     * @param material Material.
     */
    private static int compileShaders(GLRenderer renderer, Material material) {
        String vertexShader = material.getVertexShader(renderer.getContext());
        String fragmentShader = material.getFragmentShader(renderer.getContext());
        Defines defines = new Defines();

        // Derivatives are core in GLES 3 and otherwise depend on the extension.
        boolean supportsStandardDerivatives = GLCapabilities.supportsGLES3 || GLCapabilities.supportsExtension("GL_OES_standard_derivatives");

        // Light count defines come from the counts left by the last GLLights.setup call.
        renderer.lights.onCompileShader(defines);

        ShadowMapRenderer shadowMapRenderer = renderer.getShadowMapRenderer();
        if (shadowMapRenderer != null && material._useShadowMap) {
            shadowMapRenderer.onCompileShader(defines);
        }

        Material.Precision precision = material.getPrecision();

        // Flat shading forces highp and FLAT_SHADING only when derivatives exist; without them
        // neither is applied.
        if (material.isFlatShading() && supportsStandardDerivatives) {
            precision = Material.Precision.HIGHP;
            defines.put("FLAT_SHADING");
        }

        // Material defines are added after the renderer's defines.
        material.onCompileShader(defines);

        boolean isShaderMaterial = material instanceof ShaderMaterial;

        // Runs after the material's defines, so on GLES 2 this removal applies even if the
        // material added the define.
        if (material.getTransparency() == Material.Transparency.WEIGHTED_BLENDED && !GLCapabilities.supportsGLES3) {
            defines.remove("WEIGHTED_BLENDED_TRANSPARENCY");
        }

        // On GLES 3 "#version 300 es" must be the first line. On GLES 2 the in and out keywords
        // are mapped to attribute and varying. position, uv and normal are declared here unless a
        // ShaderMaterial's source already declares them as in with a float or vec type, which
        // avoids a duplicate declaration.
        String vertexPrefix =
                (GLCapabilities.supportsGLES3 ? "#version 300 es\n" : "") +
                        "#define VERTEX_SHADER\n" +
                        (!GLCapabilities.supportsGLES3 ? "#define in attribute\n" : "") +
                        (!GLCapabilities.supportsGLES3 ? "#define out varying\n" : "") +
                        "#define VARYING out\n" +
                        defines +

                        "uniform mat4 viewMatrix;\n" +
                        "uniform mat4 projectionMatrix;\n" +
                        "uniform mat4 modelMatrix;\n" +
                        "uniform mat4 modelViewMatrix;\n" +
                        "uniform vec3 cameraPosition;\n" +
                        (isShaderMaterial && StringUtils.test("in (float|vec[2-4]) position;", vertexShader) ? "" : "in vec3 position;\n") +
                        (isShaderMaterial && StringUtils.test("in (float|vec[2-4]) uv;", vertexShader) ? "" : "in vec2 uv;\n") +
                        (isShaderMaterial && StringUtils.test("in (float|vec[2-4]) normal;", vertexShader) ? "" : "in vec3 normal;\n");

        // The derivatives extension directive is needed only on GLES 2, where derivatives are not
        // core.
        String extension = (!GLCapabilities.supportsGLES3 && supportsStandardDerivatives) ? "#extension GL_OES_standard_derivatives : enable\n" : "";
        // Float precision is the material's own, or highp after flat shading. sampler2DArray
        // precision and outFragColor at location 0 exist only on GLES 3, and gl_FragColor takes
        // their place on GLES 2.
        String fragmentPrefix =
                (GLCapabilities.supportsGLES3 ? "#version 300 es\n" : "") +
                        extension +
                        // Precision float
                        "precision " + precision + " float;\n" +
                        // Precision of sampler2DArray
                        (GLCapabilities.supportsGLES3 ? "precision " + precision + " sampler2DArray;\n" : "") +
                        "#define FRAGMENT_SHADER\n" +
                        // In/out
                        (!GLCapabilities.supportsGLES3 ? "#define in varying\n" : "") +
                        "#define VARYING in\n" +
                        // Flat shading and other defines
                        defines +

                        "uniform highp mat4 viewMatrix;\n" +
                        "uniform highp vec3 cameraPosition;\n" +
                        (GLCapabilities.supportsGLES3 ? "layout(location = 0) out vec4 outFragColor;\n" : "");

        // Includes are expanded after the prefix is joined, over the whole text.
        vertexShader = parseIncludes(renderer.getContext(), vertexPrefix + vertexShader);
        fragmentShader = parseIncludes(renderer.getContext(), fragmentPrefix + fragmentShader);

        // The legacy rewrite runs after include expansion, so inserted chunks are rewritten too.
        if (!GLCapabilities.supportsGLES3) {
            fragmentShader = parseLegacyFragmentShader(fragmentShader);
        }

        int programId = GLES20.glCreateProgram();
        int vertexShaderId;
        int fragmentShaderId;

        // This single slot is reused for both compile statuses and for the link status.
        int[] compiledArray = new int[1];

        // Vertex shader.
        vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShaderId, vertexShader);
        GLES20.glCompileShader(vertexShaderId);
        GLES20.glGetShaderiv(vertexShaderId, GLES20.GL_COMPILE_STATUS, compiledArray, 0);

        // The message holds the GL log, the material and the numbered source.
        if (compiledArray[0] == 0) {
            throw new RuntimeException("Could not compile vertex shader: \n" +
                    GLES20.glGetShaderInfoLog(vertexShaderId) + "\n" +
                    material + "\n" +
                    GLProgram.debugShaderCode(vertexShader));
        }

        GLES20.glAttachShader(programId, vertexShaderId);

        // Fragment shader.
        fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragmentShaderId, fragmentShader);
        GLES20.glCompileShader(fragmentShaderId);
        GLES20.glGetShaderiv(fragmentShaderId, GLES20.GL_COMPILE_STATUS, compiledArray, 0);

        if (compiledArray[0] == 0) {
            throw new RuntimeException("Could not compile fragment shader: \n" +
                    GLES20.glGetShaderInfoLog(fragmentShaderId) + "\n" +
                    material + "\n" +
                    GLProgram.debugShaderCode(fragmentShader));
        }

        GLES20.glAttachShader(programId, fragmentShaderId);

        // Program.
        GLES20.glLinkProgram(programId);
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, compiledArray, 0);

        if (compiledArray[0] == 0) {
            throw new RuntimeException("Could not link program: \n" +
                    GLES20.glGetProgramInfoLog(programId) + "\n" +
                    material);
        }

        // Deleting after linking is allowed because attached shaders are only flagged for deletion
        // and are freed with the program.
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);

        return programId;
    }

    /**
     * Sets this program as part of current rendering state.
     */
    public void use() {
        GLES20.glUseProgram(programId);
    }

    /**
     * Release the program from memory when the corresponding material is released, to avoid memory leakage.
     */
    @Override
    public void onDestroy() {
        // Frees the GL program when the material is destroyed. programId keeps its value, so use
        // must not be called afterwards.
        GLES20.glDeleteProgram(programId);
    }
}
