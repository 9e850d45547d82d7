package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Attribute;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.ShaderMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.ShaderMaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

import java.util.ArrayList;

/**
 * The class represents a user-defined shader material.
 */
public class ShaderMaterial extends Material {
    /**
     * Names stay unique because addUniform overwrites a uniform that has the same name. The list
     * order is the order in which uniforms are assigned.
     */
    private final ArrayList<Uniform> uniforms = new ArrayList<>();
    /**
     * addAttribute does not check for duplicates, so a name can appear twice. attribute() returns
     * the first match and removeAttribute() deletes the last one.
     */
    private final ArrayList<Attribute> attributes = new ArrayList<>();
    /**
     * Only vUV is declared here. The shader uses uv, position, projectionMatrix and
     * modelViewMatrix without declaring them.
     */
    private String vertexShader = String.join("\n",
            "out vec2 vUV;",

            "void main() {",
            "vUV = uv;",
            "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",
            "}"
    );
    /**
     * The vUV input must match the vertex shader's output name, or the two stages will not link.
     */
    private String fragmentShader = String.join("\n",
            "uniform sampler2D sceneTexture;",

            "in vec2 vUV;",

            "void main() {",
            "outFragColor = texture(sceneTexture, vUV);",
            "}"
    );

    /**
     * These are merged into the compile defines in onCompileShader. Change them before the shader
     * is compiled.
     */
    public final Defines defines = new Defines();

    public ShaderMaterial(String name) {
        super(name);
    }

    /**
     * Get the specified uniform.
     *
     * @param name Uniform name.
     * @return The uniform if present, otherwise null.
     */
    public Uniform uniform(String name) {
        for (Uniform uniform : uniforms) {
            if (uniform.name.equals(name)) {
                return uniform;
            }
        }
        return null;
    }

    /**
     * Get the specified attribute.
     *
     * @param name Attribute name.
     * @return The attribute if present, otherwise null.
     */
    public Attribute attribute(String name) {
        for (Attribute attribute : attributes) {
            if (attribute.name.equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Add or override a uniform.
     *
     * @param name Uniform name.
     * @param type Uniform type.
     */
    public void addUniform(String name, Uniform.Type type) {
        addUniform(name, type, null);
    }

    /**
     * Add or override a uniform.
     *
     * @param name  Uniform name.
     * @param type  Uniform type.
     * @param value Uniform value.
     */
    public void addUniform(String name, Uniform.Type type, Object value) {
        // When the name already exists, only the value is replaced. The stored type is kept and
        // the type argument is ignored.
        Uniform uniform = uniform(name);
        if (uniform != null) {
            uniform.value = value;
        } else {
            uniforms.add(new Uniform(name, type, value));
        }
    }

    /**
     * Delete an uniform from the collection.
     *
     * @param name Uniform name.
     * @return True if the uniform was deleted, otherwise false.
     */
    public boolean removeUniform(String name) {
        // At most one entry can match, because addUniform keeps names unique.
        for (int i = uniforms.size() - 1; i >= 0; i--) {
            if (uniforms.get(i).name.equals(name)) {
                uniforms.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Add a new attribute.
     *
     * @param name  Attribute name.
     * @param value Attribute value.
     */

    public void addAttribute(String name, FloatArrayBuffer value) {
        attributes.add(new Attribute(name, value));
    }

    /**
     * Delete an attribute from the collection.
     *
     * @param name Attribute name.
     * @return True if the attribute was deleted, otherwise false.
     */
    public boolean removeAttribute(String name) {
        // Scans backwards, so only the most recently added attribute with this name is removed.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            if (attributes.get(i).name.equals(name)) {
                attributes.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Set the vertex shader.
     *
     * @param vertexShader Vertex shader.
     */
    public void setVertexShader(String vertexShader) {
        this.vertexShader = vertexShader;
    }

    /**
     * Set the vertex shader.
     *
     * @param context Context.
     * @param res     Raw resources id.
     */
    public void setVertexShader(Context context, int res) {
        this.vertexShader = FileUtils.readString(context, res);
    }

    /**
     * Set the vertex shader.
     *
     * @param vertexShader Vertex shader lines.
     */
    public void setVertexShader(String... vertexShader) {
        // Lines are joined with "\n" and no trailing newline, e.g. ("a", "b") gives "a\nb".
        this.vertexShader = String.join("\n", (CharSequence[]) vertexShader);
    }

    /**
     * Set the fragment shader.
     *
     * @param fragmentShader Fragment shader.
     */
    public void setFragmentShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /**
     * Set the fragment shader.
     *
     * @param context Context.
     * @param res     Raw resources id.
     */
    public void setFragmentShader(Context context, int res) {
        this.fragmentShader = FileUtils.readString(context, res);
    }

    /**
     * Set the fragment shader.
     *
     * @param fragmentShader Fragment shader lines.
     */
    public void setFragmentShader(String... fragmentShader) {
        this.fragmentShader = String.join("\n", (CharSequence[]) fragmentShader);
    }

    /**
     * Gets a list with the uniforms of the shader.
     *
     * @return A list with the uniforms of the shader.
     */
    public ArrayList<Uniform> getUniforms() {
        // Returns the live list, so changes made by the caller change this material.
        return uniforms;
    }

    /**
     * Gets a list with the attributes of the shader.
     *
     * @return A list with the attributes of the shader.
     */
    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    /***************************************************************************
     * Called by the engine
     ***************************************************************************/

    @Override
    public MaterialUniforms getMaterialUniforms(int bindingPoint) {
        return new ShaderMaterialUniforms(bindingPoint);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int vertexFlags) {
        return new ShaderMaterialAttributes(vertexFlags);
    }

    @Override
    public String getVertexShader(Context context) {
        return vertexShader;
    }

    @Override
    public String getFragmentShader(Context context) {
        return fragmentShader;
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        // The material's own defines are added after the base class defines.
        defines.addAll(this.defines);
    }

    public void onAssignMaterialUniforms(GLRenderer glRenderer) {
        // Assigned in insertion order.
        for (Uniform uniform : uniforms) {
            uniform.assign(glRenderer);
        }
    }

    public void onAssignMaterialAttributes(GLRenderer glRenderer) {
        for (Attribute attribute : attributes) {
            glRenderer.bindVertexAttribute(attribute.location, attribute.value);
        }
    }
}
