/*
 * Extends the points material with per-particle motion, color and parameter buffers for the
 * particle shaders. The constructor sets up the sprite texture array and marks every buffer
 * dynamic; in instanced mode it also gives each buffer a divisor of 1. Each setter copies data in
 * and flags its buffer for update. The final instanced flag goes into both the hash and the
 * INSTANCED define, and onDestroy clears the four buffers after the inherited texture cleanup.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.ParticleMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.ParticleMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.TextureArray;

public class ParticleMaterial extends PointsMaterial {

    public final FloatArrayBuffer acceleration = new FloatArrayBuffer(3);
    public final FloatArrayBuffer velocity = new FloatArrayBuffer(4);
    public final FloatArrayBuffer colors = new FloatArrayBuffer(4);
    public final FloatArrayBuffer parameters = new FloatArrayBuffer(4);
    public final Vector3 externalForces = new Vector3();

    /**
     * Final, so a material never changes between instanced and non-instanced programs after it is
     * constructed.
     */
    private final boolean instanced;

    public ParticleMaterial(boolean instanced) {
        // One layer per Sprite value; onCompileShader passes the same count as SPRITE_COUNT,
        // keeping the shader and the texture array in step.
        this.texture = new TextureArray(ParticleSystem.Sprite.values().length);

        // The inherited sizes buffer is reconfigured to four components per item.
        this.sizes.setItemSize(4);
        this.sizes.setDynamic(true);
        this.colors.setDynamic(true);
        this.parameters.setDynamic(true);
        this.velocity.setDynamic(true);
        this.acceleration.setDynamic(true);

        this.instanced = instanced;

        // Divisor 1 is applied to all five per-particle buffers, sizes included; the non-instanced
        // path leaves the divisors untouched.
        if (instanced) {
            this.sizes.setDivisor(1);
            this.colors.setDivisor(1);
            this.parameters.setDivisor(1);
            this.velocity.setDivisor(1);
            this.acceleration.setDivisor(1);
        }
    }

    public ParticleMaterial() {
        this(false);
    }

    public void setAcceleration(float[] array) {
        this.acceleration.put(array);
        this.acceleration.setNeedsUpdate(true);
    }

    public void setVelocity(float[] array) {
        this.velocity.put(array);
        this.velocity.setNeedsUpdate(true);
    }

    @Override
    public void setColors(float[] array) {
        this.colors.put(array);
        this.colors.setNeedsUpdate(true);
    }

    public void setParameters(float[] array) {
        this.parameters.put(array);
        this.parameters.setNeedsUpdate(true);
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int location) {
        return new ParticleMaterialUniforms(location);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int location) {
        return new ParticleMaterialAttributes(location);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.particle_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.particle_material_frag);
    }

    public boolean isInstanced() {
        return this.instanced;
    }

    @Override
    public String hashValue() {
        return super.hashValue() + (this.instanced ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);

        defines.put("SPRITE_COUNT", ParticleSystem.Sprite.values().length);

        if (this.instanced) {
            defines.put("INSTANCED");
        }
    }

    @Override
    public void onDestroy() {
        // The texture array is destroyed first through PointsMaterial, then the four buffers are
        // cleared; sizes is not cleared here.
        super.onDestroy();
        this.acceleration.clear();
        this.velocity.clear();
        this.colors.clear();
        this.parameters.clear();
    }
}
