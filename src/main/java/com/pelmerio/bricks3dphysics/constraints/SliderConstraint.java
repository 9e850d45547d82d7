/*
 * Keeps two bodies at a fixed relative rotation and lets body B's pivot move only along an axis
 * fixed in body A, with optional position limits and a motor along that axis. It uses six rows:
 * rows 1–3 hold the relative rotation, rows 4–5 cancel drift perpendicular to the axis, and row 6
 * handles limits and the motor. The constructor records the initial pivot offset in A's frame and
 * the initial relative rotation. update(dt) compares the current poses against these stored values
 * to set each row's bias.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.Collections;

/**
 * The constraint that only allow movement between two objects along an axis.
 */
public class SliderConstraint extends Constraint {

    /**
     * The sliding axis, defined in the frame of body A.
     */
    public final Vector3 axis = new Vector3();

    /**
     * The relative quaternion of the two bodies when the constraint was created.
     */
    private final Quaternion initialRelativeRotation = new Quaternion();

    /**
     * Offset from A's world pivot to B's world pivot at construction, expressed in A's frame.
     * Subtracting it makes getCurrentPosition read zero at the starting pose.
     */
    private final Vector3 offset = new Vector3();
    protected boolean motorEnabled = false;

    protected float motorTargetVelocity;
    protected float motorMaxForce = Float.MAX_VALUE;
    /**
     * Because lower starts above upper, isLimitsEnabled returns false until setLimits is called.
     */
    protected float lowerPosition = Float.MAX_VALUE;
    protected float upperPosition = -Float.MAX_VALUE;

    private final ConstraintRow row1 = new ConstraintRow();
    private final ConstraintRow row2 = new ConstraintRow();
    private final ConstraintRow row3 = new ConstraintRow();

    private final ConstraintRow row4 = new ConstraintRow();
    private final ConstraintRow row5 = new ConstraintRow();
    private final ConstraintRow row6 = new ConstraintRow();

    public SliderConstraint(Body bodyA, Vector3 pivotPointA, Vector3 sliderAxis, Body bodyB, Vector3 pivotPointB) {
        super(bodyA, pivotPointA, bodyB, pivotPointB);

        this.axis.copy(sliderAxis);

        // Rows 1–3 are angular only, with -e_i for A and +e_i for B on each world axis.
        row1.angularAxisJA.set(-1, 0, 0);
        row2.angularAxisJA.set(0, -1, 0);
        row3.angularAxisJA.set(0, 0, -1);
        row1.angularAxisJB.set(1, 0, 0);
        row2.angularAxisJB.set(0, 1, 0);
        row3.angularAxisJB.set(0, 0, 1);

        Vector3 pw = pivotPointA.clone().transform(bodyA.position, bodyA.quaternion);
        // The world-space difference between the pivots is rotated by the conjugate of A's
        // rotation, which expresses it in A's local frame.
        offset.subVectors(pivotPointB.clone().transform(bodyB.position, bodyB.quaternion), pw)
                .applyQuaternion(bodyA.quaternion.clone().conjugate());

        // Stores conj(qB) · qA as the reference for the rotation rows.
        initialRelativeRotation.multiplyQuaternions(bodyB.quaternion.clone().conjugate(), bodyA.quaternion);

        Collections.addAll(rows, row1, row2, row3, row4, row5, row6);
    }

    public synchronized void setMotorEnabled(boolean motorEnabled) {
        this.motorEnabled = motorEnabled;
    }

    public synchronized void setMotorTargetVelocity(float targetVelocity) {
        this.motorTargetVelocity = targetVelocity;
    }

    /**
     * Retrieve the target velocity of the motor.
     */
    public float getMotorTargetVelocity() {
        return this.motorTargetVelocity;
    }

    public synchronized void setMotorMaxForce(float maxForce) {
        this.motorMaxForce = maxForce;
    }

    /**
     * No ordering is enforced. Passing lower > upper disables limits, and equal values lock the
     * position.
     */
    public synchronized void setLimits(float lowerLimit, float upperLimit) {
        this.lowerPosition = lowerLimit;
        this.upperPosition = upperLimit;
    }

    public boolean isLimitsEnabled() {
        return lowerPosition <= upperPosition;
    }

    /**
     * Returns (pB − pA − R_A·offset) · axisW, where axisW is the axis in world space. Example: if
     * B's pivot has slid 0.5 along the axis since creation, the result is 0.5.
     */
    public synchronized float getCurrentPosition() {
        Vector3 axisW = Vector3Pool.get();
        Vector3 bg = Vector3Pool.get();
        Vector3 bh = Vector3Pool.get();
        Vector3 ff = Vector3Pool.get();

        axisW.copy(this.axis).applyQuaternion(bodyA.quaternion);

        this.localPointA.transform(bodyA.position, bodyA.quaternion, bg);
        this.localPointB.transform(bodyB.position, bodyB.quaternion, bh);

        ff.copy(this.offset).applyQuaternion(bodyA.quaternion);
        ff.subVectors(bh, ff).sub(bg);

        float dist = ff.dot(axisW);

        Vector3Pool.free(axisW)
                .free(bg)
                .free(bh)
                .free(ff);

        return dist;
    }

    /**
     * Uses only the linear velocities of the two bodies projected on the world axis. Angular
     * velocity does not contribute.
     */
    public synchronized float getCurrentPositionRate() {
        Vector3 axisW = Vector3Pool.get();
        axisW.copy(this.axis).applyQuaternion(bodyA.quaternion);
        float rate = (axisW.dot(bodyB.linearVelocity) - axisW.dot(bodyA.linearVelocity));
        Vector3Pool.free(axisW);
        return rate;
    }

    public float getLowerPosition() {
        return lowerPosition;
    }

    public float getUpperPosition() {
        return upperPosition;
    }

    @Override
    public synchronized void update(float dt) {
        Quaternion rr = QuaternionPool.get();
        Quaternion invBodyA = QuaternionPool.get();

        invBodyA.copy(bodyA.quaternion).conjugate();

        // rr becomes qB · initialRelativeRotation · conj(qA), which is the identity while the
        // bodies keep their initial relative rotation.
        bodyB.quaternion.multiply(this.initialRelativeRotation, rr).multiply(invBodyA);

        // For small rotations a quaternion's vector part is about half the rotation angle, so
        // doubling it approximates the angular error.
        float relRot = 2;
        float kInvDt = this.erp / dt;

        // Example: with rr.x = 0.01 and kInvDt = 20, row1.bias is -0.4.
        this.row1.bias = -rr.x * kInvDt * relRot;
        this.row2.bias = -rr.y * kInvDt * relRot;
        this.row3.bias = -rr.z * kInvDt * relRot;

        QuaternionPool.free(rr)
                .free(invBodyA);

        Vector3 axisW = Vector3Pool.get();
        Vector3 bg = Vector3Pool.get();
        Vector3 bh = Vector3Pool.get();

        axisW.copy(this.axis).applyQuaternion(bodyA.quaternion);

        this.localPointA.transform(bodyA.position, bodyA.quaternion, bg);
        this.localPointB.transform(bodyB.position, bodyB.quaternion, bh);

        boolean isLimited = this.isLimitsEnabled();
        float currPos;

        // Translational row
        this.row6.enabled = false;

        // Row 6 is built only when limits or the motor are active. Otherwise it stays disabled.
        if (isLimited || this.motorEnabled) {
            currPos = this.getCurrentPosition();

            axisW.negate(this.row6.linearAxisJA);
            this.row6.linearAxisJB.copy(axisW);

            // Each angular part is built from the lever arm from the body's position to its world
            // pivot, crossed with axisW. A's result is negated and B's is not, matching the ∓axisW
            // linear parts.
            bg.sub(bodyA.position, this.row6.angularAxisJA).cross(axisW).negate();
            bh.sub(bodyB.position, this.row6.angularAxisJB).cross(axisW);

            // NaN means no limit is violated.
            float limit = Float.NaN;
            this.row6.bias = 0;

            if (isLimited) {
                // limit is the signed distance back into range. Example: with lower 0 and currPos
                // -0.2, limit is 0.2.
                if (currPos < this.lowerPosition) {
                    limit = this.lowerPosition - currPos;
                } else if (currPos > this.upperPosition) {
                    limit = this.upperPosition - currPos;
                }
            }

            if (this.motorEnabled) {
                float rh = getMotorFactor(currPos, lowerPosition, upperPosition, motorTargetVelocity, kInvDt);

                // Example: with motorMaxForce 100 and dt 0.01, the impulse is clamped to ±1.
                this.row6.minImpulse = -this.motorMaxForce * dt;
                this.row6.maxImpulse = this.motorMaxForce * dt;

                this.row6.bias += this.motorTargetVelocity * rh;
            }

            // A violated limit overrides the motor's impulse bounds. Equal limits push in both
            // directions, while below lower only positive impulses are allowed and above upper
            // only negative ones.
            if (!Float.isNaN(limit)) {
                if (this.lowerPosition == this.upperPosition) {
                    this.row6.minImpulse = -Float.MAX_VALUE;
                    this.row6.maxImpulse = Float.MAX_VALUE;
                } else if (currPos < this.lowerPosition) {
                    this.row6.minImpulse = 0;
                    this.row6.maxImpulse = Float.MAX_VALUE;
                } else if (currPos > this.upperPosition) {
                    this.row6.minImpulse = -Float.MAX_VALUE;
                    this.row6.maxImpulse = 0;
                }
                // Example: a limit of 0.2 with kInvDt 20 adds 4 to the bias.
                this.row6.bias += limit * kInvDt;
            }

            // If limits are enabled but the position is inside them and the motor is off, row 6
            // stays disabled.
            if (this.motorEnabled || !Float.isNaN(limit)) {
                this.row6.enabled = true;
            }
        }

        Vector3 p1 = Vector3Pool.get();
        Vector3 p2 = Vector3Pool.get();
        Vector3 gg = Vector3Pool.get();

        // Construct the first two degrees of freedom.
        axisW.findOrthogonal(p1, p2);

        // gg is the current separation of the world pivots, pB − pA.
        gg.subVectors(bh, bg);

        Vector3Pool.free(bg)
                .free(bh);

        // p1 and p2 are perpendicular to the axis. Both bodies share the angular term -0.5·(gg ×
        // p).
        p1.negate(this.row4.linearAxisJA);
        this.row4.angularAxisJA.crossVectors(gg, p1).multiply(-0.5F);
        this.row4.linearAxisJB.copy(p1);
        this.row4.angularAxisJB.copy(this.row4.angularAxisJA);

        p2.negate(this.row5.linearAxisJA);
        this.row5.angularAxisJA.crossVectors(gg, p2).multiply(-0.5F);
        this.row5.linearAxisJB.copy(p2);
        this.row5.angularAxisJB.copy(this.row5.angularAxisJA);

        Vector3 q = Vector3Pool.get();
        q.copy(this.offset).applyQuaternion(bodyA.quaternion);

        // gg becomes the drift of the pivot separation from its initial offset.
        gg.sub(q);

        // Only drift along p1 and p2 is corrected, so movement along the axis stays free. Example:
        // a drift of 0.05 along p1 with kInvDt 20 gives row4.bias = -1.
        this.row4.bias = -gg.dot(p1) * kInvDt;
        this.row5.bias = -gg.dot(p2) * kInvDt;

        Vector3Pool.free(p1)
                .free(p2)
                .free(axisW)
                .free(gg)
                .free(q);
    }
}
