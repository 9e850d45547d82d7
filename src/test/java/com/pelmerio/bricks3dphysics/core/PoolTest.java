/*
 * Checks object reuse in the pools. Vector3Pool and QuaternionPool hand back the most recently
 * freed object first. A Pool's next returns its objects in order, reset rewinds so they are
 * reused, and clear drops them.
 */
package com.pelmerio.bricks3dphysics.core;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

public class PoolTest {

    @Test
    public void freedObjectsAreHandedOutAgain() {
        Vector3 a = Vector3Pool.get(), b = Vector3Pool.get();
        assertNotSame(a, b);
        // free returns the pool, so frees chain; b, freed last, is handed out first.
        Vector3Pool.free(a).free(b);
        assertSame(b, Vector3Pool.get());
        assertSame(a, Vector3Pool.get());

        Quaternion q = QuaternionPool.get();
        QuaternionPool.free(q);
        assertSame(q, QuaternionPool.get());
    }

    @Test
    public void nextHandsOutTheSameObjectsAfterReset() {
        // As PolyhedronPolyhedronCollisionDetector clips a face on each test.
        Pool<Vector3> vertexPool = new Pool<>(Vector3.class);
        Vector3 first = vertexPool.next(), second = vertexPool.next();
        assertNotSame(first, second);
        vertexPool.reset();
        assertSame(first, vertexPool.next());
        assertSame(second, vertexPool.next());
        // Only two were handed out before reset, so the third call makes a new one.
        assertNotSame(first, vertexPool.next());

        vertexPool.clear();
        assertNotSame(first, vertexPool.next());
    }
}
