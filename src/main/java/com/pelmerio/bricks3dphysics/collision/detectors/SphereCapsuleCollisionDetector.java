package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

/**
 * Sphere (shape A, with its bounding radius as radius) against capsule (shape B). The test uses
 * the closest point on the segment between the capsule's cap points.
 */
public class SphereCapsuleCollisionDetector extends CollisionDetector {

    public SphereCapsuleCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion quaternionA, Quaternion quaternionB) {
        CapsuleShape capsuleShape = (CapsuleShape) shapeB;

        Vector3 localSpherePosition = Vector3Pool.get();
        Vector3 closestPoint = Vector3Pool.get();
        Vector3 capPoint0 = Vector3Pool.get();
        Vector3 capPoint1 = Vector3Pool.get();

        // Convert the spherePosition to the local space of the capsule.
        Transform.worldPointToLocal(positionB, quaternionB, positionA, localSpherePosition);

        // Find position of capsule caps points in local coordinates.
        capsuleShape.getCapPoint1(capPoint0);
        capsuleShape.getCapPoint2(capPoint1);

        // Get the closest point on the line in relation to the center of the sphere.
        Line3.closestPointToPoint(localSpherePosition, capPoint0, capPoint1, closestPoint);

        // Check whether the distance squared in local coordinates is less than the sum of the radii squared.
        float radiusSum = shapeA.boundingRadius + capsuleShape.radius;
        float distance = closestPoint.distanceToSq(localSpherePosition);
        boolean collided;

        // Squared values avoid a square root. Exact touching gives no contact.
        if (distance < radiusSum * radiusSum) {
            // Get the world point of the closest point.
            closestPoint.transform(positionB, quaternionB);

            ContactConstraint constraint = this.narrowphase.createContactConstraint();

            // The normal points from the sphere centre toward the capsule axis, so from A toward
            // B. Depth is negative when penetrating. For example, radii 1 and 0.5 with a distance
            // of 1.2 give -(1.5-1.2) = -0.3.
            constraint.normal.subVectors(closestPoint, positionA);
            constraint.setPenetrationDepth(-(radiusSum - constraint.normal.length()));
            constraint.normal.normalize();

            // Point A lies on the sphere's surface toward the capsule. Point B lies on the
            // capsule's surface toward the sphere. Both are relative to their body positions.
            constraint.normal.multiply(shapeA.boundingRadius, constraint.localPointA).add(positionA).sub(constraint.bodyA.position);
            constraint.normal.multiply(-capsuleShape.radius, constraint.localPointB).add(closestPoint).sub(constraint.bodyB.position);

            this.narrowphase.addContactConstraint(constraint);

            collided = true;

        } else {
            collided = false;
        }

        Vector3Pool.free(localSpherePosition).free(closestPoint).free(capPoint0).free(capPoint1);

        return collided;
    }
}
