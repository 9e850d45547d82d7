/*
 * Binds vertex inputs for instanced meshes: per-vertex data comes from the shared base geometry,
 * and per-instance data comes from the instance transforms and material arrays. The geometry must
 * be an InstancedGeometry and the material an InstancedMeshMaterial, or the casts throw. The
 * parent's locations are reused, but not its assign, so tangents and bone indices are not bound
 * here.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class InstancedMeshMaterialAttributes extends MaterialAttributes {
    private final int instancePositionId;
    private final int instanceQuaternionId;
    private final int instanceScaleId;
    private final int instanceColorId;
    private final int instanceTileOffsetId;

    public InstancedMeshMaterialAttributes(int programId) {
        super(programId);

        instancePositionId = GLES20.glGetAttribLocation(programId, "instancePosition");
        instanceQuaternionId = GLES20.glGetAttribLocation(programId, "instanceQuaternion");
        instanceScaleId = GLES20.glGetAttribLocation(programId, "instanceScale");
        instanceColorId = GLES20.glGetAttribLocation(programId, "instanceColor");
        instanceTileOffsetId = GLES20.glGetAttribLocation(programId, "instanceTileOffset");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;
        Geometry baseGeometry = instancedGeometry.getBaseGeometry();
        InstancedMeshMaterial instancedMeshMaterial = (InstancedMeshMaterial) material;

        renderer.bindVertexAttribute(positionId, baseGeometry.vertices);
        renderer.bindVertexAttribute(uvId, baseGeometry.uvs);
        renderer.bindVertexAttribute(normalId, baseGeometry.normals);
        renderer.bindVertexAttribute(groupId, baseGeometry.groups);
        // Position, rotation quaternion and scale are read from the same transforms buffer,
        // selected by slot 0, 1 or 2.
        renderer.bindVertexAttribute(instancePositionId, 0, instancedGeometry.transforms);
        renderer.bindVertexAttribute(instanceQuaternionId, 1, instancedGeometry.transforms);
        renderer.bindVertexAttribute(instanceScaleId, 2, instancedGeometry.transforms);
        // A textured material supplies per-instance tile offsets instead of per-instance colours,
        // and only one of the two is bound.
        if (instancedMeshMaterial.getTexture() != null) {
            renderer.bindVertexAttribute(instanceTileOffsetId, instancedMeshMaterial.tileOffsets);
        } else {
            renderer.bindVertexAttribute(instanceColorId, instancedMeshMaterial.colors);
        }
    }
}
