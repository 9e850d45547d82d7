/*
 * Adds the Lambert material's emissive color to the mesh uniforms. Its location is looked up once
 * in the constructor, and assign sets it after the parent chain has uploaded color, opacity,
 * clipping planes and texture uniforms.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class MeshLambertMaterialUniforms extends MeshMaterialUniforms {
    /**
     * A cor emitida do material.
     */
    private final int emissiveColorId;

    public MeshLambertMaterialUniforms(int programId) {
        super(programId);
        emissiveColorId = glGetUniformLocation(programId, "emissiveColor");
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        super.assign(renderer, object, material);
        // Throws ClassCastException for any material that is not a MeshLambertMaterial.
        MeshLambertMaterial meshLambertMaterial = (MeshLambertMaterial) material;
        ColorUtils.glUniformColor(emissiveColorId, meshLambertMaterial.getEmissiveColor());
    }
}
