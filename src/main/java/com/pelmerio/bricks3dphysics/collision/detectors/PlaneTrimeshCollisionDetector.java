/*
 * Tests a plane against a triangle mesh by passing every triangle of the mesh to the detector at
 * index 12. The result is true if any triangle produced a collision.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

public class PlaneTrimeshCollisionDetector extends CollisionDetector {

    public PlaneTrimeshCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion rotationA, Quaternion rotationB) {
        TrimeshShape trimesh = (TrimeshShape) shapeB;
        // plane vs. polyhedron detector
        CollisionDetector collisionDetector = narrowphase.getCollisionDetector(12);
        boolean collided = false;
        // Every triangle is visited with no bounds query, unlike the capsule path, so the cost
        // grows with the mesh size.
        for (PolyhedronShape triangle : trimesh.getTriangles()) {
            if (collisionDetector.detectCollision(shapeA, triangle, positionA, positionB, rotationA, rotationB)) {
                collided = true;
            }
        }
        return collided;
    }
}
