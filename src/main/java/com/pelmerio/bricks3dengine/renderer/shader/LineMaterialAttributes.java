/*
 * Adds the per-vertex line distance input, which is bound only for dashed lines, on top of the
 * standard attributes.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class LineMaterialAttributes extends MaterialAttributes {
    private final int lineDistanceId;

    public LineMaterialAttributes(int programId) {
        super(programId);

        lineDistanceId = GLES20.glGetAttribLocation(programId, "lineDistance");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        super.assign(renderer, geometry, material);

        LineMaterial lineMaterial = (LineMaterial) material;
        if (lineMaterial.isDashedLine()) {
            // Distances are rebuilt from the geometry only when the material flags them as stale,
            // so an unchanged line reuses its buffer.
            if (lineMaterial.isLineDistancesNeedsUpdate()) {
                lineMaterial.updateLineDistances(geometry);
            }

            renderer.bindVertexAttribute(lineDistanceId, lineMaterial.lineDistances);
        }
    }
}
