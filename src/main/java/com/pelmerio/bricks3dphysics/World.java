/*
 * Owns the bodies and constraints and advances them in fixed steps of 1/60 s. step adds real time
 * to an accumulator and runs up to ten internal steps. It then hands the leftover fraction to each
 * body and to the visual-update listeners for interpolation. Each internal step runs broadphase
 * pairing over the dynamic tree, narrowphase contacts, body pre-steps, the solver over contact and
 * user constraints, per-body post-steps with damping, sleep timing and tree updates, and finally
 * the post-step listeners. A body must go through addBody before it is stepped, since addBody
 * stores the tree node id that later updates and removal use.
 */
package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.DynamicTree;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.Raycaster;
import com.pelmerio.bricks3dphysics.core.ShapecastHit;
import com.pelmerio.bricks3dphysics.core.Shapecaster;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.solver.PGSSolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The physics world: holds the bodies and constraints and steps them with a fixed time step.
 */
public class World {

    public final EventListeners eventListeners = new EventListeners();

    public final Broadphase broadphase = new Broadphase();

    public final Narrowphase narrowphase = new Narrowphase(this);

    /**
     * The material used for every pair of bodies.
     */
    public final ContactMaterial globalContactMaterial = new ContactMaterial();

    private final PGSSolver solver = new PGSSolver(this);
    private final Raycaster raycaster = new Raycaster();
    private final Shapecaster shapecaster = new Shapecaster();

    private final ArrayList<Body> bodies = new ArrayList<>();
    private final ArrayList<Constraint> constraints = new ArrayList<>();

    /**
     * getGravity returns this same instance, so changing the returned vector changes the world's
     * gravity.
     */
    private final Vector3 gravity = new Vector3(0, -9.81f, 0);

    private static final float FIXED_TIME_STEP = 1 / 60f;
    /**
     * With 1/60 s steps, one call to step can simulate at most 1/6 s.
     */
    private static final int MAX_SUB_STEPS = 10;
    private static final float SLEEP_TIME_LIMIT = 1;

    private float accumulator = 0;
    private float sleepSpeedLimit = 0.1f;

    public void addBody(Body body) {
        // A duplicate is ignored. The box is computed before insertion so the tree starts from the
        // body's present bounds.
        if (bodies.contains(body)) return;
        body.setWorld(this);
        bodies.add(body);
        body.computeAABB();
        body.nodeId = broadphase.tree.addObject(body.aabb, body);
    }

    public void removeBody(Body body) {
        // Bodies not in the world are ignored; -1 marks the body as having no tree node.
        if (!bodies.remove(body)) return;
        broadphase.tree.removeObject(body.nodeId);
        body.nodeId = -1;
        narrowphase.notifyBodyRemoved(body);
    }

    public ArrayList<Body> getBodies() {
        return bodies;
    }

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
        constraint.onAddToWorld(this);
    }

    public void removeConstraint(Constraint constraint) {
        if (constraints.remove(constraint)) constraint.onRemoveFromWorld(this);
    }

    public Vector3 getGravity() {
        return gravity;
    }

    public float getGravityLength() {
        return gravity.length();
    }

    public void setGravity(float x, float y, float z) {
        gravity.set(x, y, z);
    }

    /**
     * Speed (linear and angular together) under which a body may fall asleep.
     */
    public void setSleepSpeedLimit(float sleepSpeedLimit) {
        this.sleepSpeedLimit = sleepSpeedLimit;
    }

    public boolean isBodyShouldSleep(Body body) {
        // Squares avoid a square root: with limit 0.1, linear speed 0.06 and angular speed 0.05
        // give 0.0036 + 0.0025 = 0.0061, which is under 0.01, so the body counts as slow.
        return body.linearVelocity.lengthSq() + body.angularVelocity.lengthSq() < sleepSpeedLimit * sleepSpeedLimit;
    }

    public ContactMaterial getContactMaterial(Body bodyA, Body bodyB) {
        // Both bodies are ignored: every pair gets the global material.
        return globalContactMaterial;
    }

    public void raycast(Vector3 from, Vector3 to, RaycastHit<Body> raycastHit) {
        raycaster.intersectWorld(this, from, to, raycastHit);
    }

    public void shapecast(Shape shape, Vector3 from, Vector3 to, Quaternion quaternion, ShapecastHit shapecastHit) {
        shapecaster.intersectWorld(this, shape, from, to, quaternion, shapecastHit);
    }

    public void addEventListener(EventListeners.OnContactListener listener) {
        eventListeners.add(EventListeners.OnContactListener.class, listener);
    }

    public void addEventListener(EventListeners.OnPostStepListener listener) {
        eventListeners.add(EventListeners.OnPostStepListener.class, listener);
    }

    public void addEventListener(EventListeners.OnUpdateVisualObjectListener listener) {
        eventListeners.add(EventListeners.OnUpdateVisualObjectListener.class, listener);
    }

    public void removeEventListener(EventListeners.OnContactListener listener) {
        eventListeners.remove(EventListeners.OnContactListener.class, listener);
    }

    public void removeEventListener(EventListeners.OnPostStepListener listener) {
        eventListeners.remove(EventListeners.OnPostStepListener.class, listener);
    }

    public void removeEventListener(EventListeners.OnUpdateVisualObjectListener listener) {
        eventListeners.remove(EventListeners.OnUpdateVisualObjectListener.class, listener);
    }

    /**
     * Advances the simulation by the elapsed time in fixed steps, then interpolates the visual objects
     * between the last two steps.
     */
    public void step(float deltaTime) {
        accumulator += deltaTime;
        int subSteps = 0;
        // Example: a call with 0.21 s runs ten steps using about 0.167 s; the modulo below cuts
        // the remaining 0.043 s to 0.01 s, giving alpha 0.6.
        while (accumulator >= FIXED_TIME_STEP && subSteps < MAX_SUB_STEPS) {
            internalStep(FIXED_TIME_STEP);
            accumulator -= FIXED_TIME_STEP;
            subSteps++;
        }
        // Drop the time that the sub steps could not catch up.
        accumulator %= FIXED_TIME_STEP;

        float alpha = accumulator / FIXED_TIME_STEP;
        for (int i = bodies.size() - 1; i >= 0; i--) {
            bodies.get(i).updateVisualObject(alpha);
        }
        // These listeners run once per call to step, even when no fixed step ran, while post-step
        // listeners run once per fixed step.
        ArrayList<EventListeners.OnUpdateVisualObjectListener> listeners = eventListeners.get(EventListeners.OnUpdateVisualObjectListener.class);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onUpdateVisualObject(alpha);
            }
        }
    }

    private void internalStep(float dt) {
        broadphase.collectPairs(bodies);

        // Contacts first: the bodies' pre-step (vehicle wheels) adds its own contacts to the narrowphase.
        narrowphase.run();

        for (int i = bodies.size() - 1; i >= 0; i--) {
            bodies.get(i).onPreStep(dt, gravity);
        }

        for (int i = bodies.size() - 1; i >= 0; i--) {
            // Refreshed after every pre-step and before the solver runs.
            bodies.get(i).solveProperties.update();
        }
        // Contact constraints from this step's narrowphase go in first, then the user constraints;
        // the solver then runs preSolve, solve and postSolve in that order.
        solver.addAllConstraints(narrowphase.getContactConstraints());
        solver.addAllConstraints(constraints);
        solver.preSolve(dt);
        solver.solve();
        solver.postSolve();

        for (int i = bodies.size() - 1; i >= 0; i--) {
            Body body = bodies.get(i);
            // Damping per second becomes a factor for dt: damping 0.1 with dt 1/60 gives
            // 0.9^(1/60), about 0.99825, and sixty such steps multiply back to 0.9; damping 0
            // gives 1.
            body.onPostStep(dt,
                    (float) Math.pow(1 - body.getLinearDamping(), dt),
                    (float) Math.pow(1 - body.getAngularDamping(), dt));

            // Only awake dynamic bodies that allow sleep are timed. A fast step resets the timer;
            // otherwise dt is added, and after a full second of slow steps (sixty at 1/60 s) the
            // body sleeps with both velocities zeroed.
            if (body.getType() == Body.Type.DYNAMIC && body.isAllowSleep() && !body.isSleeping()) {
                if (!isBodyShouldSleep(body)) {
                    body.sleepTime = 0;
                } else if ((body.sleepTime += dt) >= SLEEP_TIME_LIMIT) {
                    body.setSleeping(true);
                    body.linearVelocity.setZero();
                    body.angularVelocity.setZero();
                }
            }

            // Only flagged bodies refresh their box, and the tree entry is updated in place
            // through the node id stored by addBody.
            if (body.isAABBNeedsUpdate()) {
                body.computeAABB();
                broadphase.tree.updateObject(body.nodeId, body.aabb);
            }
        }

        ArrayList<EventListeners.OnPostStepListener> listeners = eventListeners.get(EventListeners.OnPostStepListener.class);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onPostStep(dt);
            }
        }
    }

    /**
     * Finds the pairs of bodies whose boxes overlap in a dynamic AABB tree.
     */
    public static class Broadphase {

        public final DynamicTree tree = new DynamicTree();

        /**
         * pairsA and pairsB are parallel lists: the k-th pair is pairsA[k] with pairsB[k].
         */
        private final ArrayList<Body> pairsA = new ArrayList<>();
        private final ArrayList<Body> pairsB = new ArrayList<>();
        private final ArrayList<Body> candidates = new ArrayList<>();

        public List<Body> getPairsA() {
            return pairsA;
        }

        public List<Body> getPairsB() {
            return pairsB;
        }

        public void query(Box3 aabb, List<Body> result) {
            tree.query(aabb, result);
        }

        /**
         * Pairs each awake, moving body with the bodies it may touch. Two awake moving bodies are paired
         * once (from the one with the greater id); a pair needs a dynamic body and a shared layer.
         */
        private void collectPairs(List<Body> bodies) {
            pairsA.clear();
            pairsB.clear();

            for (int i = 0, count = bodies.size(); i < count; i++) {
                Body bodyA = bodies.get(i);
                if (!isActive(bodyA)) continue;

                candidates.clear();
                // Queries with the tree's fat box for the body's node, so the candidates are
                // bodies whose tree boxes overlap it, not only bodies actually touching it.
                tree.query(tree.getFatAABB(bodyA.nodeId), candidates);

                for (int j = 0; j < candidates.size(); j++) {
                    Body bodyB = candidates.get(j);
                    // An active candidate with a lower id is skipped, so for two awake bodies with
                    // ids 3 and 5 the pair is stored once, when body 3 is bodyA. An inactive
                    // candidate never becomes bodyA, so its pair is stored only from the active
                    // side.
                    if (bodyB == bodyA || (isActive(bodyB) && bodyB.id < bodyA.id)) continue;
                    // Two non-dynamic bodies, such as an active non-dynamic body over a static
                    // one, are not paired.
                    if (bodyA.getType() != Body.Type.DYNAMIC && bodyB.getType() != Body.Type.DYNAMIC) continue;
                    if (!bodyA.layers.isSet(bodyB.layers)) continue;

                    pairsA.add(bodyA);
                    pairsB.add(bodyB);
                }
            }
        }

        private static boolean isActive(Body body) {
            // Static and sleeping bodies start no search, yet an awake body's query can still find
            // them as candidates.
            return body.getType() != Body.Type.STATIC && !body.isSleeping();
        }
    }
}
