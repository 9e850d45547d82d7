/*
 * Contract for a shape to write its farthest point along direction into supportPoint.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

public interface ConvexShape {
    void getSupportPoint(Vector3 direction, Vector3 supportPoint);
}
