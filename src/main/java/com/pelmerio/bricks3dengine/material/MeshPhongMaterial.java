/*
 * Adds Phong lighting parameters and an optional normal map to the mesh material, using its own
 * mesh_phong_material shaders and uniform holder. Specular color, emissive color and shininess are
 * stored here. The normal texture also extends the inherited defines, hash and destroy sequence,
 * each time after the MeshMaterial step has run.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshPhongMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class MeshPhongMaterial extends MeshMaterial {

    /**
     * Defaults are a mid-grey specular color, no emission and shininess 30; the color constructors
     * leave the emissive color at black.
     */
    private int specularColor = 0x808080;
    private int emissiveColor = 0x000000;
    private float shininess = 30.0f;
    private Texture normalTexture;

    public MeshPhongMaterial() {
    }

    public MeshPhongMaterial(int color) {
        super(color);
    }

    public MeshPhongMaterial(Texture texture) {
        super(texture);
    }

    @SuppressWarnings("SameParameterValue")
    public MeshPhongMaterial(int color, int specularColor, float shininess) {
        super(color);
        this.specularColor = specularColor;
        this.shininess = shininess;
    }

    public int getSpecularColor() {
        return this.specularColor;
    }

    public void setSpecularColor(int specularColor) {
        this.specularColor = specularColor;
    }

    public int getEmissiveColor() {
        return this.emissiveColor;
    }

    public void setEmissiveColor(int emissiveColor) {
        this.emissiveColor = emissiveColor;
    }

    public float getShininess() {
        return this.shininess;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    @Override
    public Material clone() {
        return new MeshPhongMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);
        // super.copy has already copied the mesh fields, so a plain MeshMaterial source still
        // passes on its texture, tiling and environment settings before this early return.
        if (!(source instanceof MeshPhongMaterial)) return this;
        MeshPhongMaterial phongMaterial = (MeshPhongMaterial) source;
        this.specularColor = phongMaterial.specularColor;
        this.emissiveColor = phongMaterial.emissiveColor;
        this.shininess = phongMaterial.shininess;
        // The normal texture is shared by reference, like the inherited textures.
        this.normalTexture = phongMaterial.normalTexture;
        return this;
    }

    public Texture getNormalTexture() {
        return this.normalTexture;
    }

    public void setNormalTexture(Texture normalTexture) {
        this.normalTexture = normalTexture;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int location) {
        return new MeshPhongMaterialUniforms(location);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_phong_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_phong_material_frag);
    }

    @Override
    public String hashValue() {
        // The normal-map flag goes last, after every MeshMaterial flag, and matches the
        // USE_NORMAL_MAP define below.
        return super.hashValue() + (this.normalTexture != null ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (this.normalTexture != null) {
            defines.put("USE_NORMAL_MAP");
        }
    }

    @Override
    public void onDestroy() {
        // The base texture and environment map are destroyed first, then the normal map.
        super.onDestroy();
        if (this.normalTexture != null) {
            this.normalTexture.onDestroy();
        }
    }
}
