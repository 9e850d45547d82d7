/*
 * Adds an emissive color to the mesh material and draws with the Lambert shader pair and its
 * uniform binder. clone and copy carry the emissive color along with the inherited state.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshLambertMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Mesh material without specular highlights, with an emissive color, rendered with the Lambert
 * shaders.
 */
public class MeshLambertMaterial extends MeshMaterial {
    /**
     * Defaults to no emission, and setEmissiveColor does not raise needsUpdate.
     */
    private int emissiveColor = 0x000000;

    public MeshLambertMaterial() {

    }

    public MeshLambertMaterial(int color) {
        super(color);
    }

    public MeshLambertMaterial(Texture texture) {
        super(texture);
    }

    public int getEmissiveColor() {
        return this.emissiveColor;
    }

    public void setEmissiveColor(int value) {
        this.emissiveColor = value;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int handle) {
        return new MeshLambertMaterialUniforms(handle);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_lambert_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_lambert_material_frag);
    }

    @Override
    public Material clone() {
        // Creates a default instance first so copy fills both the inherited and the emissive
        // values.
        return new MeshLambertMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);

        // A source of another material type copies only the inherited state and leaves the
        // emissive color unchanged.
        if (!(source instanceof MeshLambertMaterial))
            return this;

        MeshLambertMaterial material = (MeshLambertMaterial) source;
        this.emissiveColor = material.emissiveColor;
        return this;
    }
}
