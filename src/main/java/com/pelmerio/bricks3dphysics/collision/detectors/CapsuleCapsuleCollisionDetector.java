/*
 * Moves both capsules' inner segment endpoints into world space and finds the closest pair of
 * points between the two segments. The capsules overlap when those points are closer than the sum
 * of the radii. In that case one contact is added: its normal points from A toward B, and its
 * points lie on each capsule's surface, stored as offsets from the constraint's body positions.
 * All pooled vectors are returned to the pool on both paths.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class CapsuleCapsuleCollisionDetector extends CollisionDetector {

    public CapsuleCapsuleCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion rotationA, Quaternion rotationB) {
        CapsuleShape capsuleA = (CapsuleShape) shapeA;
        CapsuleShape capsuleB = (CapsuleShape) shapeB;
        boolean collided = false;

        Vector3 p1A = Vector3Pool.get();
        Vector3 p2A = Vector3Pool.get();
        Vector3 p1B = Vector3Pool.get();
        Vector3 p2B = Vector3Pool.get();
        Vector3 pointA = Vector3Pool.get();
        Vector3 pointB = Vector3Pool.get();

        capsuleA.getCapPoint1(p1A).transform(positionA, rotationA);
        capsuleA.getCapPoint2(p2A).transform(positionA, rotationA);

        capsuleB.getCapPoint1(p1B).transform(positionB, rotationB);
        capsuleB.getCapPoint2(p2B).transform(positionB, rotationB);

        // A capsule is a segment swept by its radius, so the overlap test reduces to the distance
        // between the two core segments.
        Line3.closestPointToLine(p1A, p2A, p1B, p2B, pointA, pointB);
        float radiusSum = capsuleA.radius + capsuleB.radius;
        // Comparing squared values avoids a square root when there is no contact. For example,
        // radii 0.5 and 0.3 give a sum of 0.8; a segment distance of 0.6 then gives depth 0.2,
        // which is stored as -0.2.
        if (pointA.distanceToSq(pointB) < (radiusSum * radiusSum)) {
            ContactConstraint contact = narrowphase.createContactConstraint();
            pointB.sub(pointA, contact.normal);
            float depth = radiusSum - contact.normal.length();
            // Stored as a negative value, matching the other detectors, where a depth at or below
            // zero means penetration.
            contact.setPenetrationDepth(-depth);
            contact.normal.normalize();
            // Surface points: A's is pointA plus the normal times radius A, and B's is pointB
            // minus the normal times radius B.
            contact.normal.multiply(capsuleA.radius, contact.localPointA);
            contact.normal.multiply(-capsuleB.radius, contact.localPointB);
            contact.localPointA.add(pointA).sub(contact.bodyA.position);
            contact.localPointB.add(pointB).sub(contact.bodyB.position);
            narrowphase.addContactConstraint(contact);
            collided = true;
        }

        Vector3Pool.free(p1A).free(p2A).free(p1B).free(p2B).free(pointA).free(pointB);
        return collided;
    }
}
