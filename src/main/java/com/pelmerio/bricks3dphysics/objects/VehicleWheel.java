/*
 * Models one wheel of a vehicle attached to a chassis body. Each step, update() saves the previous
 * steering and spin, advances the spin from the chassis velocity along the ground, moves the wheel
 * and its collision shapes, and casts a ray downward from the wheel center. It then either pushes
 * the chassis with a spring-damper force or adds a contact constraint when no suspension options
 * are set. The ray result in raycastHit is shared by these steps, and chassisBody must be set
 * before update(). updateVisualObject(t) blends the previous and current values with t for
 * rendering.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

public class VehicleWheel {
    /**
     * Holds the suspension spring settings together with the per-step compression state that the
     * outer wheel reads and writes.
     */
    public static class SuspensionOptions {
        /** Suspension rigidity factor */
        public float stiffness = 100;
        /** Energy loss factor */
        public float damping = 1;
        /** The max suspension travel */
        public float maxDistance = 1;
        /**
         * Written only by updateVisualObject, as previousDistance blended toward distance by t.
         */
        public float interpolatedDistance = 0;
        private float previousDistance = 0;
        /**
         * Compression of the suspension: radius minus ray hit distance, capped at maxDistance; 0
         * while airborne.
         */
        private float distance = 0;
    }
    public enum RollingDirection {
        BOTH,
        FORWARD,
        BACKWARD
    }

    private Body chassisBody;

    /** The world position of the wheel center */
    public final Vector3 position = new Vector3();
    /** The local position of the wheel */
    public final Vector3 localPosition = new Vector3();
    /** The local rotation of the wheel */
    public final Quaternion localQuaternion = new Quaternion();

    /**
     * Reset and refilled by castRay on every update; isOnGround, the suspension and the contact
     * constraint all read it.
     */
    public final RaycastHit<Body> raycastHit = new RaycastHit<>();

    /** The axis the wheel spins around */
    protected Vector3 rightAxis = Vector3.left;
    /** The up vector of the chassis */
    protected Vector3 upAxis = Vector3.up;

    /** The steering angle of the wheel relative to the chassis */
    protected float steering;
    /**
     * Steering and rotation are saved at the start of update() so updateVisualObject can blend
     * between the last two steps.
     */
    private float previousSteering;
    private boolean canUpdateSteering = true;
    /** The maximum angle to allow the steering */
    protected float maxSteering =  Mathf.toRadians(30.0f);
    /** The spin angle of the wheel */
    private float rotation;
    private float previousRotation;
    /**
     * Spin change per step; it keeps decaying after the wheel leaves the ground, so the wheel
     * coasts.
     */
    private float deltaRotation;
    protected boolean front = false;
    /** The wheel radius */
    protected float radius;
    /** Engine force applied to the wheel */
    protected float engineForce;
    /** Brake force applied to the wheel */
    protected float brakeForce;
    protected RollingDirection rollingDirection = RollingDirection.BOTH;
    /** Roll impact that the chassis must suffer at the wheel point */
    protected float rollInfluence = 1f / 100;
    /** How much the car slides on the ground */
    protected float skidFactor = 1;
    /** The slip friction factor */
    protected float frictionSlip = 5;
    private SuspensionOptions suspensionOptions;
    private List<ShapeChild> shapes;
    private Object3D visualObject;
    private Object tag;
    private Runnable onUpdateVisualObjectListener;

    public float getEngineForce() {
        return engineForce;
    }

    public void setEngineForce(float engineForce) {
        this.engineForce = engineForce;
    }

    public float getBrakeForce() {
        return brakeForce;
    }

    public void setBrakeForce(float brakeForce) {
        this.brakeForce = brakeForce;
    }

    public float getMaxSteering() {
        return maxSteering;
    }

    public void setMaxSteering(float maxSteering) {
        this.maxSteering = maxSteering;
    }

    public RollingDirection getRollingDirection() {
        return rollingDirection;
    }

    public void setRollingDirection(RollingDirection rollingDirection) {
        this.rollingDirection = rollingDirection;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getSteering() {
        return steering;
    }

    public float getRotation() {
        return rotation;
    }

    public float getSkidFactor() {
        return skidFactor;
    }

    public boolean isOnGround() {
        return raycastHit.hasHit && raycastHit.object != null;
    }

    public SuspensionOptions getSuspensionOptions() {
        return suspensionOptions;
    }

    public void setSuspensionOptions(SuspensionOptions suspensionOptions) {
        this.suspensionOptions = suspensionOptions;
    }

    public float getDeltaRotation() {
        return deltaRotation;
    }

    public boolean isFront() {
        return front;
    }

    public float getRollInfluence() {
        return rollInfluence;
    }

    public void setRollInfluence(float rollInfluence) {
        this.rollInfluence = rollInfluence;
    }

    public void setVisualObject(Object3D visualObject, boolean canUpdateSteering) {
        this.visualObject = visualObject;
        this.canUpdateSteering = canUpdateSteering;
    }

    public Body getChassisBody() {
        return chassisBody;
    }

    public void setChassisBody(Body chassisBody) {
        this.chassisBody = chassisBody;
    }

    public List<ShapeChild> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object3D getVisualObject() {
        return visualObject;
    }

    public void setVisualObject(Object3D visualObject) {
        setVisualObject(visualObject, true);
    }

    public void setOnUpdateVisualObjectListener(Runnable listener) {
        this.onUpdateVisualObjectListener = listener;
    }

    /**
     * Shared by all wheels to walk bone chains, so it is used only inside a synchronized block.
     */
    private static final Stack<Object3D> stack = new Stack<>();

    private void castRay() {
        Vector3 direction = Vector3Pool.get();
        // direction holds the ray end point rather than a direction: the chassis-rotated up axis,
        // pointing down, scaled to radius * 1.09375 from the wheel center, so a radius of 0.4
        // gives a ray 0.4375 long.
        direction.copy(upAxis).applyQuaternion(chassisBody.quaternion)
                .multiply(-(radius + radius * 0.09375f)).add(position);

        raycastHit.reset();
        // layer 27 keeps the chassis itself out of the wheel raycast
        chassisBody.layers.set(27);
        chassisBody.world.raycast(position, direction, raycastHit);
        chassisBody.layers.unset(27);

        Vector3Pool.free(direction);
    }

    private void updateSuspension(float deltaTime) {
        // The old compression is saved before any early return, so interpolation also works on the
        // step the wheel leaves the ground.
        suspensionOptions.previousDistance = suspensionOptions.distance;
        // A hit in the extra length past the radius counts as no contact.
        if (!isOnGround() || raycastHit.distance > radius) {
            suspensionOptions.distance = 0;
            return;
        }

        Vector3 relativePosition = Vector3Pool.get();
        raycastHit.point.sub(chassisBody.position, relativePosition);
        float velocity = chassisBody.getVelocityAlongNormal(relativePosition, raycastHit.normal);

        // With radius 0.5, a hit at 0.3 and maxDistance 1, the compression is 0.2; with stiffness
        // 100 and zero velocity the force is 20.
        suspensionOptions.distance = Math.min(radius - raycastHit.distance, suspensionOptions.maxDistance);
        float force = suspensionOptions.stiffness * suspensionOptions.distance - suspensionOptions.damping * velocity / deltaTime;
        // Only positive forces are applied, so the suspension can push the chassis but never pulls
        // it toward the ground.
        if (force > 0) {
            chassisBody.applyForce(force, raycastHit.normal, relativePosition);
        }
        Vector3Pool.free(relativePosition);
    }

    public void updateTransform() {
        // World wheel center is localPosition carried through the chassis position and rotation.
        localPosition.transform(chassisBody.position, chassisBody.quaternion, position);

        if (shapes != null) {
            Quaternion quaternion = QuaternionPool.get();
            for (ShapeChild shapeChild : shapes) {
                shapeChild.position.copy(localPosition);
                if (suspensionOptions != null) {
                    // Uses the compression from the previous step, because update() calls this
                    // before castRay and updateSuspension.
                    shapeChild.position.multiplyAdd(suspensionOptions.distance, upAxis);
                }
                shapeChild.quaternion.setFromAxisAngle(upAxis, steering);
                // Child rotation is steering about up, then spin about right, then the fixed local
                // rotation.
                shapeChild.quaternion.multiply(quaternion.setFromAxisAngle(rightAxis, rotation)).multiply(localQuaternion);
            }
            QuaternionPool.free(quaternion);
        }
    }

    private void updateRotation(float deltaTime) {
        // Ground contact and normal come from the previous step's ray, because this runs before
        // castRay.
        if (isOnGround()) {
            Vector3 velocity = Vector3Pool.get();
            Vector3 axleWorld = Vector3Pool.get();
            axleWorld.crossVectors(upAxis, rightAxis).applyQuaternion(chassisBody.quaternion);
            chassisBody.getVelocityAtWorldPoint(position, velocity);
            axleWorld.multiplyAdd(-axleWorld.dot(raycastHit.normal), raycastHit.normal); // project the forward axis onto the ground plane
            // Spin equals distance rolled over radius: forward speed 10, deltaTime 0.01 and radius
            // 0.5 give -0.2 radians.
            deltaRotation =  -1 * axleWorld.dot(velocity) * deltaTime / radius;
            Vector3Pool.free(velocity).free(axleWorld);
        }
        rotation += deltaRotation;
        // Applies every step, but on the ground the next step recomputes deltaRotation from
        // velocity anyway.
        deltaRotation *= 0.99f;
    }

    public void updateVisualObject(float t) {
        if (visualObject != null) {
            // t is 0 for the previous step and 1 for the current one; when canUpdateSteering is
            // false the visual gets no steering.
            float steering = canUpdateSteering ? Mathf.lerp(previousSteering, this.steering, t) : 0;
            float rotation = Mathf.lerp(previousRotation, this.rotation, t);

            Quaternion quaternion = QuaternionPool.get();

            visualObject.quaternion.setFromAxisAngle(upAxis, steering);
            visualObject.quaternion.multiply(quaternion.setFromAxisAngle(rightAxis, rotation)).multiply(localQuaternion);

            QuaternionPool.free(quaternion);

            // A bone needs a local rotation, so the world rotation built above is converted
            // through its parents.
            if (visualObject instanceof Bone) {
                Object3D parent = visualObject.getParent();
                if (parent instanceof Bone) {
                    synchronized (stack) {
                        // Pushes the direct parent first, so popping later runs from the top bone
                        // of the chain down to the direct parent.
                        while (parent instanceof Bone) {
                            stack.push(parent);
                            parent = parent.getParent();
                        }
                        // The first ancestor that is not a bone is removed first, before the bones
                        // on the stack.
                        if (parent != null) {
                            Transform.worldQuaternionToLocal(parent.quaternion, visualObject.quaternion);
                        }
                        while (!stack.isEmpty()) {
                            Object3D current = stack.pop();
                            Transform.worldQuaternionToLocal(current.quaternion, visualObject.quaternion);
                        }
                    }
                } else {
                    Transform.worldQuaternionToLocal(parent.quaternion, visualObject.quaternion);
                }
            }
        }

        if (suspensionOptions != null) {
            suspensionOptions.interpolatedDistance = Mathf.lerp(suspensionOptions.previousDistance, suspensionOptions.distance, t);
        }
        if (onUpdateVisualObjectListener != null) {
            onUpdateVisualObjectListener.run();
        }
    }

    /**
     * Used only when no suspension is set, to keep the wheel from sinking into the surface it
     * hits.
     */
    private void createContactConstraint() {
        if (isOnGround()) {
            float penetrationDepth = raycastHit.distance - radius;
            // Negative depth means the surface is inside the wheel: radius 0.5 and a hit at 0.45
            // give -0.05.
            if (penetrationDepth < 0) {
                ContactConstraint contactConstraint = chassisBody.world.narrowphase.createContactConstraint();
                contactConstraint.bodyA = chassisBody;
                contactConstraint.bodyB = raycastHit.object;
                contactConstraint.setRestitution(0.01f);
                // Zero friction, so this constraint only pushes along the normal.
                contactConstraint.setFriction(0);
                contactConstraint.setPenetrationDepth(penetrationDepth);
                raycastHit.normal.negate(contactConstraint.normal);
                // localPointA is the hit point shifted by |depth| along the surface normal, stored
                // relative to the chassis position.
                contactConstraint.normal.multiply(penetrationDepth, contactConstraint.localPointA).add(raycastHit.point).sub(contactConstraint.bodyA.position);
                raycastHit.point.sub(contactConstraint.bodyB.position, contactConstraint.localPointB);

                chassisBody.world.narrowphase.addContactConstraint(contactConstraint);
            }
        }
    }

    /**
     * Step order matters: the spin and transform use last step's ray, then a fresh ray feeds the
     * suspension or the contact.
     */
    public void update(float deltaTime) {
        previousSteering = steering;
        previousRotation = rotation;
        updateRotation(deltaTime);
        updateTransform();
        castRay();
        if (suspensionOptions != null) {
            updateSuspension(deltaTime);
        } else {
            createContactConstraint();
        }
    }

    /**
     * Gets the world quaternion of the wheel
     */
    public Quaternion getWorldQuaternion(Quaternion dst) {
        Quaternion quaternion = QuaternionPool.get();
        dst.setFromAxisAngle(upAxis, steering);
        dst.multiply(quaternion.setFromAxisAngle(rightAxis, rotation)).premultiply(chassisBody.quaternion);
        QuaternionPool.free(quaternion);
        return dst;
    }

    public void setFrictionSlip(float frictionSlip) {
        this.frictionSlip = frictionSlip;
    }

    public float getFrictionSlip() {
        return frictionSlip;
    }

    public Vector3 getRightAxis() {
        return rightAxis;
    }

    public void setRightAxis(Vector3 rightAxis) {
        // The setters store the given vector reference, not a copy.
        this.rightAxis = rightAxis;
    }

    public Vector3 getUpAxis() {
        return upAxis;
    }

    public void setUpAxis(Vector3 upAxis) {
        this.upAxis = upAxis;
    }
}
