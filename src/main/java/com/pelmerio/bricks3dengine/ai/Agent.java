package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An entity with a transform (local to its parent agent) that can turn toward targets, optionally about a single
 * axis within limits. An agent made from an object mirrors its hierarchy and writes its transform back to it.
 */
public class Agent {
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    protected final Vector3 worldPosition = new Vector3();
    protected final Quaternion worldQuaternion = new Quaternion();
    /**
     * By default the agent points along +z at rest.
     */
    protected final Vector3 initialDirection = new Vector3(0, 0, 1);
    protected final Quaternion initialQuaternion = new Quaternion();
    protected final ArrayList<Agent> children = new ArrayList<>(0);
    protected Agent parent;
    protected Object3D syncObject;
    protected String name = "";
    /** Radians per second; 0 turns at once. */
    protected float maxTurnRate = (float) Math.PI;
    private Vector3 rotationAxis;
    /**
     * Radians. angle is the current turn about rotationAxis, measured from the rest rotation.
     */
    private float minAngle, maxAngle, angle;
    private final HashMap<String, Object> tags = new HashMap<>(0);

    public Agent() {
    }

    public Agent(Object3D syncObject) {
        this.syncObject = syncObject;
        name = syncObject.getName();
        position.copy(syncObject.position);
        quaternion.copy(syncObject.quaternion);
        initialQuaternion.copy(quaternion);
        // Copies the children while holding the list's lock, so the list is not changed during the
        // loop by code that takes the same lock.
        synchronized (syncObject.getChildren()) {
            for (Object3D child : syncObject.getChildren()) addChild(new Agent(child));
        }
    }

    public Object3D getSyncObject() {
        return syncObject;
    }

    public void addChild(Agent agent) {
        // The agent is not removed from any previous parent's list.
        agent.parent = this;
        children.add(agent);
    }

    public Agent getChildAt(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    public Agent getChildByName(String name) {
        for (Agent child : children) {
            if (child.name.equals(name)) return child;
        }
        return null;
    }

    public void setTag(String key, Object value) {
        tags.put(key, value);
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public void setMaxTurnRate(float maxTurnRate) {
        this.maxTurnRate = maxTurnRate;
    }

    /**
     * Sets the direction the agent points to at rest (in its own space).
     */
    public void setInitialDirection(Vector3 direction) {
        initialDirection.copy(direction);
    }

    /**
     * Makes the agent turn only about the given axis (of its rest space), between the given angles.
     */
    public void setRotationAxis(Vector3 axis, float minDegrees, float maxDegrees) {
        rotationAxis = axis.clone();
        // The limits are kept in radians, like angle.
        minAngle = Mathf.toRadians(minDegrees);
        maxAngle = Mathf.toRadians(maxDegrees);
    }

    public Vector3 getWorldPosition() {
        return worldPosition;
    }

    public Vector3 getWorldDirection(Vector3 result) {
        return result.copy(initialDirection).applyQuaternion(worldQuaternion);
    }

    /**
     * Turns toward the target (in world space) by at most maxTurnRate * deltaTime.
     * Needs the world transform of the parent to be up to date.
     */
    public void rotateTo(Vector3 target, float deltaTime) {
        Vector3 direction = Vector3Pool.get();
        // Brings the target into the parent's space, the space of position.
        if (parent != null) Transform.worldPointToLocal(parent.worldPosition, parent.worldQuaternion, target, direction);
        else direction.copy(target);
        direction.sub(position);
        float maxStep = maxTurnRate * deltaTime;

        if (rotationAxis != null) {
            Vector3 from = Vector3Pool.get().copy(initialDirection);
            Vector3 cross = Vector3Pool.get();
            // Expresses the direction in the agent's rest space, where the axis and the limits are
            // defined.
            Transform.worldDirectionToLocal(initialQuaternion, direction);
            // Signed angle about the axis, between the projections on its plane
            direction.multiplyAdd(-direction.dot(rotationAxis), rotationAxis);
            from.multiplyAdd(-from.dot(rotationAxis), rotationAxis);
            // atan2(sine, cosine) gives a signed angle in (-PI, PI]. For example, from +z toward
            // +x about +y, the cross product is +y and the dot product is 0, so the angle is PI/2.
            float targetAngle = (float) Math.atan2(cross.crossVectors(from, direction).dot(rotationAxis), from.dot(direction));
            targetAngle = Mathf.clamp(targetAngle, minAngle, maxAngle);
            // The step is limited to maxTurnRate * deltaTime, for example PI * 0.1 = 0.314 rad. A
            // rate of 0 jumps to the target angle.
            angle = maxTurnRate > 0 ? angle + Mathf.clamp(targetAngle - angle, -maxStep, maxStep) : targetAngle;
            // The turn about the axis happens in rest space and is then placed after the rest
            // rotation.
            quaternion.setFromAxisAngle(rotationAxis, angle).premultiply(initialQuaternion);
            Vector3Pool.free(from).free(cross);
        } else if (!direction.isZero()) {
            Vector3 forward = Vector3Pool.get().set(0, 0, 1).applyQuaternion(quaternion);
            float remaining = forward.angleTo(direction);
            Quaternion targetQuaternion = QuaternionPool.get();
            targetQuaternion.lookAt(direction);
            // The slerp fraction is the allowed share of the remaining angle. For example, 0.25
            // rad allowed of 1 rad remaining slerps by 0.25.
            quaternion.slerp(targetQuaternion, maxTurnRate > 0 && remaining > maxStep ? maxStep / remaining : 1);
            Vector3Pool.free(forward);
            QuaternionPool.free(targetQuaternion);
        }
        // Every vector taken from the pool is returned to it.
        Vector3Pool.free(direction);
    }

    /**
     * Computes the world transform of this agent and its children and writes the local transforms to their objects.
     */
    public void updateWorldTransform() {
        if (parent != null) {
            // The parent's world rotation comes first, then the local rotation.
            worldQuaternion.copy(parent.worldQuaternion).multiply(quaternion);
            position.transform(parent.worldPosition, parent.worldQuaternion, worldPosition);
        } else {
            worldPosition.copy(position);
            worldQuaternion.copy(quaternion);
        }
        // The object receives the local transform, because it sits under its parent object like
        // the agent under its parent agent.
        if (syncObject != null) {
            syncObject.position.copy(position);
            syncObject.quaternion.copy(quaternion);
        }
        // Parents are updated before their children, which read the parent's world transform.
        for (Agent child : children) child.updateWorldTransform();
    }
}
