/*
 * One scalar constraint equation: Jacobian axes for both bodies, an impulse clamp range, the
 * accumulated impulse, and solver terms cached by update. update weights the axes by each body's
 * inverse mass and inverse world inertia, then forms invJD as the inverse of the effective mass
 * and rhs = (bias - J·v) * invJD from the given velocities.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ConstraintRow {

    public float bias;

    public float invJD;

    /**
     * Unbounded in both directions by default; contact rows raise the lower bound to 0.
     */
    public float minImpulse = -Float.MAX_VALUE;

    public float maxImpulse = Float.MAX_VALUE;

    /**
     * Summed over solver iterations; Constraint.warmStart scales it and reuses it.
     */
    public float totalImpulse;

    public float rhs;

    public boolean enabled = true;

    public final Vector3 linearAxisJA = new Vector3();

    public final Vector3 linearAxisJB = new Vector3();

    public final Vector3 angularAxisJA = new Vector3();

    public final Vector3 angularAxisJB = new Vector3();

    public final Vector3 iMJlA = new Vector3();

    public final Vector3 iMJlB = new Vector3();

    public final Vector3 iMJaA = new Vector3();

    public final Vector3 iMJaB = new Vector3();

    public void update(Constraint constraint, Vector3 vA, Vector3 wA, Vector3 vB, Vector3 wB) {
        linearAxisJA.multiply(constraint.bodyA.solveProperties.invMass, iMJlA);
        Matrix3.multiplyVector(constraint.bodyA.solveProperties.invInertiaWorld, angularAxisJA, iMJaA);

        linearAxisJB.multiply(constraint.bodyB.solveProperties.invMass, iMJlB);
        Matrix3.multiplyVector(constraint.bodyB.solveProperties.invInertiaWorld, angularAxisJB, iMJaB);

        invJD = 1.0f / (linearAxisJA.dot(iMJlA) +
                angularAxisJA.dot(iMJaA) +
                linearAxisJB.dot(iMJlB) +
                angularAxisJB.dot(iMJaB));

        // When all four weighted products sum to zero, the division gives infinity. Forcing 0
        // makes rhs 0, so the row applies no impulse.
        if (Float.isInfinite(invJD)) invJD = 0;

        float GW = linearAxisJA.dot(vA) + angularAxisJA.dot(wA) +
                linearAxisJB.dot(vB) + angularAxisJB.dot(wB);

        rhs = (bias - GW) * invJD;
    }
}
