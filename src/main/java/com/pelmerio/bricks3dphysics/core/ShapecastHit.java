/*
 * Holds one shape-cast result; reset() marks it as no hit with timeOfImpact at Float.MAX_VALUE, so
 * any time found compares smaller.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Vector3;

public class ShapecastHit {

	public final Vector3 normal = new Vector3();
	public final Vector3 point = new Vector3();

	public boolean hasHit = false;
	public float timeOfImpact = Float.MAX_VALUE;

	public void reset() {
		normal.setZero();
		point.setZero();
		hasHit = false;
		timeOfImpact = Float.MAX_VALUE;
	}
}
