/*
 * Binds mask drawing inputs for either instanced or plain geometry. The instanced path takes
 * position, uv and normal from the base geometry and the three transform slots from the instance
 * buffer, and binds no tangents, groups or bone indices.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class MaskMaterialAttributes extends MaterialAttributes {
    private final int instancePositionId;
    private final int instanceQuaternionId;
    private final int instanceScaleId;

    public MaskMaterialAttributes(int programId) {
        super(programId);

        instancePositionId = GLES20.glGetAttribLocation(programId, "instancePosition");
        instanceQuaternionId = GLES20.glGetAttribLocation(programId, "instanceQuaternion");
        instanceScaleId = GLES20.glGetAttribLocation(programId, "instanceScale");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        // Plain geometry falls back to the standard binding of all six attributes.
        if (geometry instanceof InstancedGeometry) {
            InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;
            Geometry baseGeometry = instancedGeometry.getBaseGeometry();

            renderer.bindVertexAttribute(positionId, baseGeometry.vertices);
            renderer.bindVertexAttribute(uvId, baseGeometry.uvs);
            renderer.bindVertexAttribute(normalId, baseGeometry.normals);
            renderer.bindVertexAttribute(instancePositionId, 0, instancedGeometry.transforms);
            renderer.bindVertexAttribute(instanceQuaternionId, 1, instancedGeometry.transforms);
            renderer.bindVertexAttribute(instanceScaleId, 2, instancedGeometry.transforms);
        } else {
            super.assign(renderer, geometry, material);
        }
    }
}
