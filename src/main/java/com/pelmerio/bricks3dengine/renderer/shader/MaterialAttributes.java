/*
 * Looks up the six standard vertex attribute locations of a program once, and binds the matching
 * geometry buffers for each draw; subclasses reuse these locations for instanced or extra inputs.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class MaterialAttributes {
    public final int positionId;
    public final int uvId;
    public final int normalId;
    public final int tangentId;
    public final int groupId;
    private final int boneIndexId;

    public MaterialAttributes(int programId) {
        // A name absent from the program yields -1, which is stored and passed on to
        // bindVertexAttribute unchanged.
        positionId = GLES20.glGetAttribLocation(programId, "position");
        uvId = GLES20.glGetAttribLocation(programId, "uv");
        normalId = GLES20.glGetAttribLocation(programId, "normal");
        tangentId = GLES20.glGetAttribLocation(programId, "tangent");
        groupId = GLES20.glGetAttribLocation(programId, "group");
        boneIndexId = GLES20.glGetAttribLocation(programId, "boneIndex");
    }

    /**
     * Binds position, uv, normal, tangent, group and bone index buffers from the geometry to their
     * cached locations.
     */
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        renderer.bindVertexAttribute(positionId, geometry.vertices);
        renderer.bindVertexAttribute(uvId, geometry.uvs);
        renderer.bindVertexAttribute(normalId, geometry.normals);
        renderer.bindVertexAttribute(tangentId, geometry.tangents);
        renderer.bindVertexAttribute(groupId, geometry.groups);
        renderer.bindVertexAttribute(boneIndexId, geometry.boneIndices);
    }

    /**
     * This base type always reports that it can assign attributes.
     */
    public boolean canAssignAttributes() {
        return true;
    }
}
