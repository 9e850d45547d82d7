/*
 * Binds vertex attributes for this material's program, with a separate path for instanced
 * geometry. For an InstancedGeometry, positions and normals come from its base geometry, while the
 * per-instance position, quaternion and scale attributes all read from its transforms source. Any
 * other geometry falls back to the parent's assign.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetAttribLocation;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class NormalMaterialAttributes extends MaterialAttributes {
    private final int instancePositionId;
    private final int instanceQuaternionId;
    private final int instanceScaleId;

    public NormalMaterialAttributes(int programId) {
        super(programId);
        instancePositionId = glGetAttribLocation(programId, "instancePosition");
        instanceQuaternionId = glGetAttribLocation(programId, "instanceQuaternion");
        instanceScaleId = glGetAttribLocation(programId, "instanceScale");
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Geometry geometry, @NonNull Material material) {
        // The instanced branch skips super.assign, so only the five attributes bound here are set
        // for it.
        if (geometry instanceof InstancedGeometry) {
            InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;
            Geometry baseGeometry = instancedGeometry.getBaseGeometry();
            renderer.bindVertexAttribute(positionId, baseGeometry.vertices);
            renderer.bindVertexAttribute(normalId, baseGeometry.normals);
            // The one transforms source is bound three times, and each call passes a different
            // index, 0, 1 or 2, for its attribute.
            renderer.bindVertexAttribute(instancePositionId, 0, instancedGeometry.transforms);
            renderer.bindVertexAttribute(instanceQuaternionId, 1, instancedGeometry.transforms);
            renderer.bindVertexAttribute(instanceScaleId, 2, instancedGeometry.transforms);
        } else
            super.assign(renderer, geometry, material);
    }
}
