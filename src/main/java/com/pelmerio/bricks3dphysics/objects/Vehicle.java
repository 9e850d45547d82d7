/*
 * Drives a raycast-wheel vehicle on top of a physics Body. The anonymous Body subclass calls step
 * before each pre-step, clamps speed after each post-step and forwards visual updates to the
 * wheels. step refreshes the front-wheel flags only after wheels were added or removed, records
 * the signed forward speed and updates each wheel. calculateSlipForces turns one wheel's ground
 * contact into drive, brake and side forces applied at the contact point. Temporary vectors and
 * quaternions come from shared pools, and each one taken is returned before its method ends.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;

public class Vehicle {
    protected World world;
    protected final ArrayList<VehicleWheel> wheels = new ArrayList<>();
    protected final ArrayList<VehicleEngine> engines = new ArrayList<>();
    /**
     * Local-space axes. They are rotated by body.quaternion wherever a world direction is needed,
     * so they must be unit length for plane distances and speed signs to be true.
     */
    protected Vector3 rightAxis = Vector3.right;
    protected Vector3 upAxis = Vector3.up;
    protected Vector3 forwardAxis = Vector3.forward;
    /**
     * Set by addWheel and removeWheel, so the next step recomputes front flags once instead of on
     * every change.
     */
    private boolean wheelsChanged = false;
    protected boolean sliding = false;
    private float centerOfMassOffsetY;
    /**
     * Scales gravity for this body only. A value of 1 skips both the scaling and the pooled
     * vector.
     */
    private byte gravityMultiplier = 1;
    /**
     * Zero or negative disables clamping in clampVelocity.
     */
    protected float maxSpeed;
    protected float currentSpeed;

    protected final Body body = new Body() {
        @Override
        public void onPreStep(float time, Vector3 gravity) {
            // Vehicle logic, including the wheel updates, runs before the base pre-step receives
            // gravity.
            step(time);
            if (gravityMultiplier != 1) {
                Vector3 newGravity = Vector3Pool.get();
                // The scaled gravity goes into a pooled vector, so the gravity vector passed in is
                // not modified; a multiplier of 2 doubles it.
                gravity.multiply(gravityMultiplier, newGravity);
                super.onPreStep(time, newGravity);
                Vector3Pool.free(newGravity);

            } else {
                super.onPreStep(time, gravity);
            }
        }

        @Override
        public void onPostStep(float time, float interpolation, float elapsedTime) {
            super.onPostStep(time, interpolation, elapsedTime);
            // Clamping after the base post-step caps whatever velocity that step produced.
            clampVelocity();
        }

        @Override
        public void updateVisualObject(float interpolation) {
            super.updateVisualObject(interpolation);
            onUpdateVisualObject(interpolation);
        }
    };

    private void clampVelocity() {
        // Squared lengths avoid a square root. setLength keeps the direction, so with a max of 20
        // and a speed of 25 the vector is rescaled to length 20.
        if (maxSpeed > 0 && body.linearVelocity.lengthSq() > (maxSpeed * maxSpeed)) {
            body.linearVelocity.setLength(maxSpeed);
        }
    }

    public void addToWorld(World world) {
        this.world = world;
        world.addBody(body);
    }

    public void setMaxSpeed(float value) {
        maxSpeed = value;
    }

    public float getCurrentSpeed() {
        return currentSpeed;
    }

    public float getCurrentSpeedKmh() {
        // Treats currentSpeed as metres per second: 10 gives 36 km/h here, 22.37 mph and 19.44
        // knots below.
        return currentSpeed * 3.6f;
    }

    public float getCurrentSpeedMph() {
        return currentSpeed * 2.237f;
    }

    public float getCurrentSpeedKts() {
        return currentSpeed * 1.94384f;
    }

    public World getWorld() {
        return world;
    }

    public Body getBody() {
        return body;
    }

    public void addWheel(VehicleWheel wheel) {
        wheels.add(wheel);
        wheelsChanged = true;
    }

    public void removeWheel(VehicleWheel wheel) {
        wheels.remove(wheel);
        wheelsChanged = true;
    }

    public ArrayList<VehicleWheel> getWheels() {
        return wheels;
    }

    public ArrayList<VehicleEngine> getEngines() {
        return engines;
    }

    /**
     * Marks as front wheels those lying within one wheel radius of the foremost wheel
     * along the forward axis.
     */
    public void setupWheels() {
        Plane axisPlane = new Plane();
        // A plane through the body position whose normal is the world forward direction, so
        // distanceToPoint gives each wheel's signed offset along the forward axis.
        axisPlane.normal.copy(forwardAxis).applyQuaternion(body.quaternion);
        axisPlane.constant = -body.position.dot(axisPlane.normal);

        float maxDistance = -Float.MAX_VALUE;
        float maxRadius = -Float.MAX_VALUE;

        for (VehicleWheel wheel : wheels) {
            // Refreshes the wheel's world position before it is measured.
            wheel.updateTransform();
            maxDistance = Math.max(maxDistance, axisPlane.distanceToPoint(wheel.position));
            maxRadius = Math.max(maxRadius, wheel.radius);
        }

        for (VehicleWheel wheel : wheels) {
            // A wheel is front if it lies within the largest radius of the foremost wheel. Wheels
            // at 1.5 and -1.2 with radius 0.4 give a threshold of 1.1, so only the first is front.
            // The test is strict, so a lone wheel is front only if its radius is positive.
            wheel.front = axisPlane.distanceToPoint(wheel.position) > maxDistance - maxRadius;
        }
    }

    public void addEngine(VehicleEngine engine) {
        // The engine keeps a back-reference to this vehicle, which removeEngine clears.
        engine.setVehicle(this);
        engines.add(engine);
    }

    public void removeEngine(VehicleEngine engine) {
        engine.setVehicle(null);
        engines.remove(engine);
    }

    protected void step(float time) {
        if (wheelsChanged) {
            setupWheels();
            wheelsChanged = false;
        }

        Vector3 forward = Vector3Pool.get();
        // The full velocity magnitude is taken, sideways motion included; the dot product below
        // only decides the sign.
        currentSpeed = body.linearVelocity.length();

        // Negates the speed when the body is moving backward.
        forward.copy(forwardAxis).applyQuaternion(body.quaternion);
        if (forward.dot(body.linearVelocity) < 0) {
            currentSpeed *= -1;
        }

        for (VehicleWheel wheel : wheels) {
            wheel.update(time);
        }

        Vector3Pool.free(forward);
    }

    protected Vector3 getCenterOfMassPosition(Vector3 result) {
        // A zero offset returns the body position. Otherwise the offset along upAxis is rotated by
        // the body orientation and added to the position, so -0.5 puts the centre half a unit down
        // the vehicle's up axis.
        if (centerOfMassOffsetY == 0) {
            return result.copy(body.position);
        } else {
            upAxis.multiply(centerOfMassOffsetY, result);
            return result.transform(body.position, body.quaternion);
        }
    }

    protected void onUpdateVisualObject(float interpolation) {
        for (VehicleWheel wheel : wheels) {
            wheel.updateVisualObject(interpolation);
        }
    }

    public float getCenterOfMassOffsetY() {
        return centerOfMassOffsetY;
    }

    public void setCenterOfMassOffsetY(float centerOfMassOffsetY) {
        this.centerOfMassOffsetY = centerOfMassOffsetY;
    }

    public Vector3 getRightAxis() {
        return rightAxis;
    }

    public void setRightAxis(Vector3 value) {
        rightAxis = value;
    }

    public Vector3 getUpAxis() {
        return upAxis;
    }

    public void setUpAxis(Vector3 value) {
        upAxis = value;
    }

    public Vector3 getForwardAxis() {
        return forwardAxis;
    }

    public void setForwardAxis(Vector3 value) {
        forwardAxis = value;
    }

    public boolean isSliding() {
        return sliding;
    }

    public byte getGravityMultiplier() {
        return gravityMultiplier;
    }

    public void setGravityMultiplier(int index) {
        // The int is narrowed to a byte, so values outside -128..127 wrap; for example 200 becomes
        // -56.
        gravityMultiplier = (byte) index;
    }

    protected void calculateSlipForces(VehicleWheel wheel, Vector3 centerOfMass, float driveForce, float elapsedTime) {
        // Sliding can be calculated by measuring the angle between the wheel forward vector
        // and its velocity at the point where the wheel touches the ground.

        Vector3 right = Vector3Pool.get();
        Vector3 forward = Vector3Pool.get();
        Vector3 velocity = Vector3Pool.get();
        Quaternion quaternion = QuaternionPool.get();

        // The wheel's world right axis is projected onto the ground plane by removing its
        // component along the hit normal. Forward is then normal × right, so both lie in the
        // contact surface and are perpendicular.
        right.copy(wheel.rightAxis).applyQuaternion(wheel.getWorldQuaternion(quaternion));
        right.multiplyAdd(-right.dot(wheel.raycastHit.normal), wheel.raycastHit.normal).normalize();
        wheel.raycastHit.normal.cross(right, forward).normalize();
        // Uses the chassis velocity at the contact point rather than at the centre.
        body.getVelocityAtWorldPoint(wheel.raycastHit.point, velocity);

        // Now we know the slip direction and the slip velocity. Calculate what friction force is necessary
        // to stop the slip.

        float denominator = 1 / (body.getInvMass() + wheel.raycastHit.object.getInvMass());
        // Converts a velocity along an axis into the force that cancels 20% of it over
        // elapsedTime. Mass 1000 and elapsedTime 0.02 give 10000.
        float slipVelocity = denominator * 0.2f / elapsedTime;

        wheel.skidFactor = 1;

        // Resists rolling against the wheel's allowed rolling direction.
        if (wheel.rollingDirection != VehicleWheel.RollingDirection.BOTH) {
            // A delta rotation of zero counts as backward.
            boolean backward = wheel.getDeltaRotation() <= 0;

            if ((backward && wheel.rollingDirection == VehicleWheel.RollingDirection.BACKWARD) || (!backward && wheel.rollingDirection == VehicleWheel.RollingDirection.FORWARD)) {
                driveForce += -forward.dot(velocity) * slipVelocity;
            }
        }

        // Braking.
        if (wheel.brakeForce > 0) {
            // The brake opposes forward velocity but never exceeds brakeForce in either direction.
            driveForce += Mathf.clamp(-forward.dot(velocity) * slipVelocity, -wheel.brakeForce, wheel.brakeForce);
        }

        // Slipping.
        float slipForce = 0;
        if (wheel.frictionSlip > 0) {
            // Friction limit: frictionSlip times the gravity magnitude times the effective mass,
            // made positive.
            float maxImpulse = Math.abs(wheel.frictionSlip * body.world.getGravityLength() * denominator);
            slipForce = -right.dot(velocity) * slipVelocity;

            // Half the drive force is combined with the side force. Drive 8 and side 3 give
            // hypot(4, 3) = 5, and with a limit of 4 skidFactor becomes 0.8.
            float slip = (float) Math.hypot(0.5f * driveForce, slipForce);
            if (slip > maxImpulse) {
                sliding = true;
                wheel.skidFactor *= maxImpulse / slip;
            }
        }

        // Both forces shrink by the same factor, so the direction of their sum is kept.
        if (slipForce != 0 && wheel.skidFactor < 1) {
            driveForce *= wheel.skidFactor;
            slipForce *= wheel.skidFactor;
        }

        // velocity is reused as the lever arm from the centre of mass to the contact point.
        velocity = wheel.raycastHit.point.sub(centerOfMass, velocity);

        if (driveForce != 0) {
            body.applyForce(forward.multiply(driveForce), velocity);
        }

        if (slipForce != 0) {
            // In body space the arm's y component is scaled by rollInfluence and then rotated
            // back. This scales the side force's lever height and so its roll torque; a value of 0
            // applies the force at the centre-of-mass height.
            Transform.worldDirectionToLocal(body.quaternion, velocity, velocity);
            velocity.y *= wheel.rollInfluence;
            velocity.applyQuaternion(body.quaternion);
            body.applyForce(right.multiply(slipForce), velocity);
        }

        Vector3Pool.free(right).free(forward).free(velocity);
        QuaternionPool.free(quaternion);
    }
}
