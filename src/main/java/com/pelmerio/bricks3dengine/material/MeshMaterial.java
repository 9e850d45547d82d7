/*
 * Describes a textured, optionally environment-mapped mesh surface and turns that state into
 * shader defines, a program hash and texture lifecycle calls. onCompileShader reads the texture,
 * combine mode, tiling and environment map to choose defines for the mesh_material shaders.
 * hashValue appends one flag for each of those same conditions, so materials that differ in them
 * get distinct hash strings. onRender and onDestroy forward to whichever of the two textures are
 * set, and copy and clone duplicate all fields.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class MeshMaterial extends Material {

    private Texture texture;
    private Texture environmentTexture;
    /**
     * MULTIPLY is the default combine mode; only a different mode adds the combine defines and a
     * "t" to the hash.
     */
    private Material.TextureCombine textureCombine = Material.TextureCombine.MULTIPLY;
    private float reflectivity = 1.0f;
    private boolean tileRepeat = false;
    /**
     * Read as groups of four floats: onCompileShader passes length / 4 as TILE_OFFSET_SCALE_COUNT.
     */
    private float[] tileOffsetScale;

    public MeshMaterial() {
    }

    public MeshMaterial(int color) {
        this.color = color;
    }

    public MeshMaterial(Texture texture) {
        this.setTexture(texture);
    }

    public Texture getTexture() {
        return this.texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        // Raising needsUpdate matters because whether a texture is present switches USE_MAP and
        // every other texture-only define.
        this.needsUpdate = true;
    }

    public Texture getEnvironmentTexture() {
        return this.environmentTexture;
    }

    public void setEnvironmentTexture(Texture environmentTexture) {
        this.environmentTexture = environmentTexture;
    }

    public float getReflectivity() {
        return this.reflectivity;
    }

    public void setReflectivity(float reflectivity) {
        this.reflectivity = reflectivity;
    }

    public Material.TextureCombine getTextureCombine() {
        return this.textureCombine;
    }

    public void setTextureCombine(Material.TextureCombine textureCombine) {
        this.textureCombine = textureCombine;
        this.needsUpdate = true;
    }

    @Override
    public String hashValue() {
        // Appends flags in a fixed order: combine mode not MULTIPLY, texture set, tileRepeat, the
        // tileOffsetScale length padded by StringUtils.padStart to width 3 with '0', and
        // environment map set. Example: a texture with MULTIPLY, no repeat, no tile array and no
        // environment map appends "f", "t", "f", the padded 0 and "f".
        return super.hashValue() +
                (this.textureCombine != Material.TextureCombine.MULTIPLY ? "t" : "f") +
                (this.texture != null ? "t" : "f") +
                (this.tileRepeat ? "t" : "f") +
                StringUtils.padStart(this.tileOffsetScale != null ? this.tileOffsetScale.length : 0, 3, '0') +
                (this.environmentTexture == null ? "f" : "t");
    }

    public boolean isTileRepeat() {
        return this.tileRepeat;
    }

    public void setTileRepeat(boolean tileRepeat) {
        this.tileRepeat = tileRepeat;
    }

    public float[] getTileOffsetScale() {
        return this.tileOffsetScale;
    }

    public void setTileOffsetScale(float[] tileOffsetScale) {
        this.tileOffsetScale = tileOffsetScale;
    }

    @Override
    public Material clone() {
        return new MeshMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);

        // A source that is not a MeshMaterial contributes only the base fields, and the mesh
        // fields here keep their current values.
        if (!(source instanceof MeshMaterial)) return this;
        MeshMaterial meshMaterial = (MeshMaterial) source;

        // Textures are shared by reference, so onDestroy on either copy reaches the same Texture
        // objects.
        this.texture = meshMaterial.texture;
        this.textureCombine = meshMaterial.textureCombine;
        this.environmentTexture = meshMaterial.environmentTexture;
        this.reflectivity = meshMaterial.reflectivity;
        this.tileRepeat = meshMaterial.tileRepeat;
        // The tile array is cloned so that later writes to one material's array do not reach the
        // other.
        this.tileOffsetScale = meshMaterial.tileOffsetScale != null ? meshMaterial.tileOffsetScale.clone()
                : null;

        return this;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int location) {
        return new MeshMaterialUniforms(location);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mesh_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);

        // Combine mode, tiling and the tile count reach the shader only when a base texture
        // exists; without one, only the environment check below can add a define.
        if (texture != null) {
            if (textureCombine != TextureCombine.MULTIPLY) {
                TextureCombine.setDefines(defines);
            }

            defines.put("USE_MAP");

            if (tileRepeat) {
                defines.put("TILE_REPEAT");
            }

            if (tileOffsetScale != null) {
                // Integer division: 8 floats give a count of 2, and a 10-float array also gives 2,
                // dropping the trailing two values.
                defines.put("TILE_OFFSET_SCALE_COUNT", tileOffsetScale.length / 4);
            }
        }

        if (environmentTexture != null) {
            defines.put("USE_ENVIRONMENT_MAP");
        }
    }

    @Override
    public void onDestroy() {
        if (this.texture != null) {
            this.texture.onDestroy();
        }
        if (this.environmentTexture != null) {
            this.environmentTexture.onDestroy();
        }
    }

    @Override
    public void onRender(GLRenderer renderer) {
        if (this.texture != null) {
            this.texture.onRender(renderer);
        }
        if (this.environmentTexture != null) {
            this.environmentTexture.onRender(renderer);
        }
    }
}
