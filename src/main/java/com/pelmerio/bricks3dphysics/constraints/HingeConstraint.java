/*
 * Joins two bodies at an anchor so they turn only about a shared axis. The point-to-point rows
 * from the superclass hold the anchor. row1 and row2 resist rotation about two directions
 * orthogonal to the axis. row3 acts along the axis only for an active angle limit or motor. The
 * angle comes from the relative rotation measured against the one at construction, taken about the
 * axis rotated by body A. Setters, angle queries and update are synchronized on the same instance.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

public class HingeConstraint extends PointToPointConstraint {

    /**
     * Given in local coordinates; update rotates it by each body's quaternion.
     */
    public final Vector3 axis = new Vector3(1, 0, 0);

    private boolean motorEnabled = false;

    private float motorTargetVelocity;

    /**
     * The inverted defaults (lower > upper) make isLimitsEnabled false until setLimits is called.
     */
    private float upperAngle = -Float.MAX_VALUE;

    private float lowerAngle = Float.MAX_VALUE;

    /**
     * Multiplied by timeStep to give row3's impulse bounds.
     */
    private float motorMaxForce = Float.MAX_VALUE;

    private final ConstraintRow row1 = new ConstraintRow();

    private final ConstraintRow row2 = new ConstraintRow();

    private final ConstraintRow row3 = new ConstraintRow();

    private final Quaternion initialRelativeRotation = new Quaternion();

    public HingeConstraint(Body bodyA, Vector3 localPointA, Vector3 axis, Body bodyB, Vector3 localPointB) {
        super(bodyA, localPointA, bodyB, localPointB);

        this.axis.copy(axis);

        initialRelativeRotation.multiplyQuaternions(bodyB.quaternion.clone().conjugate(), bodyA.quaternion);

        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
    }

    public synchronized void setMotorEnabled(boolean motorEnabled) {
        this.motorEnabled = motorEnabled;
    }

    /**
     * The target is clamped into the limits only when lower < upper, then turned into the velocity
     * needed to reach it in one step. Example: current angle 0, target 0.5, timeStep 0.1,
     * maxVelocity 2 gives 5, which is clamped to 2.
     */
    public synchronized void setMotorTargetAngle(float radians, float timeStep, float maxVelocity) {
        if (lowerAngle < upperAngle) {
            if (radians < lowerAngle) radians = lowerAngle;
            else if (radians > upperAngle) radians = upperAngle;
        }

        float velocity = (radians - getCurrentAngle()) / timeStep;

        motorTargetVelocity = Mathf.clamp(velocity, -maxVelocity, maxVelocity);
    }

    public synchronized void setMotorTargetVelocity(float velocity) {
        motorTargetVelocity = velocity;
    }

    public float getMotorTargetVelocity() {
        return motorTargetVelocity;
    }

    public synchronized void setMotorMaxForce(float value) {
        motorMaxForce = value;
    }

    /**
     * Degrees are converted to radians; passing lower > upper turns limits off.
     */
    public synchronized void setLimits(float lowerDegrees, float upperDegrees) {
        lowerAngle = Mathf.toRadians(lowerDegrees);
        upperAngle = Mathf.toRadians(upperDegrees);
    }

    public boolean isLimitsEnabled() {
        return lowerAngle <= upperAngle;
    }

    /**
     * Computes qB * initial * conj(qA), takes its angle about A's world axis, and normalizes it
     * with Mathf.normalizeAngle.
     */
    public synchronized float getCurrentAngle() {
        Quaternion relativeRot = QuaternionPool.get();
        Quaternion quaternionA = QuaternionPool.get();
        Vector3 worldAxis = Vector3Pool.get();

        quaternionA.copy(bodyA.quaternion).conjugate();

        bodyB.quaternion.multiply(initialRelativeRotation, relativeRot).multiply(quaternionA);

        worldAxis.copy(axis).applyQuaternion(bodyA.quaternion);

        float angle = relativeRot.getAngle(worldAxis);

        QuaternionPool.free(relativeRot).free(quaternionA);
        Vector3Pool.free(worldAxis);

        return Mathf.normalizeAngle(angle);
    }

    /**
     * Projects the difference of the bodies' angular velocities onto A's world axis.
     */
    public synchronized float getCurrentAngleRate() {
        Vector3 worldAxis = Vector3Pool.get();

        worldAxis.copy(axis).applyQuaternion(bodyA.quaternion);

        float angleRate = worldAxis.dot(bodyB.angularVelocity) - worldAxis.dot(bodyA.angularVelocity);

        Vector3Pool.free(worldAxis);

        return angleRate;
    }

    public float getLowerAngle() {
        return lowerAngle;
    }

    public float getUpperAngle() {
        return upperAngle;
    }

    @Override
    public synchronized void update(float timeStep) {
        super.update(timeStep);

        Vector3 axisA = Vector3Pool.get();
        Vector3 axisB = Vector3Pool.get();

        axisA.copy(axis).applyQuaternion(bodyA.quaternion);
        axisB.copy(axis).applyQuaternion(bodyB.quaternion);

        float erpInverse = erp / timeStep;
        float angle;

        // row3 stays off unless a limit is violated or the motor is on.
        row3.enabled = false;

        if (isLimitsEnabled() || motorEnabled) {
            angle = getCurrentAngle();

            // row3 acts along A's world axis, negated for A. This must happen before axisA is
            // overwritten by the cross product below.
            axisA.negate(row3.angularAxisJA);
            row3.angularAxisJB.copy(axisA);

            row3.bias = 0.0f;

            // NaN means the angle is within the limits. Otherwise relLimit holds the signed angle
            // back to the violated limit.
            float relLimit = Float.NaN;
            if (isLimitsEnabled()) {
                if (angle < lowerAngle) {
                    relLimit = lowerAngle - angle;
                } else if (angle > upperAngle) {
                    relLimit = upperAngle - angle;
                }
            }

            if (motorEnabled) {
                // erpInverse is passed as the time factor. Example: erp 0.2, timeStep 1/60 gives
                // 12, so a target velocity of 1.2 looks 0.1 rad ahead of the limit.
                float factor = getMotorFactor(angle, lowerAngle, upperAngle, motorTargetVelocity, erpInverse);

                // Apply
                row3.minImpulse = -motorMaxForce * timeStep;
                // Example: a maximum force of 120 at timeStep 1/60 limits the motor impulse to ±2.
                row3.maxImpulse = motorMaxForce * timeStep;
                // The motor adds its target velocity, scaled down near a limit by the factor.
                row3.bias += motorTargetVelocity * factor;
            }

            // A violated limit overrides the motor bounds. Equal limits leave the impulse
            // unbounded; below the lower limit it may only be non-negative; above the upper limit
            // it may only be non-positive. Example: lower 0, angle -0.1, erpInverse 12 adds 1.2 to
            // the bias.
            if (!Float.isNaN(relLimit)) {
                if (lowerAngle == upperAngle) {
                    row3.minImpulse = -Float.MAX_VALUE;
                    row3.maxImpulse = Float.MAX_VALUE;
                } else if (angle < lowerAngle) {
                    row3.minImpulse = 0.0f;
                    row3.maxImpulse = Float.MAX_VALUE;
                } else if (angle > upperAngle) {
                    row3.minImpulse = -Float.MAX_VALUE;
                    row3.maxImpulse = 0.0f;
                }

                row3.bias += relLimit * erpInverse;
            }

            if (motorEnabled || !Float.isNaN(relLimit)) row3.enabled = true;
        }

        Vector3 v1 = Vector3Pool.get();
        Vector3 v2 = Vector3Pool.get();

        // Two directions orthogonal to A's axis, used so rotation about them is resisted while
        // rotation about the axis stays free.
        axisA.findOrthogonal(v1, v2);

        v1.negate(row1.angularAxisJA);
        v2.negate(row2.angularAxisJA);

        row1.angularAxisJB.copy(v1);
        row2.angularAxisJB.copy(v2);

        // axisA becomes axisA × axisB, which is zero when the two axes are aligned. Its components
        // along v1 and v2 measure the misalignment, and the bias corrects it with the opposite
        // sign.
        axisA.cross(axisB);

        row1.bias = -axisA.dot(v1) * erpInverse;
        row2.bias = -axisA.dot(v2) * erpInverse;

        Vector3Pool.free(axisA).free(axisB).free(v1).free(v2);
    }
}
