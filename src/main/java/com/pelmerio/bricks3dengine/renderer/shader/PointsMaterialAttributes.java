/*
 * Binds a point program's vertex attributes: whatever the parent binds first, then the material's
 * per-point sizes on the sizes attribute.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetAttribLocation;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class PointsMaterialAttributes extends MaterialAttributes {
    private final int sizesId;

    public PointsMaterialAttributes(int programId) {
        super(programId);
        sizesId = glGetAttribLocation(programId, "sizes");
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Geometry geometry, @NonNull Material material) {
        super.assign(renderer, geometry, material);
        // Throws ClassCastException if the material is not a PointsMaterial.
        PointsMaterial pointsMaterial = (PointsMaterial) material;
        // The sizes come from the material rather than from the geometry.
        renderer.bindVertexAttribute(sizesId, pointsMaterial.sizes);
    }
}
