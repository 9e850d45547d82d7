package com.pelmerio.bricks3dengine.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;

public class SteeringAgentTest {

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, 1e-3f);
        assertEquals(y, v.y, 1e-3f);
        assertEquals(z, v.z, 1e-3f);
    }

    @Test
    public void seekingAgentClosesTheDistance() {
        Object3D object = new Object3D();
        SteeringAgent agent = new SteeringAgent(object);
        agent.setMaxSpeed(10);
        Vector3 target = new Vector3(100, 0, 50);
        SteeringBehavior.SeekBehavior seekBehavior = new SteeringBehavior.SeekBehavior();
        seekBehavior.setTarget(target);
        agent.addBehavior(seekBehavior);

        float distance = agent.position.distanceTo(target);
        // A long step: the speed stays at its maximum
        agent.update(5);
        assertEquals(10, agent.velocity.length(), 1e-3f);
        // The start is 111.8 units from the target. At 10 units per second, about 50 are covered
        // after 5 s and at most 40 more in these steps, so the target is never passed and the
        // distance must shrink each step.
        for (int i = 0; i < 40; i++) {
            agent.update(0.1f);
            float newDistance = agent.position.distanceTo(target);
            assertTrue(newDistance < distance);
            distance = newDistance;
        }
        // The object follows the agent, which faces where it goes
        assertVector(agent.position.x, agent.position.y, agent.position.z, object.position);
        Vector3 toTarget = target.clone().sub(agent.position).normalize();
        assertVector(toTarget.x, toTarget.y, toTarget.z, agent.getDirection(new Vector3()));
    }

    @Test
    public void agentTurnsAboutItsAxisWithinLimits() {
        Agent root = new Agent();
        root.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2); // the root faces +x
        Object3D gun = new Object3D();
        gun.setName("Gun");
        // The root faces +x, so the gun's local z offset of 10 lands at world (10, 0, 0).
        gun.position.set(0, 0, 10);
        root.addChild(new Agent(gun));
        Agent gunAgent = root.getChildByName("Gun");
        // The limits are in degrees; the turn rate is in radians per second.
        gunAgent.setRotationAxis(Vector3.up, -90, 90);
        gunAgent.setMaxTurnRate(1);
        root.updateWorldTransform();
        assertVector(10, 0, 0, gunAgent.getWorldPosition());

        // Gun angle a about up points to (cos a, 0, -sin a) in world space: the target is at a = 90 degrees,
        // reached by half a radian in half a second
        Vector3 direction = new Vector3();
        // The target lies straight along -z from the gun, which is a = 90 degrees. At 1 radian per
        // second, half a second turns it by 0.5 radian.
        gunAgent.rotateTo(new Vector3(10, 0, -10), 0.5f);
        root.updateWorldTransform();
        assertVector((float) Math.cos(0.5), 0, -(float) Math.sin(0.5), gunAgent.getWorldDirection(direction));

        // Turning at once, a target at a = -135 degrees stops at the -90 degrees limit
        gunAgent.setMaxTurnRate(0);
        // The target is (-7, 0, 7) from the gun, which is a = -135 degrees.
        gunAgent.rotateTo(new Vector3(3, 0, 7), 0.5f);
        root.updateWorldTransform();
        assertVector(0, 0, 1, gunAgent.getWorldDirection(direction));
        // In the root's frame, the gun's local +z has turned to -x, which is the -90 degree limit.
        assertVector(-1, 0, 0, direction.set(0, 0, 1).applyQuaternion(gun.quaternion));
    }
}
