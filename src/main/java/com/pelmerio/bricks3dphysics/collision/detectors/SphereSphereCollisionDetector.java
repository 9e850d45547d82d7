/*
 * Builds one contact between two spheres from their bounding radii, along the line between their
 * centers. It creates and adds a constraint and returns true whether or not the spheres overlap.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class SphereSphereCollisionDetector extends CollisionDetector {

    public SphereSphereCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                   Quaternion rotationA, Quaternion rotationB) {
        ContactConstraint contactConstraint = narrowphase.createContactConstraint();

        // The unnormalized vector from A to B is stored first, because its length is needed before
        // normalize.
        positionB.sub(positionA, contactConstraint.normal);
        // Overlap equals the sum of the radii minus the center distance. For example, radii 1 and
        // 1 at distance 1.5 give 0.5, so a depth of -0.5 is set.
        float penetrationDepth = shapeA.boundingRadius + shapeB.boundingRadius - contactConstraint.normal.length();

        // The overlap is positive when the spheres intersect, so it is negated for the constraint.
        contactConstraint.setPenetrationDepth(-penetrationDepth);
        contactConstraint.normal.normalize();
        // The surface points lie at +rA along the normal from A and at -rB from B; they are then
        // made relative to each body's position.
        contactConstraint.normal.multiply(shapeA.boundingRadius, contactConstraint.localPointA);
        contactConstraint.normal.multiply(-shapeB.boundingRadius, contactConstraint.localPointB);
        contactConstraint.localPointA.add(positionA).sub(contactConstraint.bodyA.position);
        contactConstraint.localPointB.add(positionB).sub(contactConstraint.bodyB.position);
        narrowphase.addContactConstraint(contactConstraint);

        return true;
    }
}
