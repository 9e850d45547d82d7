/*
 * Moves an agent by the weighted forces of its enabled steering behaviors. Each update sums those
 * forces, adds them to a velocity capped at maxSpeed and moves the position by that velocity. The
 * agent then turns toward where it is heading and refreshes the world transforms of itself and its
 * children.
 */
package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

/**
 * An agent moved by the weighted sum of its steering behaviors' forces, facing where it goes.
 */
public class SteeringAgent extends Agent {
    public final Vector3 velocity = new Vector3();
    public float maxSpeed = 1;
    private final ArrayList<SteeringBehavior> behaviors = new ArrayList<>(2);
    private final Vector3 steeringForce = new Vector3();
    private final Vector3 force = new Vector3();
    private final Vector3 lookTarget = new Vector3();

    public SteeringAgent(Object3D syncObject) {
        super(syncObject);
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void addBehavior(SteeringBehavior behavior) {
        // The behavior keeps a reference back to this agent, presumably so it can read the agent's
        // state when it computes its force.
        behavior.agent = this;
        behaviors.add(behavior);
    }

    public Vector3 getDirection(Vector3 result) {
        return result.copy(initialDirection).applyQuaternion(quaternion);
    }

    public void update(float deltaTime) {
        steeringForce.setZero();
        for (SteeringBehavior behavior : behaviors) {
            if (!behavior.enabled) continue;
            // The scratch force is zeroed before each behavior, so one behavior's output cannot
            // carry into the next sum.
            behavior.calculateForce(deltaTime, force.setZero());
            steeringForce.multiplyAdd(behavior.weight, force);
        }
        velocity.multiplyAdd(deltaTime, steeringForce);
        // Compares squared lengths, so no square root is needed; with maxSpeed 2 and velocity (3,
        // 0, 0), 9 > 4 rescales it to (2, 0, 0).
        if (velocity.lengthSq() > maxSpeed * maxSpeed) velocity.setLength(maxSpeed);
        position.multiplyAdd(deltaTime, velocity);
        // The look target is one velocity step ahead of the position; the turn is skipped at rest,
        // where there is no direction to face.
        if (!velocity.isZero()) rotateTo(lookTarget.addVectors(position, velocity), deltaTime);
        updateWorldTransform();
    }
}
