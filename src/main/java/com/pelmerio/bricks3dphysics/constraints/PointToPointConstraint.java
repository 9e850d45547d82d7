/*
 * Holds a pivot point on body A at the same world position as a pivot point on body B, with one
 * constraint row for each world axis. The constructor fixes each row's linear part to a unit axis.
 * update(dt) recomputes each row's angular parts from the current lever arms. It sets each row's
 * bias from the pivots' separation scaled by erp/dt, using scratch vectors from Vector3Pool that
 * it returns at the end.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * The constraint that point two bodies to each other from the given points.
 */
public class PointToPointConstraint extends Constraint {

    /**
     * One row per world axis: row1 is x, row2 is y, row3 is z.
     */
    private final ConstraintRow row1 = new ConstraintRow();
    private final ConstraintRow row2 = new ConstraintRow();
    private final ConstraintRow row3 = new ConstraintRow();

    public PointToPointConstraint(Body bodyA, Vector3 pivotPointA, Body bodyB, Vector3 pivotPointB) {
        super(bodyA, pivotPointA, bodyB, pivotPointB);
        // Body A gets the negative unit axis and body B the positive one, so each row compares B's
        // motion with A's along that axis.
        row1.linearAxisJA.set(-1, 0, 0);
        row2.linearAxisJA.set(0, -1, 0);
        row3.linearAxisJA.set(0, 0, -1);

        row1.linearAxisJB.set(1, 0, 0);
        row2.linearAxisJB.set(0, 1, 0);
        row3.linearAxisJB.set(0, 0, 1);

        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
    }

    public PointToPointConstraint(Body bodyA, Body bodyB) {
        this(bodyA, Vector3.zero, bodyB, Vector3.zero);
    }

    @Override
    public void update(float dt) {
        Vector3 worldPointA = Vector3Pool.get();
        Vector3 worldPointB = Vector3Pool.get();
        Vector3 vector = Vector3Pool.get();

        // Transform the pivot points from body space to world space.
        localPointA.transform(bodyA.position, bodyA.quaternion, worldPointA);

        // Lever arm rA from body A's position to its world pivot.
        vector.subVectors(worldPointA, bodyA.position);

        // Row i holds -(rA × e_i), which pairs with the -e_i linear part. For example, row1 is
        // -(rA × x) = (0, -rz, ry).
        row1.angularAxisJA.set(0, -vector.z, vector.y);
        row2.angularAxisJA.set(vector.z, 0, -vector.x);
        row3.angularAxisJA.set(-vector.y, vector.x, 0);

        localPointB.transform(bodyB.position, bodyB.quaternion, worldPointB);

        vector.subVectors(worldPointB, bodyB.position);

        // For body B the sign flips: row i holds +(rB × e_i), which pairs with the +e_i linear
        // part.
        row1.angularAxisJB.set(0, vector.z, -vector.y);
        row2.angularAxisJB.set(-vector.z, 0, vector.x);
        row3.angularAxisJB.set(vector.y, -vector.x, 0);

        // Example: with erp 0.2 and dt 0.01, kInvDt is 20.
        float kInvDt = erp / dt;

        vector.subVectors(worldPointA, worldPointB);

        // Example: if A's pivot sits 0.1 beyond B's along x, row1.bias is 0.1 × 20 = 2.
        row1.bias = vector.x * kInvDt;
        row2.bias = vector.y * kInvDt;
        row3.bias = vector.z * kInvDt;

        Vector3Pool.free(worldPointA)
                .free(worldPointB)
                .free(vector);
    }
}
