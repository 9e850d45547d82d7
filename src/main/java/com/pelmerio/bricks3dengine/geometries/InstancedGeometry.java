package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.InterleavedFloatArrayBuffer;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * A base geometry drawn once per instance (GLES 3). The instances are given either by {@link #transforms}
 * (position and visibility, quaternion, scale: 11 floats each) and {@link #setInstancedCount(int)},
 * or, without transforms, one per vertex of this geometry's own vertices (e.g. particle offsets).
 */
public class InstancedGeometry extends Geometry {
    /**
     * 4 + 4 + 3 = 11 floats per instance.
     */
    public final InterleavedFloatArrayBuffer transforms = new InterleavedFloatArrayBuffer(4, 4, 3);
    private final Geometry baseGeometry;
    private final boolean useTransforms;
    private int instancedCount = 0;

    public InstancedGeometry(Geometry baseGeometry, boolean useTransforms) {
        this.baseGeometry = baseGeometry;
        this.useTransforms = useTransforms;
        // Divisor 1 advances the attribute once per instance instead of once per vertex.
        transforms.setDivisor(1);
        if (!useTransforms) {
            // Without transforms, this geometry's own vertices are per-instance data, so their
            // count is the instance count.
            vertices.setDivisor(1);
        }
    }

    public Geometry getBaseGeometry() {
        return baseGeometry;
    }

    public void setInstancedCount(int instancedCount) {
        this.instancedCount = instancedCount;
    }

    /**
     * @return The indices of the base geometry, drawn for each instance.
     */
    @Override
    public ElementArrayBuffer getIndices() {
        return baseGeometry.getIndices();
    }

    @Override
    public void draw(GLRenderer renderer, int mode, int start, int count) {
        int instances = useTransforms ? instancedCount : vertices.count();
        ElementArrayBuffer indices = getIndices();
        if (indices != null) {
            // The offset is in bytes, 2 per unsigned short index. The count is clamped to the
            // indices there are.
            GLES30.glDrawElementsInstanced(mode, Math.min(count, indices.length()), GLES20.GL_UNSIGNED_SHORT,
                    start * 2, instances);
        } else {
            // Counts the base geometry's vertices, since this geometry's own vertices are per
            // instance.
            GLES30.glDrawArraysInstanced(mode, start, Math.min(count, baseGeometry.vertices.count()), instances);
        }
    }
}
