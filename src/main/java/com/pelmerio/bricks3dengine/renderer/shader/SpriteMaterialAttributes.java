/*
 * Binds only the geometry's vertex positions for a sprite program, replacing the parent's assign
 * entirely, so nothing else the base class binds is set.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class SpriteMaterialAttributes extends MaterialAttributes {

    public SpriteMaterialAttributes(int programId) {
        super(programId);
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Geometry geometry, @NonNull Material material) {
        renderer.bindVertexAttribute(positionId, geometry.vertices);
    }
}
