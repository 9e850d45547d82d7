/*
 * Adds engine, steering and self-righting to the vehicle base class. Each step runs the base step,
 * then an optional roll-correcting torque, then calculateFriction. calculateFriction eases
 * acceleration and front-wheel steering toward the inputs and applies slip forces at each grounded
 * wheel.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * A land vehicle simulation derived from the class Vehicle.
 * You can, essentially, use all the features from Vehicle.
 */
public class LandVehicle extends Vehicle {
    public static final byte MAX_STEERING = 30;

    private float acceleration;
    private float accelerationInput;
    /**
     * Rate at which acceleration eases toward its input, scaled by the step time.
     */
    private float accelerationChangeSpeed = 1.2f;

    private float steeringInput;
    private float steeringChangeSpeed = 4.2f;

    private float autoLevelForce;

    public LandVehicle() {
        super();

        // Apply damping to the vehicle body.
        body.setLinearDamping(0.3f);
        body.setAngularDamping(0.1f);
    }

    public float getAccelerationInput() {
        return accelerationInput;
    }

    public void setAccelerationInput(float input) {
        this.accelerationInput = Mathf.clamp(input, -1, 1);
    }

    public float getSteeringInput() {
        return Mathf.clamp(steeringInput, -1, 1);
    }

    public void setSteeringInput(float input) {
        this.steeringInput = input;
    }

    public float getSteeringChangeSpeed() {
        return steeringChangeSpeed;
    }

    public void setSteeringChangeSpeed(float speed) {
        this.steeringChangeSpeed = speed;
    }

    public float getAccelerationChangeSpeed() {
        return accelerationChangeSpeed;
    }

    public void setAccelerationChangeSpeed(float speed) {
        accelerationChangeSpeed = speed;
    }

    private void calculateFriction(float timeStep) {
        if (accelerationInput != 0 && accelerationChangeSpeed > 0) {
            // Eases only while input is held, e.g. from 0 toward 1 at rate 1.2 and 1/60 s gives
            // 0.02; a zero input drops acceleration to zero at once.
            acceleration = Mathf.lerp(acceleration, accelerationInput, accelerationChangeSpeed * timeStep);
        } else {
            acceleration = accelerationInput;
        }

        var centerOfMass = getCenterOfMassPosition(Vector3Pool.get());
        this.sliding = false;

        for (var wheel : wheels) {
            if (wheel.front && wheel.maxSteering > 0) {
                // Only front wheels with a positive steering limit turn; steering eases toward
                // input times that limit at steeringChangeSpeed*timeStep.
                var steeringAngle = steeringInput * wheel.maxSteering;
                wheel.steering = Mathf.lerp(wheel.steering, steeringAngle, steeringChangeSpeed * timeStep);
            }

            // Wheels off the ground get no engine or slip force this step.
            if (wheel.isOnGround()) {
                final var engineForce = wheel.engineForce * acceleration;
                calculateSlipForces(wheel, centerOfMass, engineForce, timeStep);
            }
        }

        Vector3Pool.free(centerOfMass);
    }

    public float getAutoLevelForce() {
        return autoLevelForce;
    }

    public void setAutoLevelForce(float autoLevelForce) {
        this.autoLevelForce = autoLevelForce;

        // Angular damping of 0.9 while levelling is on; 0.1 matches the constructor's value.
        body.setAngularDamping(autoLevelForce > 0 ? 0.9f : 0.1f);
    }

    // Physics

    @Override
    protected void step(float timeStep) {
        super.step(timeStep);

        // Levelling is skipped while autoLevelForce is zero or negative.
        if (autoLevelForce > 0) {
            autoLevel();
        }

        calculateFriction(timeStep);
    }

    // Others

    private void autoLevel() {
        var roll = calculateRollAngle();
        var rollDegree = Math.abs(Mathf.toDegrees(roll));

        // No correction is applied past 25 degrees of roll.
        if (rollDegree > 25) return;

        final var gravityLength = body.world.getGravityLength();
        // Torque about the world forward axis, e.g. roll 10°, gravity 9.8, mass 100 and force 1
        // give sin(10°)*980 ≈ 170.
        var force = (float) Math.sin(roll) * gravityLength * body.getMass() * autoLevelForce;
        var direction = Vector3Pool.get().copy(forwardAxis).applyQuaternion(body.quaternion);
        var torque = direction.multiply(force);

        body.applyTorque(torque);
        Vector3Pool.free(torque);
    }

    private float calculateRollAngle() {
        var direction = Vector3Pool.get();
        var axis = Vector3Pool.get();

        // Project forward vector to the ground plane.
        direction.copy(forwardAxis).applyQuaternion(body.quaternion);
        direction.y = 0;

        // Now cross both to find the roll axis.
        axis.crossVectors(upAxis, direction);

        // Transform back to local frame
        Transform.worldDirectionToLocal(body.quaternion, axis);

        // Roll is the arctangent of the side axis's local y component, which is zero when the body
        // has no roll.
        float roll = (float) Math.atan(axis.y);
        Vector3Pool.free(direction).free(axis);

        return roll;
    }
}
