/*
 * Each mesh is queried in its own local space, around the other mesh's center and within that
 * other mesh's bounding radius. Every triangle from A's list is then tested against every triangle
 * from B's list, so the work grows with the product of the two counts. The two scratch lists and
 * the triangle detector belong to this instance; the lists are emptied before returning.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

/**
 * Tests the nearby triangles of two trimeshes pairwise with the triangle detector.
 */
public class TrimeshTrimeshCollisionDetector extends CollisionDetector {

    /**
     * Scratch lists filled by the two queries; they are cleared at the end of each call.
     */
    private final ArrayList<PolyhedronShape> trianglesA = new ArrayList<>();
    private final ArrayList<PolyhedronShape> trianglesB = new ArrayList<>();
    private final TriangleTriangleCollisionDetector collisionDetector;

    public TrimeshTrimeshCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
        // Own triangle detector, sharing this detector's narrowphase so its contacts are added
        // there.
        collisionDetector = new TriangleTriangleCollisionDetector(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                   Quaternion rotationA, Quaternion rotationB) {
        TrimeshShape meshA = (TrimeshShape) shapeA;
        TrimeshShape meshB = (TrimeshShape) shapeB;
        boolean hit = false;

        Vector3 point = Vector3Pool.get();

        // Position of A in the local space of mesh B
        Transform.worldPointToLocal(positionB, rotationB, positionA, point);
        // B's triangles found within A's bounding radius of A's center.
        meshB.query(point, shapeA.boundingRadius, trianglesB);

        // Position of B in the local space of mesh A
        Transform.worldPointToLocal(positionA, rotationA, positionB, point);
        // The same pooled vector is overwritten for the second query, once the first is done.
        meshA.query(point, shapeB.boundingRadius, trianglesA);

        Vector3Pool.free(point);

        // Iterate over the two arrays
        for (PolyhedronShape triangleA : trianglesA) {
            for (PolyhedronShape triangleB : trianglesB) {
                // There is no early exit, so every overlapping pair can add its own contact.
                if (collisionDetector.detectCollision(triangleA, triangleB, positionA, positionB, rotationA, rotationB))
                    hit = true;
            }
        }

        trianglesB.clear();
        trianglesA.clear();

        return hit;
    }
}
