/*
 * Adds two tangent rows to a ContactConstraint, reusing its normal and anchor offsets. It holds no
 * bodies of its own; ContactConstraint places row1 and row2 in its own rows list. update rebuilds
 * the tangent Jacobians each step and bounds their impulses by ±friction. When onAfterIterate
 * receives the contact's normal row, it rescales those bounds to friction times the accumulated
 * normal impulse.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * Friction constraint.
 */
public class FrictionConstraint extends Constraint {

    protected final ConstraintRow row1 = new ConstraintRow();

    protected final ConstraintRow row2 = new ConstraintRow();

    private final ContactConstraint contactConstraint;

    private float friction;

    /**
     * Constructor. Creates a friction constraint for a ContactConstraint.
     *
     * @param contactConstraint the contact constraint this friction belongs to.
     */
    public FrictionConstraint(final ContactConstraint contactConstraint) {
        // The implicit no-argument super constructor leaves bodyA, bodyB and the anchors of this
        // object null; only the contact's fields are read.
        this.contactConstraint = contactConstraint;

        rows.add(row1);
        rows.add(row2);
    }

    /**
     * Gets the friction coefficient.
     *
     * @return the friction coefficient.
     */
    public float getFriction() {
        return friction;
    }

    /**
     * Sets the friction coefficient.
     *
     * @param friction the friction coefficient.
     */
    public void setFriction(float friction) {
        this.friction = friction;
    }

    @Override
    public void update(float timeStep) {
        // Both rows are turned off first, so a friction of 0 or less leaves them off.
        row1.enabled = false;
        row2.enabled = false;

        if (friction > 0) {
            Vector3 tangent1 = Vector3Pool.get();
            Vector3 tangent2 = Vector3Pool.get();

            // The two tangents are orthogonal to the contact normal.
            contactConstraint.normal.findOrthogonal(tangent1, tangent2);

            tangent1.negate(row1.linearAxisJA);
            contactConstraint.localPointA.cross(tangent1, row1.angularAxisJA);
            row1.angularAxisJA.negate();

            tangent2.negate(row2.linearAxisJA);
            contactConstraint.localPointA.cross(tangent2, row2.angularAxisJA);
            row2.angularAxisJA.negate();

            row1.linearAxisJB.copy(tangent1);
            contactConstraint.localPointB.cross(tangent1, row1.angularAxisJB);

            row2.linearAxisJB.copy(tangent2);
            contactConstraint.localPointB.cross(tangent2, row2.angularAxisJB);

            // Temporary bounds until a normal impulse is available in onAfterIterate.
            row1.minImpulse = row2.minImpulse = -friction;
            row1.maxImpulse = row2.maxImpulse = friction;

            row1.enabled = true;
            row2.enabled = true;

            Vector3Pool.free(tangent1).free(tangent2);
        }
    }

    @Override
    public void onAfterIterate(ConstraintRow currentRow) {
        float totalImpulse;

        // Example: friction 0.5 and an accumulated normal impulse of 4 give bounds of ±2. A normal
        // impulse of 0 or less leaves the previous bounds unchanged.
        if (currentRow == contactConstraint.row && friction > 0 && (totalImpulse = currentRow.totalImpulse) > 0) {
            float frictionImpulse = friction * totalImpulse;

            row1.minImpulse = row2.minImpulse = -frictionImpulse;
            row1.maxImpulse = row2.maxImpulse = frictionImpulse;
        }
    }

    @Override
    public void warmStart(float weight) {
    }
}
