/*
 * Finds the capsule's center in the heightfield's local frame and asks the heightfield for the
 * triangles within the capsule's bounding radius. It then runs the detector at index 10 on each
 * triangle, passing B's world position and rotation. The result is true if any triangle reported a
 * collision.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class CapsuleHeightfieldCollisionDetector extends CollisionDetector {
    /**
     * A scratch list reused across calls and cleared at the end of each call, so every call starts
     * with it empty. Because it is shared, one instance cannot serve overlapping calls.
     */
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();

    public CapsuleHeightfieldCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion rotationA, Quaternion rotationB) {
        HeightfieldShape heightfield = (HeightfieldShape) shapeB;
        Vector3 tmpPosition = Vector3Pool.get();

        Transform.worldPointToLocal(positionB, rotationB, positionA, tmpPosition);
        // The query takes a local position because it searches the heightfield in its own frame;
        // the bounding radius needs no conversion.
        heightfield.query(tmpPosition, shapeA.boundingRadius, triangles);
        Vector3Pool.free(tmpPosition);

        // capsule vs. polyhedron detector
        CollisionDetector collisionDetector = narrowphase.getCollisionDetector(10);
        boolean collided = false;
        // There is no early exit: every nearby triangle is tested, so each one can add its own
        // contacts.
        for (PolyhedronShape triangle : triangles) {
            if (collisionDetector.detectCollision(shapeA, triangle, positionA, positionB, rotationA, rotationB)) {
                collided = true;
            }
        }
        triangles.clear();
        return collided;
    }
}
