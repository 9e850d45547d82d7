/*
 * Runs a physics World in fixed 1/60 s steps and checks the results. Boxes come to rest on a
 * ground plane and on each other, layers filter collisions, and a visual object is smoothed
 * between steps. It also covers raycasts, contact callbacks, a point-to-point constraint and the
 * inertia of a body made of several shapes. The helpers build each body by adding its shape,
 * setting its mass, then placing it.
 */
package com.pelmerio.bricks3dphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.constraints.PointToPointConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WorldTest {

    private static Body plane() {
        Body plane = new Body();
        // rotateX by -π/2 turns local +Z onto +Y, and with that rotation bodies come to rest above
        // y = 0.
        plane.addShape(new PlaneShape(), Vector3.zero, new Quaternion().rotateX((float) -Math.PI / 2f));
        return plane;
    }

    private static Body body(Shape shape, float mass, float x, float y, float z) {
        Body body = new Body();
        body.addShape(shape);
        body.setMass(mass);
        body.position.set(x, y, z);
        return body;
    }

    private static void run(World world, int steps) {
        // Each call passes one 1/60 s step, so 60 calls make one simulated second.
        for (int i = 0; i < steps; i++) world.step(1 / 60f);
    }

    @Test
    public void boxFallsOntoPlaneAndRests() {
        World world = new World();
        world.addBody(plane());
        // A unit box, whose centre rests 0.5 above the plane; the second box rests on it at 1.5.
        Body box = body(new BoxShape(1, 1, 1), 1, 0, 3, 0);
        world.addBody(box);
        // Two moving bodies collide too.
        Body top = body(new BoxShape(1, 1, 1), 1, 0, 5, 0);
        world.addBody(top);
        // A body sharing no layer with the plane does not collide with it.
        Body ghost = body(new BoxShape(1, 1, 1), 1, 5, 3, 0);
        ghost.layers.clear();
        // Clearing first leaves layer 1 as its only layer; with nothing stopping it, it falls past
        // y = -10 in the 4 simulated seconds.
        ghost.layers.set(1);
        world.addBody(ghost);

        run(world, 240);

        assertEquals(0.5f, box.position.y, 0.05f);
        assertEquals(0, box.linearVelocity.length(), 0.1f);
        assertEquals(1.5f, top.position.y, 0.05f);
        assertTrue(ghost.position.y < -10);
    }

    @Test
    public void visualObjectIsInterpolatedBetweenFixedSteps() {
        World world = new World();
        Body ball = body(new SphereShape(0.5f), 1, 0, 10, 0);
        Object3D visual = new Object3D();
        visual.position.copy(ball.position);
        ball.setVisualObject(visual);
        ball.linearVelocity.set(6, 0, 0);
        world.addBody(ball);

        // One fixed step of 1/60 s, half a step left over.
        world.step(1.5f / 60);

        // One fixed step at 6 units per second moves the body 6 / 60 = 0.1 in x; the half step
        // left over puts the visual halfway between 0 and 0.1, at 0.05.
        assertEquals(0.1f, ball.position.x, 1e-3f);
        assertEquals(ball.position.x / 2, visual.position.x, 1e-5f);
    }

    @Test
    public void raycastHitsNearestBody() {
        World world = new World();
        Body far = body(new SphereShape(1), 0, 0, 0, 10);
        Body near = body(new SphereShape(1), 0, 0, 0, 5);
        // Far is added first, so the hit must be picked by distance, not order: the ray from the
        // origin meets the near sphere's surface at z = 5 - 1 = 4.
        world.addBody(far);
        world.addBody(near);
        RaycastHit<Body> hit = new RaycastHit<>();

        world.raycast(new Vector3(0, 0, 0), new Vector3(0, 0, 20), hit);

        assertTrue(hit.hasHit);
        assertSame(near, hit.object);
        assertEquals(4, hit.distance, 1e-3f);
    }

    @Test
    public void contactListenerHearsCollision() {
        World world = new World();
        Body plane = plane();
        Body ball = body(new SphereShape(0.5f), 1, 0, 2, 0);
        world.addBody(plane);
        world.addBody(ball);
        List<ContactDetails> begun = new ArrayList<>();
        float[] impulse = {0};
        world.addEventListener(new EventListeners.OnContactListener() {
            @Override
            public void onBeginContact(ContactDetails contactDetails) {
                // Either body may be reported as A.
                assertTrue(contactDetails.bodyA == plane && contactDetails.bodyB == ball
                        || contactDetails.bodyA == ball && contactDetails.bodyB == plane);
                begun.add(contactDetails);
            }

            @Override
            public void onSolveContact(ContactDetails contactDetails, ContactConstraint contactConstraint, float step) {
                // Keeps the largest value passed as step.
                impulse[0] = Math.max(impulse[0], step);
            }
        });

        run(world, 30);
        // Starting 1.5 above the plane (y 2 minus radius 0.5), the ball must not touch within 30
        // steps but must touch within the next 60.
        assertTrue(begun.isEmpty());
        run(world, 60);

        assertFalse(begun.isEmpty());
        assertTrue(impulse[0] > 0);
    }

    @Test
    public void constraintHoldsBodiesTogether() {
        World world = new World();
        Body anchor = body(new SphereShape(0.1f), 0, 0, 5, 0);
        Body ball = body(new SphereShape(0.25f), 1, 1, 5, 0);
        world.addBody(anchor);
        world.addBody(ball);
        // The anchor's pivot is its centre and the ball's pivot lies 1 to its left, which is the
        // anchor's centre at the start, so the constraint keeps the two centres 1 apart.
        world.addConstraint(new PointToPointConstraint(anchor, Vector3.zero, ball, new Vector3(-1, 0, 0)));

        float lowest = 5;
        for (int i = 0; i < 120; i++) {
            run(world, 1);
            // The distance is checked after every step, not only at the end.
            assertEquals(1, ball.position.distanceTo(anchor.position), 0.05f);
            lowest = Math.min(lowest, ball.position.y);
        }
        // The ball must still swing below 4.5 within those 2 seconds.
        assertTrue(lowest < 4.5f);
    }

    // Two spheres side by side on x: each adds m·(r² − x²) about x, which is nothing here, so an impulse at the top
    // spins the body by 1 / (2 · 2/5 · m · r²).
    @Test
    public void bodyOfSeveralShapesTakesTheirInertiaAboutItsCentre() {
        Body body = new Body();
        body.addShape(new SphereShape(1), new Vector3(-1, 0, 0), new Quaternion());
        body.addShape(new SphereShape(1), new Vector3(1, 0, 0), new Quaternion());
        body.setMass(2);
        body.applyImpulse(new Vector3(0, 0, 1), new Vector3(0, 1, 0));
        // The impulse along +Z at (0,1,0) gives an angular impulse of (0,1,0) × (0,0,1) = (1,0,0);
        // each sphere of mass 1 adds 2/5 · 1 · 1² = 0.4, so the body spins about x at 1 / 0.8 =
        // 1.25.
        assertEquals(1.25f, body.angularVelocity.x, 1e-3f);
    }
}
