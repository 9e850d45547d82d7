/*
 * Treats B as an infinite plane through positionB whose normal is local +Z rotated by rotationB.
 * It finds the capsule point reaching deepest toward the plane and measures that point's signed
 * height above the plane. At or below zero, one contact is added: point A is the support point,
 * point B is that point's projection onto the plane, and both are stored relative to the body
 * positions.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class CapsulePlaneCollisionDetector extends CollisionDetector {

    public CapsulePlaneCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion rotationA, Quaternion rotationB) {
        CapsuleShape capsule = (CapsuleShape) shapeA;
        boolean collided = false;
        Vector3 normal = Vector3Pool.get();
        Vector3 localNormal = Vector3Pool.get();
        Vector3 supportPoint = Vector3Pool.get();
        Vector3 relativePoint = Vector3Pool.get();

        // Negated so that the normal points into the plane; the support point in this direction is
        // the capsule point closest to or deepest past the plane. This inward direction is also
        // the contact normal.
        normal.set(0, 0, 1).applyQuaternion(rotationB).negate();
        // The capsule's support function works in its own frame, so the direction is rotated into
        // it first.
        Transform.worldDirectionToLocal(rotationA, normal, localNormal);
        capsule.getSupportPoint(localNormal, supportPoint);
        Vector3Pool.free(localNormal);
        supportPoint.transform(positionA, rotationA).sub(positionB, relativePoint);

        // For example, a plane at the origin and a support point at z = -0.1 give a normal of
        // (0,0,-1), a dot product of 0.1, and a depth of -0.1.
        float depth = -normal.dot(relativePoint);
        if (depth <= 0.0f) {
            ContactConstraint contact = narrowphase.createContactConstraint();
            contact.setPenetrationDepth(depth);
            contact.localPointA.copy(supportPoint);
            contact.normal.copy(normal);
            // Projects the point onto the plane. Continuing the example, the normal times 0.1 is
            // (0,0,-0.1), and subtracting it from z = -0.1 gives z = 0.
            contact.normal.multiply(-depth, contact.localPointB);
            relativePoint.sub(contact.localPointB, contact.localPointB);
            contact.localPointA.sub(contact.bodyA.position);
            // relativePoint was measured from positionB, so positionB is added back before the
            // result is made relative to body B.
            contact.localPointB.add(positionB).sub(contact.bodyB.position);
            narrowphase.addContactConstraint(contact);
            collided = true;
        }
        Vector3Pool.free(normal).free(supportPoint).free(relativePoint);
        return collided;
    }
}
