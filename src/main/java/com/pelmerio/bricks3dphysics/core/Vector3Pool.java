/*
 * Shares one static Pool of scratch Vector3 objects; every method is synchronized on the class, so
 * threads take turns using the pool.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

public abstract class Vector3Pool {

	private static final Pool<Vector3> pool = new Pool<>(Vector3.class);

	public static synchronized Vector3 get() {
		return pool.get();
	}

	/**
	 * Returns the pool, so frees can be chained.
	 */
	public static synchronized Pool<Vector3> free(Vector3 o) {
		return pool.free(o);
	}

	public static synchronized Pool<Vector3> free(List<Vector3> list) {
		return pool.free(list);
	}
}
