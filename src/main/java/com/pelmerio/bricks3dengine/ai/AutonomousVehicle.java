package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * Flies an aerial vehicle toward a target at full throttle: banks toward it and climbs or dives to it, within the
 * maximum roll and pitch, weaving sideways within the lateral wander radius.
 */
public class AutonomousVehicle {
    public final AerialVehicle vehicle;
    private final Vector3 target = new Vector3();
    private float lateralWanderRadius = 0;
    private float maxPitch = (float) Math.PI / 4;
    private float maxRoll = (float) Math.PI / 4;
    private float wanderAngle = 0;

    public AutonomousVehicle(AerialVehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setLateralWanderRadius(float lateralWanderRadius) {
        this.lateralWanderRadius = lateralWanderRadius;
    }

    public void setMaxPitchDegrees(float maxPitchDegrees) {
        maxPitch = Mathf.toRadians(maxPitchDegrees);
    }

    public void setMaxRollDegrees(float maxRollDegrees) {
        maxRoll = Mathf.toRadians(maxRollDegrees);
    }

    public void setTarget(Vector3 target) {
        this.target.copy(target);
    }

    public Vector3 getTarget() {
        return target;
    }

    public void update(float deltaTime) {
        Body body = vehicle.getBody();
        Vector3 toTarget = Vector3Pool.get().subVectors(target, body.position);
        // A horizontal direction perpendicular to the line to the target. The wander offset is
        // applied along it.
        Vector3 lateral = Vector3Pool.get().crossVectors(Vector3.up, toTarget).normalize();

        // Offsets the target sideways
        wanderAngle += Mathf.randomFloat(0.5f, 1.5f) * deltaTime;
        toTarget.multiplyAdd((float) Math.sin(wanderAngle) * lateralWanderRadius, lateral);

        // The vehicle's pitch angle is negative with the nose up, and a positive pitch input lowers the nose
        float pitch = Mathf.clamp((float) Math.atan2(toTarget.y, Math.hypot(toTarget.x, toTarget.z)), -maxPitch, maxPitch);
        // Gain 2. For example, with the nose up 0.2 (angle -0.2) and a target pitch of 0.5, the
        // input is (0.2 - 0.5) * 2 = -0.6, which raises the nose.
        vehicle.setPitchInput((-vehicle.getPitchAngle() - pitch) * 2);

        // Rolling toward +x (a positive roll angle) turns to +x
        Transform.worldDirectionToLocal(body.quaternion, toTarget);
        float roll = Mathf.clamp((float) Math.atan2(toTarget.x, toTarget.z), -maxRoll, maxRoll);
        // Same gain of 2 on the roll error as on the pitch error.
        vehicle.setRollInput((roll - vehicle.getRollAngle()) * 2);

        vehicle.setThrottleInput(1);
        // Both pooled vectors go back to the pool.
        Vector3Pool.free(toTarget).free(lateral);
    }
}
