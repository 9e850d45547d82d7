/*
 * Per-body scratch data for the constraint solver: velocity deltas that solve accumulates and
 * postSolve adds back, plus the inverse mass and world inverse inertia used during the step.
 */
package com.pelmerio.bricks3dphysics.solver;

import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

public class SolveProperties {

    public final Vector3 linearVelocity = new Vector3();

    public final Vector3 angularVelocity = new Vector3();

    public float invMass;

    public float[] invInertiaWorld;

    private final Body body;

    public SolveProperties(Body body) {
        this.body = body;
    }

    public void update() {
        this.linearVelocity.setZero();
        this.angularVelocity.setZero();
        // Sleeping and non-dynamic bodies get zero inverse mass and inertia, so PGSSolver.preSolve
        // adds no force term for them.
        if (this.body.isSleeping() || this.body.getType() != Body.Type.DYNAMIC) {
            this.invMass = 0;
            this.invInertiaWorld = Matrix3.zero;
        } else {
            this.invMass = this.body.getInvMass();
            this.invInertiaWorld = this.body.getInvInertiaWorld();
        }
    }
}
