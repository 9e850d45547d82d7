/*
 * Holds a sprite's optional texture, its rotation, its texture-combine mode and a direction flag,
 * and turns them into shader variants. The engine calls onCompileShader to map this state to
 * defines, and hashValue to tell those variants apart. Setters that change defines also set
 * needsUpdate. Shader source comes from raw resources, and uniforms and attributes come from the
 * sprite-specific classes. copy shares the texture object rather than duplicating it.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.SpriteMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.SpriteMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * The material represents a material for sprites.
 */
public class SpriteMaterial extends Material {
    /**
     * May be null; a null texture means no USE_MAP define, and onRender and onDestroy skip it.
     */
    private Texture texture;
    private float rotation;
    private TextureCombine textureCombine = TextureCombine.MULTIPLY;

    /**
     * Read by onCompileShader and hashValue; writing the field directly does not set needsUpdate.
     */
    public boolean _useDirection = false;

    public SpriteMaterial(Texture texture) {
        this.texture = texture;
        faceCulling = FaceCulling.NONE;
        // Sprites are drawn from both sides and always go through the transparent path.
        setTransparent(true);
    }

    public SpriteMaterial() {
        // Gives a sprite with no texture, so the shader is compiled without USE_MAP.
        this(null);
    }

    /***************************************************************************
     * Getters and Setters.
     ***************************************************************************/

    /**
     * Get texture combine.
     *
     * @return Texture combine.
     */
    public TextureCombine getTextureCombine() {
        return textureCombine;
    }

    /**
     * Set texture combine.
     *
     * @param value Texture combine.
     */
    public void setTextureCombine(TextureCombine value) {
        this.textureCombine = value;
        // The combine mode changes the defines, so the shader must be rebuilt.
        this.needsUpdate = true;
    }

    /**
     * Get the sprite texture map.
     *
     * @return The sprite texture map.
     */
    public Texture getTexture() {
        return texture;
    }

    /**
     * Set the sprite texture map.
     *
     * @param texture Texture map.
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
        needsUpdate = true;
    }

    /**
     * Get the sprite rotation.
     *
     * @return The sprite rotation.
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * Set the sprite rotation.
     *
     * @param rotation Rotation.
     */
    public void setRotation(float rotation) {
        // Rotation adds no define, so changing it needs no shader rebuild and needsUpdate stays as
        // it is.
        this.rotation = rotation;
    }

    /***************************************************************************
     * Called by the engine
     ***************************************************************************/

    @Override
    public String hashValue() {
        // Adds one flag for a non-MULTIPLY combine mode and one for direction; for example,
        // MULTIPLY with no direction adds "ff".
        return super.hashValue() +
                (textureCombine != TextureCombine.MULTIPLY ? "t" : "f") +
                (_useDirection ? "t" : "f");
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int bindingPoint) {
        return new SpriteMaterialUniforms(bindingPoint);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int vertexFlags) {
        return new SpriteMaterialAttributes(vertexFlags);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.sprite_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.sprite_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (texture != null) {
            // Combine defines are only added when there is a texture, and MULTIPLY, the default,
            // adds none.
            if (textureCombine != TextureCombine.MULTIPLY) {
                TextureCombine.setDefines(defines);
            }
            defines.put("USE_MAP");
        }
        if (_useDirection) {
            defines.put("USE_DIRECTION");
        }
    }

    @Override
    public void onDestroy() {
        if (texture != null) {
            // Copies made by copy hold this same texture object, so this also affects them.
            texture.onDestroy();
        }
    }

    @Override
    public void onRender(GLRenderer glRenderer) {
        if (texture != null) {
            texture.onRender(glRenderer);
        }
    }

    @Override
    public Material clone() {
        // Starts from a sprite with no texture, then takes every field from this one through copy.
        return new SpriteMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);
        if (!(source instanceof SpriteMaterial)) {
            // A source of another material type only supplies the base fields; the sprite fields
            // stay as they are.
            return this;
        }
        SpriteMaterial material = (SpriteMaterial) source;
        _useDirection = material._useDirection;
        rotation = material.rotation;
        // The reference is shared, not duplicated.
        texture = material.texture;
        textureCombine = material.textureCombine;
        return this;
    }
}
