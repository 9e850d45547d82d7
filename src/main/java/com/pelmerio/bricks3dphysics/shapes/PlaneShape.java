/*
 * Models an infinite plane whose local normal is +z and which passes through the body's position.
 * Its bounding radius and bounding box are unbounded, except that the box is cut at the plane when
 * the rotated normal lines up with a world axis. Support points and the display geometry stand in
 * for the infinite plane with a 1e6-sized square in the local xy plane. Temporary vectors come
 * from Vector3Pool and are returned before each method ends.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

public class PlaneShape extends Shape implements ConvexShape {
    public PlaneShape() {
        super(PLANE);
        computeBoundingRadius();
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = Float.MAX_VALUE;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 inertia) {
        inertia.setZero();
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion rotation, Box3 boundingBox) {
        // The world normal is the local +z axis turned by the body's rotation.
        Vector3 worldNormal = Vector3Pool.get().set(0.0f, 0.0f, 1.0f).applyQuaternion(rotation);

        boundingBox.min.set(-Float.MAX_VALUE);
        boundingBox.max.set(Float.MAX_VALUE);

        // Each matching axis caps the bound on that axis at the plane's position, on the side the
        // normal points to, so the box covers the half-space behind the plane. A tilted normal
        // matches no axis and leaves the box unbounded.
        if (worldNormal.isAlmostEquals(Vector3.right)) {
            boundingBox.max.x = position.x;
        }
        if (worldNormal.isAlmostEquals(Vector3.up)) {
            boundingBox.max.y = position.y;
        }
        if (worldNormal.isAlmostEquals(Vector3.forward)) {
            boundingBox.max.z = position.z;
        }
        if (worldNormal.isAlmostEquals(Vector3.left)) {
            boundingBox.min.x = position.x;
        }
        if (worldNormal.isAlmostEquals(Vector3.down)) {
            boundingBox.min.y = position.y;
        }
        if (worldNormal.isAlmostEquals(Vector3.back)) {
            boundingBox.min.z = position.z;
        }

        Vector3Pool.free(worldNormal);
    }

    @Override
    public Geometry toGeometry() {
        // The display mesh is a 1e6 by 1e6 square split into 2 by 2 segments.
        return new PlaneGeometry(1e6f, 1e6f, 2, 2);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 supportPoint) {
        // Picks the corner of a large quad in the plane that lies farthest along the direction.
        float s = -Float.MAX_VALUE;
        // The comparisons are strict, so a tie keeps the earlier corner. Direction (1,0,0) settles
        // on (1e6,1e6,0), and (0,0,1), which gives 0 for every corner, settles on (-1e6,1e6,0).
        float dot;
        Vector3 t = Vector3Pool.get();

        if ((dot = direction.dot(t.set(-1e6f, 1e6f, 0.0f))) > s) {
            supportPoint.copy(t);
            s = dot;
        }
        if ((dot = direction.dot(t.set(1e6f, 1e6f, 0.0f))) > s) {
            supportPoint.copy(t);
            s = dot;
        }
        if ((dot = direction.dot(t.set(-1e6f, -1e6f, 0.0f))) > s) {
            supportPoint.copy(t);
            s = dot;
        }
        if (direction.dot(t.set(1e6f, -1e6f, 0.0f)) > s) {
            supportPoint.copy(t);
        }
        // The pooled vector goes back only after its last use, once supportPoint has copied the
        // values it needs.
        Vector3Pool.free(t);
    }
}
