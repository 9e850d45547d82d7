/*
 * Adds specular color, emissive color and shininess to the mesh material, for use with the Gouraud
 * shader pair loaded from raw resources. The shader pair is loaded with a matching uniform binder.
 * clone and copy carry the three extra values along with the inherited state. Their setters only
 * store values and do not raise needsUpdate.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshGouraudMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Mesh material with specular and emissive colors and a shininess factor, rendered with the
 * Gouraud shaders.
 */
public class MeshGouraudMaterial extends MeshMaterial {
    /**
     * Defaults are a mid-grey specular color, no emission and shininess 30.
     */
    private int specularColor = 0x808080;
    private int emissiveColor = 0;
    private float shininess = 30f;

    public MeshGouraudMaterial() {

    }

    public MeshGouraudMaterial(int color) {
        super(color);
    }

    public MeshGouraudMaterial(Texture texture) {
        super(texture);
    }

    /**
     * Sets the base color through the parent and overrides the specular and shininess defaults;
     * emissive stays 0.
     */
    public MeshGouraudMaterial(int color, int specular, float shininess) {
        super(color);
        this.specularColor = specular;
        this.shininess = shininess;
    }

    public int getSpecularColor() {
        return this.specularColor;
    }

    public void setSpecularColor(int value) {
        this.specularColor = value;
    }

    public int getEmissiveColor() {
        return this.emissiveColor;
    }

    public void setEmissiveColor(int value) {
        this.emissiveColor = value;
    }

    public float getShininess() {
        return this.shininess;
    }

    public void setShininess(float value) {
        this.shininess = value;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int handle) {
        return new MeshGouraudMaterialUniforms(handle);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_gouraud_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_gouraud_material_frag);
    }

    @Override
    public Material clone() {
        // Starts from a fresh default instance so copy fills every field, including the
        // Gouraud-specific ones.
        return new MeshGouraudMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);

        // A source of another material type copies only the inherited state, and this material
        // keeps its own specular, emissive and shininess values.
        if (!(source instanceof MeshGouraudMaterial))
            return this;

        MeshGouraudMaterial material = (MeshGouraudMaterial) source;
        this.specularColor = material.specularColor;
        this.emissiveColor = material.emissiveColor;
        this.shininess = material.shininess;
        return this;
    }
}
