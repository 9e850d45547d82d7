/*
 * Describes point-sprite rendering with one size value, an optional texture and a sizes buffer for
 * per-point data, all used by the points_material shaders. A texture that is set adds USE_MAP at
 * compile time and is destroyed along with the material.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.PointsMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.PointsMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class PointsMaterial extends Material {

    /**
     * Filled by setSizes, which copies the array in and flags the buffer for update.
     */
    public final FloatArrayBuffer sizes = new FloatArrayBuffer(1);

    /**
     * Protected so that subclasses such as ParticleMaterial can install their own texture in the
     * constructor.
     */
    protected Texture texture;
    /**
     * Default 1.0; among the constructors, only the color-and-size one changes it.
     */
    private float size = 1.0f;

    public PointsMaterial() {
    }

    public PointsMaterial(int color) {
        this.color = color;
    }

    @SuppressWarnings("SameParameterValue")
    public PointsMaterial(int color, float size) {
        this.color = color;
        this.size = size;
    }

    public PointsMaterial(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return this.texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public float getSize() {
        return this.size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setSizes(float[] array) {
        this.sizes.put(array);
        this.sizes.setNeedsUpdate(true);
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int location) {
        return new PointsMaterialUniforms(location);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int location) {
        return new PointsMaterialAttributes(location);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.points_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.points_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        // Only whether a texture is present matters here; which texture is set does not change the
        // define.
        if (this.texture != null) {
            defines.put("USE_MAP");
        }
    }

    @Override
    public void onDestroy() {
        // Base cleanup runs before the texture is destroyed.
        super.onDestroy();
        if (this.texture != null) {
            this.texture.onDestroy();
        }
    }
}
