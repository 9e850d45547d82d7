/*
 * Drives a walking body from move, turn and jump inputs that are applied before each physics step.
 * onPreStep rebuilds the yaw about upAxis and adds velocity along the rotated forwardAxis. It then
 * either launches a requested jump or shapes the vertical velocity with gravity, an extra fall
 * rate and caps. Ground is judged from current contacts whose normals lie within maxSlope of
 * upAxis, with a short downward raycast as a second check for jumps. onPostStep replaces the
 * linear damping passed in.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * The purpose of this class is to make a body suitable for walking within a world.
 * It provides several methods to handle the motion of the body as well as detecting if the body is on the ground.
 */
public class CharacterBody extends Body {
    private float jumpSpeed = 10f;
    private float moveSpeed = 100f;
    private float turnSpeed = 2.5f;
    private float fallSpeed = 55f;
    /**
     * Steepest contact slope that counts as ground, in radians; 45° gives a cosine threshold of
     * about 0.707.
     */
    private float maxSlope = Mathf.toRadians(45);
    /**
     * Set by jump and consumed by the next onPreStep whether or not the jump happens.
     */
    private boolean requestJump = false;
    private float moveInput = 0f;
    private float turnInput = 0f;

    /**
     * The setters store the given vector itself, so changing that vector later changes this body's
     * axes.
     */
    private Vector3 upAxis = Vector3.up;
    private Vector3 forwardAxis = Vector3.forward;

    public CharacterBody() {
        super();

        // Each character gets its own material with zero friction.
        this.contactMaterial = new ContactMaterial();
        this.contactMaterial.setFriction(0);
        this.fixedRotation = true;
    }

    @Override
    public void onPreStep(float timeStep, Vector3 gravity) {
        // Rotation

        final var turn = turnSpeed * turnInput;
        // Keeps only the yaw about upAxis and adds turnSpeed*turnInput*timeStep, e.g. input 1 at
        // 1/60 s turns 2.5/60 ≈ 0.042 rad; any other rotation is discarded when the quaternion is
        // rebuilt.
        final var angle = quaternion.getAngle(upAxis) + turn * timeStep;
        quaternion.setFromAxisAngle(upAxis, angle);

        // Movement

        final var distance = moveSpeed * moveInput;
        var movement = Vector3Pool.get();
        // Velocity is added every step rather than set, e.g. moveSpeed 100, input 1 and 1/60 s add
        // about 1.67 along the facing.
        forwardAxis.multiply(distance * timeStep, movement);
        movement.applyQuaternion(quaternion);
        linearVelocity.add(movement);
        Vector3Pool.free(movement);

        // Jump

        final var onGround = isOnGround();
        var jumping = false;

        if (requestJump) {
            // Contacts are checked first; the raycast runs only for a requested jump with no
            // ground contact.
            jumping = onGround || intersectGround();
            requestJump = false;
        }

        if (jumping) {
            linearVelocity.y = jumpSpeed;
        } else {
            float verticalVelocity = linearVelocity.y;
            // One step of gravity's speed, e.g. 9.8/60 ≈ 0.163; a vertical speed smaller than this
            // loses just that amount.
            final var agoVelocity = Math.abs(gravity.y * timeStep);
            final var threshold = Math.abs(verticalVelocity) < agoVelocity;

            if (threshold) {
                verticalVelocity -= agoVelocity;
            } else if (!onGround) {
                verticalVelocity -= Math.abs(fallSpeed) * timeStep;
            }

            // Upward speed is capped at jumpSpeed and downward speed at fallSpeed, e.g. -60
            // becomes -55.
            if (verticalVelocity > 0 && verticalVelocity > jumpSpeed) {
                verticalVelocity = jumpSpeed;
            }

            // Limit the falling speed.
            if (verticalVelocity < 0 && Math.abs(verticalVelocity) > Math.abs(fallSpeed)) {
                verticalVelocity = -Math.abs(fallSpeed);
            }

            linearVelocity.y = verticalVelocity;
        }
    }

    @Override
    public void onPostStep(float timeStep, float linearDamping, float angularDamping) {
        // Replaces the given linear damping with 0.000999987 raised to timeStep, about 0.891 for
        // 1/60 s; angular damping passes through.
        super.onPostStep(timeStep, (float) Math.pow(0.0009999871253967285, timeStep), angularDamping);
    }

    public void jump() {
        requestJump = true;
    }

    private boolean intersectGround() {
        // Get the bounding radius of the body.
        final var boundingRadius = computeBoundingRadius();

        final var groundIntersection = new RaycastHit();
        // Layer 27 is set on this body only for the duration of the raycast.
        layers.set(27);
        // The ray runs from the centre down along upAxis for 1.2 radii, ending 1.2 below for
        // radius 1.
        final var end = (position.clone()).multiplyAdd(-boundingRadius - 0.2f * boundingRadius, upAxis);
        world.raycast(position, end, groundIntersection);
        layers.unset(27);

        if (groundIntersection.hasHit) {
            // Reuses end as the point one radius below the centre; the hit counts only within 2.5%
            // of the radius of it, 0.025 for radius 1.
            end.copy(position).multiplyAdd(-boundingRadius, upAxis);
            if (groundIntersection.point.distanceTo(end) < boundingRadius * 0.025f) {
                return true;
            }
        }

        return false;
    }

    public boolean isOnGround() {
        try {
            final float maxSlopeCos = (float) Math.cos(maxSlope);
            final var contactConstraints = world.narrowphase.getContactConstraints();
            for (int i = contactConstraints.size() - 1; i >= 0; i--) {
                final var contactConstraint = contactConstraints.get(i);
                // We only care about contacts with this body.
                if (contactConstraint.bodyA == this || contactConstraint.bodyB == this) {
                    float dot = contactConstraint.normal.dot(upAxis);
                    if (contactConstraint.bodyA == this) {
                        // The sign flips when this body is bodyA, so both contact orderings
                        // compare the same way against maxSlopeCos.
                        dot *= -1;
                    }
                    // One qualifying contact is enough; contacts steeper than maxSlope are
                    // ignored.
                    if (dot > maxSlopeCos) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null world or contact is treated as not grounded.
            return false;
        }
        return false;
    }

    public float getMaxSlope() {
        return this.maxSlope;
    }

    public void setMaxSlope(float slope) {
        this.maxSlope = slope;
    }

    public float getMoveSpeed() {
        return this.moveSpeed;
    }

    public void setMoveSpeed(float moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    public float getJumpSpeed() {
        return this.jumpSpeed;
    }

    public void setJumpSpeed(float jumpSpeed) {
        this.jumpSpeed = jumpSpeed;
    }

    public float getTurnSpeed() {
        return this.turnSpeed;
    }

    public void setTurnSpeed(float turnSpeed) {
        this.turnSpeed = turnSpeed;
    }

    public float getMoveInput() {
        return this.moveInput;
    }

    public void setMoveInput(float moveInput) {
        // Inputs are clamped to -1..1, so moveSpeed and turnSpeed act as maxima.
        this.moveInput = Mathf.clamp(moveInput, -1f, 1f);
    }

    public float getTurnInput() {
        return this.turnInput;
    }

    public void setTurnInput(float turnInput) {
        this.turnInput = Mathf.clamp(turnInput, -1f, 1f);
    }

    public float getFallSpeed() {
        return this.fallSpeed;
    }

    public void setFallSpeed(float fallSpeed) {
        this.fallSpeed = fallSpeed;
    }

    public void stop() {
        // Pending inputs remain and apply again on the next step.
        linearVelocity.setZero();
        angularVelocity.setZero();
    }

    /**
     * The body's up axis.
     *
     * @return {Vector3}
     */
    public Vector3 getUpAxis() {
        return this.upAxis;
    }

    /**
     * Sets the body's up axis.
     *
     * @param axis {Vector3}
     */
    public void setUpAxis(Vector3 axis) {
        this.upAxis = axis;
    }

    /**
     * The axis which the body considers to be forward.
     *
     * @return {Vector3}
     */
    public Vector3 getForwardAxis() {
        return this.forwardAxis;
    }

    /**
     * Sets the body's forward axis.
     *
     * @param axis {Vector3}
     */
    public void setForwardAxis(Vector3 axis) {
        this.forwardAxis = axis;
    }
}
