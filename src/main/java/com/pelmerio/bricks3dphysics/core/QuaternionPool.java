/*
 * Shares one Quaternion pool across threads; both methods lock on the class, so a get and a free
 * never run at once.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.math.Quaternion;

public abstract class QuaternionPool {

	private static final Pool<Quaternion> pool = new Pool<>(Quaternion.class);

	public static synchronized Quaternion get() {
		return pool.get();
	}

	public static synchronized Pool<Quaternion> free(Quaternion o) {
		return pool.free(o);
	}
}
