/*
 * Draws LINE_COUNT layers of anti-aliased grid lines over a transparent base, optionally combined
 * with a texture. Each layer packs three floats into the lines uniform: a colour, a width and a
 * divisions count. The vertex shader unpacks the colours and the fragment shader draws the layers
 * in index order. textureAsMask decides, while the Java source string is built, whether the
 * texture lies under the lines or is blended over them. lineCount and that flag both change the
 * shader text, so both go into hashValue.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

public class GridMaterial extends ShaderMaterial {

    /**
     * True puts the texture over the grid, blended by its alpha; false multiplies it by color
     * beneath the lines.
     */
    private final boolean textureAsMask;
    /**
     * Fixes the lines array length and the LINE_COUNT define; layer indexes run from 0 to
     * lineCount - 1.
     */
    private final int lineCount;

    private Texture texture;

    public GridMaterial(int lineCount) {
        this(lineCount, false);
    }

    public GridMaterial(int lineCount, boolean textureAsMask) {
        super("GridMaterial");

        this.lineCount = lineCount;
        this.textureAsMask = textureAsMask;

        addUniform("invGridSize", Uniform.Type.f, 1f);
        // Starts every layer at zero colour, width and divisions. The setters write into this same
        // array, and an index outside the range throws ArrayIndexOutOfBoundsException.
        addUniform("lines", Uniform.Type.fv3, new float[lineCount * 3]);
        defines.put("LINE_COUNT", lineCount);

        // Black, so an untextured base below the lines stays transparent black.
        color = 0x000000;

        setTransparent(true);
        precision = Precision.HIGHP;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;

        addUniform("map", Uniform.Type.t, texture);
        // Reads the texture's fields immediately, so a null texture throws a NullPointerException.
        addUniform("uvOffsetScale", Uniform.Type.v4, new Vector4(
                texture.offset.x, texture.offset.y,
                texture.scale.x, texture.scale.y));

        defines.put("USE_MAP");
    }

    public Texture getTexture() {
        return this.texture;
    }

    public void setLineColor(int index, int color) {
        float[] lines = (float[]) uniform("lines").value;
        // The packed colour int is stored as a float, and a float holds integers up to 2^24
        // exactly, so 24-bit RGB values like 0xffffff survive.
        lines[index * 3] = color;
    }

    public void setLineWidth(int index, float width) {
        float[] lines = (float[]) uniform("lines").value;
        lines[index * 3 + 1] = width;
    }

    public void setDivisions(int index, float divisions) {
        float[] lines = (float[]) uniform("lines").value;
        lines[index * 3 + 2] = divisions;
    }

    public void setGridSize(float gridSize) {
        // Stores the reciprocal so the shader multiplies instead of divides. Grid size 10 turns a
        // width of 0.5 into 0.05 in UV units; a size of 0 gives infinity.
        uniform("invGridSize").value = 1f / gridSize;
    }

    @Override
    public String hashValue() {
        return super.hashValue() + lineCount + (textureAsMask ? "t" : "f");
    }

    @Override
    public String getVertexShader(Context context) {
        return String.join("\n",
                "#include <utils>",
                "#include <normal_transform_pars>",
                "#include <map_pars_vert>",
                "#include <fog_pars>",

                "uniform vec3 lines[LINE_COUNT];",

                "out vec2 vGridCoord;",
                "out vec4 vLineColors[LINE_COUNT];",

                "void main() {",
                "vGridCoord = uv;",

                "for (int i = 0; i < LINE_COUNT; i++) {",
                "vLineColors[i] = vec4(unpackColor(lines[i].x), 1.0);",
                "}",

                "#include <position_transform_vert>",
                "#include <normal_transform_vert>",
                "#include <fog_vert>",

                "gl_Position = projectionMatrix * mvPosition;",
                "#include <map_vert>",
                "}");
    }

    @Override
    public String getFragmentShader(Context context) {
        return String.join("\n",
                "uniform vec3 color;",
                "uniform vec3 lines[LINE_COUNT];",
                "uniform float invGridSize;",

                "#include <normal_transform_pars>",
                "#include <map_pars_frag>",
                "#include <fog_pars>",

                "in vec2 vGridCoord;",
                "in vec4 vLineColors[LINE_COUNT];",

                "float drawGrid(vec2 gridCoord, float divisions, float lineWidth) {",
                "float feather = length(fwidth(gridCoord));",
                "gridCoord = abs(gridCoord - floor(gridCoord * divisions + 0.5) / divisions);",
                "return smoothstep(0.5 * (lineWidth - feather), 0.5 * (lineWidth + feather), min(gridCoord.x, gridCoord.y));",
                "}",

                "void main() {",
                "vec4 outputColor = vec4(0.0);",
                !textureAsMask ? String.join("\n",
                        "#ifdef USE_MAP",
                        "vec4 textureColor = texture(map, vUV);",
                        "outputColor = vec4(color * textureColor.rgb, textureColor.a);",
                        "#endif")
                        : "",

                "#include <normal_transform_frag>",

                "for (int i = 0; i < LINE_COUNT; i++) {",
                "float lineWidth = lines[i].y * invGridSize;",
                "outputColor = mix(vLineColors[i], outputColor, drawGrid(vGridCoord, lines[i].z, lineWidth));",
                "}",

                "outputColor.rgb /= max(outputColor.a, 1e-4);",

                textureAsMask ? String.join("\n",
                        "#ifdef USE_MAP",
                        "vec4 textureColor = texture(map, vUV);",
                        "float invAlpha = 1.0 / max(textureColor.a, 1e-4);",
                        "outputColor = mix(outputColor, vec4(textureColor.rgb * invAlpha, 1.0), textureColor.a);",
                        "#endif")
                        : "",

                "#include <fog_frag>",
                "outFragColor = outputColor;",
                "}");
    }

    @Override
    public void onAssignMaterialUniforms(GLRenderer renderer) {
        // Refreshes the offset and scale in place before upload, so texture changes after
        // setTexture reach the shader.
        if (this.texture != null) {
            ((Vector4) this.uniform("uvOffsetScale").value).set(
                    this.texture.offset.x, this.texture.offset.y,
                    this.texture.scale.x, this.texture.scale.y);
        }

        super.onAssignMaterialUniforms(renderer);
    }

}
