/*
 * Tests a sphere (shapeA, radius from boundingRadius) against an unbounded plane whose normal is
 * B's local +Z, rotated by B's rotation and then negated. A contact is added when the sphere
 * reaches or crosses the plane, with the stored normal pointing from the sphere toward the plane.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class SpherePlaneCollisionDetector extends CollisionDetector {

    public SpherePlaneCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion quaternionA, Quaternion quaternionB) {
        Vector3 worldPlaneNormal = Vector3Pool.get();
        Vector3 vector = Vector3Pool.get();

        worldPlaneNormal.set(0, 0, 1).applyQuaternion(quaternionB).negate();

        positionA.sub(positionB, vector);

        // The center's height above the plane minus the radius: a plane at the origin and a sphere
        // at z=0.5 with radius 1 give 0.5 - 1 = -0.5, a contact.
        float depth = -(worldPlaneNormal.dot(vector)) - shapeA.boundingRadius;
        boolean collided;

        if (depth <= 0) {
            ContactConstraint constraint = this.narrowphase.createContactConstraint();

            constraint.setPenetrationDepth(depth);
            constraint.normal.copy(worldPlaneNormal);

            // localPointA is the sphere's point nearest the plane, and localPointB is the center
            // projected onto the plane; in the example, that projection is the origin.
            constraint.normal.multiply(shapeA.boundingRadius, constraint.localPointA);
            constraint.normal.multiply(-depth - shapeA.boundingRadius, constraint.localPointB);
            vector.sub(constraint.localPointB, constraint.localPointB);

            constraint.localPointA.add(positionA).sub(constraint.bodyA.position);
            constraint.localPointB.add(positionB).sub(constraint.bodyB.position);

            this.narrowphase.addContactConstraint(constraint);

            collided = true;
        } else {
            collided = false;
        }

        Vector3Pool.free(worldPlaneNormal).free(vector);

        return collided;
    }
}
