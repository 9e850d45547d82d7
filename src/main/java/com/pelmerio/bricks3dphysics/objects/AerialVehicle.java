/*
 * Simulates a flying vehicle on top of the Vehicle base class. Each step it derives forward speed,
 * roll and pitch from the body's rotation, smooths the throttle and auto-levels the control
 * inputs. It then applies engine thrust, wheel slip forces, wing lift and control torques to the
 * physics body. Inputs go in through clamped setters and are read during step, so step's order
 * matters: angles and forwardSpeed must be set before autoLevel, calculateLinearForces and
 * calculateTorque read them. Pooled vectors and quaternions are borrowed and returned inside each
 * method.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

public class AerialVehicle extends Vehicle {
    /**
     * Shared by every instance, so isOnGround synchronizes on it to keep concurrent ground checks
     * from overwriting each other's result.
     */
    private final static RaycastHit<Body> raycastHit = new RaycastHit<>();
    private float throttleInput = 0;
    private float pitchInput = 0;
    private float rollInput = 0;
    private float yawInput = 0;
    private float torqueForce = 25;
    private float autoLevelFactor = 0.2f;
    private float pitchFactor = 1;
    private float yawFactor = 0.75f;
    private float rollFactor = 1;
    private float bankedTurnFactor = 0.5f;
    private float throttleChangeSpeed = 0.4f;
    private float wingArea = 0;
    private float throttle = 0;
    private float dragChangeFactor = 0.00015f;
    private float stallRotationSpeed = 1000;
    /**
     * Local z component of the body's velocity, floored at 0, so backward motion counts as zero;
     * refreshed at the start of each step.
     */
    private float forwardSpeed;
    /**
     * Radians, from atan in calculateRollAndPitchAngles.
     */
    private float pitchAngle = 0;
    private float rollAngle = 0;
    /**
     * Sine of the roll angle, set in autoLevel and read by calculateTorque to add yaw while
     * banked.
     */
    private float bankedTurnAmount;
    /**
     * A limit applies only when positive; the setters cast int to byte, so only 1..127 give a
     * working limit.
     */
    private byte maxPitchDegrees = 0;
    private byte maxRollDegrees = 0;
    /**
     * Upper cap on control torque; the default means no cap.
     */
    private float maxTorqueForce = Float.MAX_VALUE;

    public AerialVehicle() {
        super();
        // Linear damping here is only a default, because step replaces it every frame when
        // wingArea is positive.
        this.body.setLinearDamping(0.4f);
        this.body.setAngularDamping(0.9f);
    }

    public float getMaxTorqueForce() {
        return maxTorqueForce;
    }

    public void setMaxTorqueForce(float maxTorqueForce) {
        this.maxTorqueForce = maxTorqueForce;
    }

    public float getWingArea() {
        return wingArea;
    }

    public void setWingArea(float wingArea) {
        this.wingArea = wingArea;
    }

    public float getTorqueForce() {
        return torqueForce;
    }

    public void setTorqueForce(float torqueForce) {
        this.torqueForce = torqueForce;
    }

    public float getAutoLevelFactor() {
        return autoLevelFactor;
    }

    public void setAutoLevelFactor(float autoLevelFactor) {
        this.autoLevelFactor = autoLevelFactor;
    }

    public float getPitchFactor() {
        return pitchFactor;
    }

    public void setPitchFactor(float pitchFactor) {
        this.pitchFactor = pitchFactor;
    }

    public float getStallRotationSpeed() {
        return stallRotationSpeed;
    }

    public void setStallRotationSpeed(float stallRotationSpeed) {
        this.stallRotationSpeed = stallRotationSpeed;
    }

    public float getYawFactor() {
        return yawFactor;
    }

    public void setYawFactor(float yawFactor) {
        this.yawFactor = yawFactor;
    }

    public float getRollFactor() {
        return rollFactor;
    }

    public void setRollFactor(float rollFactor) {
        this.rollFactor = rollFactor;
    }

    public float getBankedTurnFactor() {
        return bankedTurnFactor;
    }

    public void setBankedTurnFactor(float bankedTurnFactor) {
        this.bankedTurnFactor = bankedTurnFactor;
    }

    public byte getMaxPitchDegrees() {
        return maxPitchDegrees;
    }

    public void setMaxPitchDegrees(int maxPitchDegrees) {
        this.maxPitchDegrees = (byte) maxPitchDegrees;
    }

    public byte getMaxRollDegrees() {
        return maxRollDegrees;
    }

    public void setMaxRollDegrees(int maxRollDegrees) {
        this.maxRollDegrees = (byte) maxRollDegrees;
    }

    public float getThrottleInput() {
        return throttleInput;
    }

    public void setThrottleInput(float throttle) {
        // Stores the target only; step moves throttle toward it over time.
        this.throttleInput = Mathf.clamp(throttle, -1, 1);
    }

    public float getThrottle() {
        return throttle;
    }

    public float getPitchInput() {
        return pitchInput;
    }

    public void setPitchInput(float pitch) {
        this.pitchInput = Mathf.clamp(pitch, -1, 1);
    }

    public float getRollInput() {
        return rollInput;
    }

    public void setRollInput(float roll) {
        this.rollInput = Mathf.clamp(roll, -1, 1);
    }

    public float getYawInput() {
        return yawInput;
    }

    public void setYawInput(float yaw) {
        this.yawInput = Mathf.clamp(yaw, -1, 1);
    }

    public float getAltitude() {
        // Uses world height y with no ground lookup, floored at 0.
        return Math.max(0, this.body.position.y);
    }

    public float getAltitudeFt() {
        // Feet per metre, so 100 gives about 328.1.
        return getAltitude() * 3.28084f;
    }

    public boolean isOnGround() {
        // With wheels, the vehicle counts as grounded if any one wheel reports contact.
        if (!this.wheels.isEmpty()) {
            for (VehicleWheel wheel : this.wheels) {
                if (wheel.isOnGround()) return true;
            }
            return false;
        } else {
            // Without wheels, a ray goes from the body centre straight down in body space, to half
            // the AABB height plus 0.01, placed in world space by the body's position and
            // rotation.
            Vector3 to = Vector3Pool.get();
            to.set(
                    0,
                    -((this.body.aabb.max.y - this.body.aabb.min.y) * 0.5f) - 0.01f,
                    0
            ).transform(this.body.position, this.body.quaternion);
            synchronized (raycastHit) {
                // Layer 27 is held on the body only for the raycast and cleared right after.
                this.body.layers.set(27);
                raycastHit.reset();
                this.body.world.raycast(this.body.position, to, raycastHit);
                this.body.layers.unset(27);
                Vector3Pool.free(to);
                return raycastHit.hasHit;
            }
        }
    }

    /**
     * Scales each input by 1 - |angle| / limit, e.g. limit 30° and roll 15° halve rollInput; past
     * the limit the factor turns negative and reverses the input. An idle input is replaced by a
     * corrective -angle * autoLevelFactor, e.g. roll 0.5 rad and factor 0.2 give -0.1.
     */
    private void autoLevel() {
        if (this.maxRollDegrees > 0)
            this.rollInput *= Math.min(1, 1 - Math.abs(this.rollAngle) / Mathf.toRadians(this.maxRollDegrees));
        if (this.maxPitchDegrees > 0)
            this.pitchInput *= Math.min(1, 1 - Math.abs(this.pitchAngle) / Mathf.toRadians(this.maxPitchDegrees));
        // Taken from roll before any input change, so bank yaw follows the actual attitude.
        this.bankedTurnAmount = (float) Math.sin(this.rollAngle);
        if (Mathf.isAlmostZero(this.rollInput)) this.rollInput = -this.rollAngle * this.autoLevelFactor;
        if (Mathf.isAlmostZero(this.pitchInput)) {
            this.pitchInput = -this.pitchAngle * this.autoLevelFactor;
            // Extra pitch input grows with sin² of roll, e.g. sin 0.5 and factor 0.2 subtract 0.25
            // * 0.2 * 2.5 = 0.125.
            this.pitchInput -= Math.abs(this.bankedTurnAmount * this.bankedTurnAmount * this.autoLevelFactor * 2.5f);
        }
        // Needed because the limit scaling and auto-level terms can leave -1..1.
        this.rollInput = Mathf.clamp(this.rollInput, -1, 1);
        this.pitchInput = Mathf.clamp(this.pitchInput, -1, 1);
    }

    /**
     * Base torque is torqueForce * mass, e.g. 25 * 2 = 50; with wings it is scaled by
     * forwardSpeed, so 10 gives 500 and a stopped winged craft gets none. Engines returning NaN
     * leave it alone, and any others' multipliers are summed to replace the scale.
     */
    private void calculateTorque() {
        float torque = this.torqueForce * this.body.getMass();
        // Built from the torque before engine or wing scaling, and always scaled by forwardSpeed.
        float bankedTorque = Math.min(this.maxTorqueForce, this.bankedTurnAmount * torque * this.forwardSpeed);
        boolean overrideMultiplier = false;
        float finalMultiplier = 0;
        for (VehicleEngine engine : this.engines) {
            float multiplier = engine.calculateTorqueMultiplier();
            if (!Float.isNaN(multiplier)) {
                overrideMultiplier = true;
                finalMultiplier += multiplier;
            }
        }
        if (overrideMultiplier) torque *= finalMultiplier;
        torque = this.wingArea > 0 ? torque * this.forwardSpeed : torque;
        torque = Math.min(this.maxTorqueForce, torque);
        Vector3 direction = Vector3Pool.get();
        direction.copy(this.rightAxis).applyQuaternion(this.body.quaternion);
        this.body.applyTorque(this.pitchInput * torque * this.pitchFactor, direction);
        direction.copy(this.upAxis).applyQuaternion(this.body.quaternion);
        this.body.applyTorque(this.yawInput * torque * this.yawFactor + bankedTorque * this.bankedTurnFactor, direction);
        direction.copy(this.forwardAxis).applyQuaternion(this.body.quaternion);
        // Roll input is negated, so positive rollInput gives torque opposite the forward axis.
        this.body.applyTorque(-this.rollInput * torque * this.rollFactor, direction);
        Vector3Pool.free(direction);
    }

    /**
     * Returns degrees: asin of the dot between the body's forward axis and the up axis turned into
     * the velocity frame; below zero forward speed the up axis stays unrotated. A dot outside
     * -1..1 yields NaN, caught by the lift NaN check.
     */
    private float getAngleOfAttack() {
        Vector3 vel = Vector3Pool.get();
        Vector3 up = Vector3Pool.get();
        vel.copy(this.upAxis);
        if (this.forwardSpeed > 0) {
            Quaternion q = QuaternionPool.get();
            q.lookAt(this.body.linearVelocity);
            vel.applyQuaternion(q);
            QuaternionPool.free(q);
        }
        up.copy(this.forwardAxis).applyQuaternion(this.body.quaternion);
        float result = Mathf.toDegrees((float) Math.asin(up.dot(vel)));
        Vector3Pool.free(vel);
        Vector3Pool.free(up);
        return result;
    }

    /**
     * Turns the body's rotation directly, not by torque, toward the velocity direction while
     * airborne above stallRotationSpeed * 0.01. The rate is stall² / speed² clamped to 0.01..0.5,
     * e.g. stall 1000 and speed 2000 give 0.25 per second, so slower flight swings the nose
     * faster.
     */
    private void calculateStallRotation(float delta) {
        if (this.forwardSpeed > this.stallRotationSpeed * 0.01f && !isOnGround()) {
            Vector3 up = Vector3Pool.get();
            Quaternion velocityQuaternion = QuaternionPool.get();
            up.copy(this.upAxis).applyQuaternion(this.body.quaternion);
            float r = Mathf.clamp((this.stallRotationSpeed * this.stallRotationSpeed) / (this.forwardSpeed * this.forwardSpeed), 0.01f, 0.5f);
            this.body.quaternion.slerp(velocityQuaternion.lookAt(this.body.linearVelocity, up).normalize(), delta * r);
            Vector3Pool.free(up);
            QuaternionPool.free(velocityQuaternion);
        }
    }

    private void calculateLinearForces(float delta) {
        boolean onGround = isOnGround();
        final float airDensity = 1.225f;
        Vector3 centerOfMass = Vector3Pool.get();
        Vector3 force = Vector3Pool.get();
        Vector3 direction = Vector3Pool.get();

        // Cleared before wheel slip forces run for this step.
        this.sliding = false;
        if (onGround) {
            this.getCenterOfMassPosition(centerOfMass);
            for (VehicleWheel wheel : this.wheels) {
                if (wheel.isOnGround()) {
                    this.calculateSlipForces(wheel, centerOfMass, 0, delta);
                }
            }
        }

        for (VehicleEngine engine : this.engines) {
            // Engines that apply their own force return true and are skipped here.
            if (engine.onApplyForce()) continue;
            engine.localPosition.transform(this.body.position, this.body.quaternion, force);
            // force now holds the engine's offset from the body centre, used as the application
            // point.
            force.sub(this.body.position);

            float multiplier = engine.getRotationFactor();
            direction.copy(engine.forwardAxis).applyQuaternion(this.body.quaternion);
            // Reverse thrust on the ground skips the rotation factor, e.g. throttle -0.5 gives
            // -0.5 * engineForce; airborne it is -0.5 * multiplier.
            float engineForce = engine.engineForce * (this.throttle < 0 && onGround ? this.throttle : this.throttle * multiplier);
            this.body.applyForce(direction.multiply(engineForce), force);
        }
        Vector3Pool.free(centerOfMass);

        if (this.wingArea > 0) {
            Vector3 lift = Vector3Pool.get();
            Quaternion q = QuaternionPool.get();

            float angleOfAttack = getAngleOfAttack();
            q.lookAt(this.body.linearVelocity);
            float liftCoef = getLiftCoefficient(angleOfAttack);
            liftCoef = onGround ? liftCoef + 0.25f : liftCoef;
            lift.copy(this.rightAxis).applyQuaternion(this.body.quaternion);
            // Lift direction is the velocity crossed with the body's right axis, then turned by
            // the velocity quaternion below.
            lift.crossVectors(this.body.linearVelocity, lift).normalize();
            // Standard lift equation Cl * ½ρ * v² * S, e.g. Cl 0.5, v 50, S 10 give 7656.25.
            float liftForce = liftCoef * 0.5f * airDensity * this.forwardSpeed * this.forwardSpeed * this.wingArea;
            if (!Float.isNaN(liftForce)) {
                direction.copy(lift).applyQuaternion(q);
                this.body.applyForce(direction.multiply(liftForce));
            }

            Vector3Pool.free(lift);
            QuaternionPool.free(q);
        }

        Vector3Pool.free(force);
        Vector3Pool.free(direction);
    }

    public float getDragChangeFactor() {
        return dragChangeFactor;
    }

    public void setDragChangeFactor(float dragChangeFactor) {
        this.dragChangeFactor = dragChangeFactor;
    }

    public float getThrottleChangeSpeed() {
        return throttleChangeSpeed;
    }

    public void setThrottleChangeSpeed(float throttleChangeSpeed) {
        this.throttleChangeSpeed = throttleChangeSpeed;
    }

    public float getForwardSpeed() {
        return this.forwardSpeed;
    }

    @Override
    protected void onUpdateVisualObject(float delta) {
        // Base visuals update before each engine's own.
        super.onUpdateVisualObject(delta);
        for (VehicleEngine engine : this.engines) {
            engine.updateVisualObject(delta);
        }
    }

    @Override
    protected void step(float delta) {
        // Base step runs first so currentSpeed is fresh for the damping below.
        super.step(delta);
        this.calculateRollAndPitchAngles();
        Vector3 vel = Vector3Pool.get();
        Transform.worldDirectionToLocal(this.body.quaternion, this.body.linearVelocity, vel);
        this.forwardSpeed = Math.max(0, vel.z);
        // Exponential approach, e.g. throttle 0, input 1, speed 0.4, delta 0.5 gives 0.2; a speed
        // of 0 or below snaps to the input.
        this.throttle = this.throttleChangeSpeed > 0 ?
                Mathf.lerp(this.throttle, this.throttleInput, this.throttleChangeSpeed * delta) :
                this.throttleInput;
        for (VehicleEngine engine : this.engines) {
            engine.updateRotation(delta, this.throttle);
        }
        this.autoLevel();

        if (this.wingArea > 0) {
            // Drag rises with speed, floored at 0.01, e.g. 200 * 0.00015 = 0.03.
            this.body.setLinearDamping(Math.max(0.01f, this.currentSpeed * this.dragChangeFactor));

            if (this.currentSpeed > 0) {
                vel.copy(this.forwardAxis).applyQuaternion(this.body.quaternion);
                // Pulls velocity toward the nose at forwardSpeed by a delta fraction each step,
                // bleeding off sideslip.
                this.body.linearVelocity.lerp(vel.multiply(this.forwardSpeed), delta);
                this.calculateStallRotation(delta);
            }
        }
        // Freed before calculateLinearForces, which borrows its own vectors.
        Vector3Pool.free(vel);
        this.calculateLinearForces(delta);
        this.calculateTorque();
    }

    /**
     * Flattens the forward axis to the horizontal plane, crosses up with it for a horizontal side
     * vector, and takes atan of each vector's local y component: the side one for roll, the
     * forward one for pitch.
     */
    private void calculateRollAndPitchAngles() {
        Vector3 v1 = Vector3Pool.get();
        Vector3 v2 = Vector3Pool.get();
        v1.copy(this.forwardAxis).applyQuaternion(this.body.quaternion);
        v1.y = 0;
        v2.crossVectors(this.upAxis, v1);
        Transform.worldDirectionToLocal(this.body.quaternion, v2);
        this.rollAngle = (float) Math.atan(v2.y);
        Transform.worldDirectionToLocal(this.body.quaternion, v1);
        this.pitchAngle = (float) Math.atan(v1.y);
        Vector3Pool.free(v1);
        Vector3Pool.free(v2);
    }

    public float getPitchAngle() {
        return this.pitchAngle;
    }

    public float getRollAngle() {
        return this.rollAngle;
    }

    /**
     * Lift coefficient from angle of attack in degrees: rises linearly below 16, e.g. 0 gives
     * 0.178 and 10 gives 1.067, peaking near 1.6; above it falls, e.g. 20 gives 1.2, reaching 0 at
     * 32 and going negative beyond.
     */
    private static float getLiftCoefficient(float angleOfAttack) {
        return angleOfAttack < 16 ?
                angleOfAttack * 0.0889f + 0.178f :
                angleOfAttack * -0.1f + 3.2f;
    }
}
