/*
 * Keeps two bodies from moving into each other along a contact normal, using one row whose impulse
 * is bounded below by 0. Two friction rows from a FrictionConstraint can be appended to the same
 * rows list. update rebuilds the Jacobian from the normal and the anchor offsets, biases it with
 * penetration depth and restitution, then updates the friction rows. onAfterIterate forwards rows
 * so the friction bounds can follow the normal impulse.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;

public class ContactConstraint extends Constraint {

    private float restitution;

    private float penetrationDepth;

    private FrictionConstraint frictionConstraint;

    protected final ConstraintRow row = new ConstraintRow();

    /**
     * Aliases row.linearAxisJB, so writing normal sets body B's linear Jacobian directly; update
     * derives A's as its negation.
     */
    public final Vector3 normal;

    public final Vector3 contactPoint = new Vector3();

    public ContactConstraint() {
        // Anchors start at zero. Their components are later read as offsets from each body's
        // position.
        super(Vector3.zero, Vector3.zero);

        row.minImpulse = 0;
        row.maxImpulse = Float.MAX_VALUE;

        normal = row.linearAxisJB;

        rows.add(row);
    }

    public float getRestitution() {
        return restitution;
    }

    public void setRestitution(float restitution) {
        this.restitution = restitution;
    }

    /**
     * Friction rows are created and added only the first time a positive value arrives and are
     * never removed. A value of 0 or less is only stored, and FrictionConstraint.update then
     * disables both rows.
     */
    public void setFriction(float friction) {
        if (friction > 0) {
            if (frictionConstraint == null) {
                frictionConstraint = new FrictionConstraint(this);
                rows.add(frictionConstraint.row1);
                rows.add(frictionConstraint.row2);
            }
            frictionConstraint.setFriction(friction);
        } else if (frictionConstraint != null) frictionConstraint.setFriction(friction);
    }

    public float getPenetrationDepth() {
        return penetrationDepth;
    }

    public void setPenetrationDepth(float value) {
        penetrationDepth = value;
    }

    /**
     * Averages bodyA.position + localPointA and bodyB.position + localPointB. The anchors are
     * added without rotation.
     */
    public void computeContactPoint() {
        contactPoint.x = (bodyA.position.x + localPointA.x + bodyB.position.x + localPointB.x) * 0.5f;
        contactPoint.y = (bodyA.position.y + localPointA.y + bodyB.position.y + localPointB.y) * 0.5f;
        contactPoint.z = (bodyA.position.z + localPointA.z + bodyB.position.z + localPointB.z) * 0.5f;
    }

    @Override
    public void update(float timeStep) {
        normal.negate(row.linearAxisJA);

        localPointA.cross(normal, row.angularAxisJA);
        row.angularAxisJA.negate();

        // Relative velocity along the normal, B minus A, later scaled by restitution.
        float normalVelocity = -bodyA.getVelocityAlongNormal(localPointA, normal);

        localPointB.cross(normal, row.angularAxisJB);
        normalVelocity += bodyB.getVelocityAlongNormal(localPointB, normal);

        normalVelocity *= restitution;
        float erpInverse = erp / timeStep;
        // Example: depth 0.01, erp 0.2, timeStep 1/60 gives -0.12 minus the restitution term.
        row.bias = -penetrationDepth * erpInverse - normalVelocity;

        if (frictionConstraint != null) frictionConstraint.update(timeStep);
    }

    @Override
    public void onAfterIterate(ConstraintRow row) {
        if (frictionConstraint != null) frictionConstraint.onAfterIterate(row);
    }

    /**
     * Empty, so neither contact nor friction impulses are pushed back into the bodies at warm
     * start.
     */
    @Override
    public void warmStart(float weight) {
    }

    /**
     * Clears the bodies, restitution, depth and all impulses, and returns the same object.
     */
    public ContactConstraint destroy() {
        bodyA = null;
        bodyB = null;
        restitution = 0;
        penetrationDepth = 0;
        row.totalImpulse = 0;

        if (frictionConstraint != null) {
            // Friction 0 makes the next FrictionConstraint.update disable both tangent rows.
            frictionConstraint.setFriction(0);
            frictionConstraint.row1.totalImpulse = 0;
            frictionConstraint.row2.totalImpulse = 0;
        }

        return this;
    }
}
