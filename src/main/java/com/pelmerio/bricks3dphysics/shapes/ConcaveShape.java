/*
 * Lets callers collect the polyhedron pieces of a concave shape that lie near a sphere or box.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public interface ConcaveShape {
    void query(Vector3 point, float boundingRadius, ArrayList<PolyhedronShape> result);

    void query(Box3 aabb, ArrayList<PolyhedronShape> result);
}
