package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Layers;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.ShapecastHit;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.solver.SolveProperties;

import java.util.ArrayList;

/**
 * A Body class can be simulated in a World and is not rendered. To display
 * it, attach a visual object using setVisualObject.
 */
public class Body {
    private static int instanceCount = 0;

    /**
     * Scratch objects shared by every Body. Each use is wrapped in a synchronized block: shapeAABB
     * locks itself, the two matrices lock on lock, and shapecastHit locks itself.
     */
    private static final Box3 shapeAABB = new Box3();
    private static final float[] tmpMatrix1 = Matrix3.getInstance();
    private static final float[] tmpMatrix2 = Matrix3.getInstance();

    private static final ShapecastHit shapecastHit = new ShapecastHit();

    /**
     * Guards tmpMatrix1 and tmpMatrix2 in updateWorldInertia and updateMassProperties.
     */
    private static final Object lock = new Object();

    /**
     * The unique identification number of the body.
     */
    public final int id;

    /**
     * The location of body on the node and grid tree.
     */
    public int nodeId = -1;

    /**
     * The engine's World.
     */
    protected World world;

    /**
     * The solve properties contains many parameters and common properties for the solvers.
     */
    public final SolveProperties solveProperties = new SolveProperties(this);

    /**
     * The linear velocity of the body in the world space.
     */
    public final Vector3 linearVelocity = new Vector3();

    /**
     * The angular velocity of the body.
     */
    public final Vector3 angularVelocity = new Vector3();

    /**
     * World space position of the body.
     */
    public final Vector3 position = new Vector3();

    /**
     * Orientation of the body.
     */
    public final Quaternion quaternion = new Quaternion();

    /**
     * Array of shapes that belongs to the body.
     */
    public final ArrayList<ShapeChild> children = new ArrayList<>(1);

    /**
     * The layers of the body.
     */
    public final Layers layers = new Layers(31);

    /**
     * The space (volume) occupied by the object in the world.
     */
    public final Box3 aabb = new Box3();

    /**
     * Defines how the body participates in the simulation. Default value is static.
     */
    private Type type = Type.STATIC;

    /**
     * Determines if AABB must be recalculated after step.
     */
    protected boolean aabbNeedsUpdate = true;

    /**
     * Make the body static in world space by preventing rotation.
     */
    protected boolean fixedRotation = false;

    /**
     * Indicates that the body is not active in the world.
     */
    protected boolean sleeping = false;

    /**
     * Indicates that the body can be slept.
     */
    private boolean allowSleep = false;

    /**
     * The material that will be used for collision detection between different object types and shapes.
     */
    protected ContactMaterial contactMaterial;

    /**
     * Sleep timer; reset when the body is put to sleep.
     */
    public float sleepTime;

    /**
     * Linear damping and angular damping factors.
     */
    private float[] dampingFactors;

    /**
     * Determines if time of impact calculations are enabled.
     */
    private boolean ccdEnabled = false;

    /**
     * The invert mass of body.
     */
    private float invMass;

    /**
     * The mass of body.
     */
    private float mass;

    /**
     * The linear force on body.
     */
    private Vector3 force;

    /**
     * The angular force on body.
     */
    private Vector3 torque;

    /**
     * World space inertia tensor.
     */
    private float[] invInertiaWorld;

    /**
     * Invert inertia tensor.
     */
    private Vector3 invInertia;

    /**
     * The previous position of the body.
     */
    private Vector3 previousPosition;

    /**
     * The previous orientation of the body.
     */
    private Quaternion previousQuaternion;

    private Object3D visualObject;

    private Object tag;

    private EventListeners.OnUpdateVisualObjectListener onUpdateVisualObjectListener;

    public void computeAABB() {
        final Vector3 childPosition = Vector3Pool.get();
        final Quaternion childQuaternion = QuaternionPool.get();

        synchronized (shapeAABB) {
            for (int i = 0, count = children.size(); i < count; i++) {
                ShapeChild child = children.get(i);

                // The child's world pose is the body pose composed with the child's local offset
                // and rotation.
                this.quaternion.multiply(child.quaternion, childQuaternion);
                child.position.transform(this.position, this.quaternion, childPosition);
                child.shape.computeWorldAABB(childPosition, childQuaternion, shapeAABB);

                // The first child replaces the old box; later children grow it. With no children
                // the old box stays and the flag is still cleared.
                if (i == 0) {
                    aabb.copy(shapeAABB);
                } else {
                    this.aabb.union(shapeAABB);
                }
            }
        }

        aabbNeedsUpdate = false;

        Vector3Pool.free(childPosition);
        QuaternionPool.free(childQuaternion);
    }

    /**
     * Computes bounding sphere radius
     */
    public float computeBoundingRadius() {
        // Radius of a sphere about the body origin that encloses every child; it is 0 with no
        // shapes. For example, a child at (3,4,0) with radius 1 gives 6.
        float boundingRadius = 0;

        for (ShapeChild child : children) {
            float offset = child.position.length();
            float radius = offset + child.shape.boundingRadius;
            if (radius > boundingRadius) {
                boundingRadius = radius;
            }
        }

        return boundingRadius;
    }

    public boolean isAABBNeedsUpdate() {
        return aabbNeedsUpdate;
    }

    public void setAABBNeedsUpdate(boolean aabbNeedsUpdate) {
        this.aabbNeedsUpdate = aabbNeedsUpdate;
    }

    public ContactMaterial getContactMaterial() {
        return this.contactMaterial;
    }

    public void setContactMaterial(ContactMaterial contactMaterial) {
        this.contactMaterial = contactMaterial;
    }

    /**
     * Returns true if rotation is fixed for body.
     */
    public boolean isFixedRotation() {
        return fixedRotation;
    }

    /**
     * Sets; true if rotation is fixed for body.
     */
    public void setFixedRotation(boolean fixedRotation) {
        this.fixedRotation = fixedRotation;
    }

    /**
     * Updates world inertia.
     */
    public void updateWorldInertia(boolean force) {
        synchronized (lock) {
            // With equal diagonal terms the rotated tensor equals the local one, so the rebuild is
            // skipped unless force is set. invInertia is null for STATIC bodies, so this must only
            // run on non-static bodies.
            if (invInertia.x != invInertia.y || invInertia.y != invInertia.z || force) {
                final float[] m1 = tmpMatrix1;
                final float[] m2 = tmpMatrix2;

                // Combines the body rotation, its transpose and the local inverse inertia into
                // invInertiaWorld.
                Matrix3.setRotationFromQuaternion(m1, this.quaternion);
                Matrix3.transpose(m1, m2);
                Matrix3.multiply(m1, invInertia);
                Matrix3.multiplyMatrices(invInertiaWorld, m1, m2);
            }
        }
    }

    /**
     * The event fires before the iteration of the physics engine.
     */
    public void onPreStep(float deltaTime, Vector3 gravity) {
        // Gravity is added as mass × gravity, so after scaling by invMass every dynamic body
        // accelerates equally.
        if (type == Type.DYNAMIC) {
            // Add gravity.
            this.force.multiplyAdd(this.mass, gravity);
        }
    }

    /**
     * Called after the physics step; applies damping and integrates the body.
     */
    public void onPostStep(float deltaTime, float linearDampFactor, float angularDampFactor) {
        if (type == Type.DYNAMIC) {
            // Use the damping factors.
            if (this.dampingFactors != null) {
                // Per-body factors replace the ones passed in. Raising (1 - d) to deltaTime makes
                // damping per second rather than per step. For example, d = 0.01 and dt = 0.5 give
                // 0.99^0.5 ≈ 0.995 per step, which is 0.99 over two steps, the same as one step of
                // dt = 1.
                linearDampFactor = (float) Math.pow(1 - this.dampingFactors[0], deltaTime);
                angularDampFactor = (float) Math.pow(1 - this.dampingFactors[1], deltaTime);
            }

            // Apply damping.
            this.linearVelocity.multiply(linearDampFactor);
            // Fixed rotation leaves angular velocity undamped as well as unintegrated.
            if (!this.fixedRotation) {
                this.angularVelocity.multiply(angularDampFactor);
            }
        }

        // Integrate the body accordingly to its type of motion.
        integrate(deltaTime);

        // Force and torque accumulate across apply calls and are cleared only after integrate has
        // consumed them, so this must stay after integrate.
        if (type == Type.DYNAMIC) {
            // Reset the force and torque.
            this.force.setZero();
            this.torque.setZero();
        }
    }

    /**
     * Synchronizes visual object with physics.
     */
    public void updateVisualObject(float alpha) {
        if (visualObject != null) {
            if (type != Type.STATIC) {
                // Blends from the previous to the current step pose by alpha. STATIC bodies have
                // no previous pose and copy directly instead.
                previousPosition.lerp(position, alpha, visualObject.position);
                previousQuaternion.slerp(quaternion, alpha, visualObject.quaternion);
            } else {
                updateVisualObject();
            }
        }

        // The listener is notified even when no visual object is attached.
        if (onUpdateVisualObjectListener != null) {
            onUpdateVisualObjectListener.onUpdateVisualObject(alpha);
        }
    }

    /**
     * Synchronizes visual object with physics without interpolation.
     */
    public void updateVisualObject() {
        if (visualObject != null) {
            visualObject.position.copy(this.position);
            visualObject.quaternion.copy(this.quaternion);
        }
    }

    /**
     * Update acceleration from force and apply velocity to position
     * according to Euler integration.
     */
    public void integrate(float deltaTime) {
        if (type == Type.STATIC) {
            return;
        }

        // The previous pose is recorded even while sleeping, so interpolation in
        // updateVisualObject does not replay an old step.
        previousPosition.copy(this.position);
        previousQuaternion.copy(this.quaternion);

        if (this.sleeping) {
            return;
        }

        // force and torque exist only for DYNAMIC bodies, so the type check also avoids touching
        // null vectors on KINEMATIC ones.
        if (type == Type.DYNAMIC && !force.isZero()) {
            this.linearVelocity.multiplyAdd(deltaTime * this.invMass, this.force);
        }

        if (!fixedRotation) {
            if (type == Type.DYNAMIC && !torque.isZero()) {
                Matrix3.integrate(invInertiaWorld, deltaTime, this.torque, this.angularVelocity);
            }

            // Use new velocity  - leap frog
            this.quaternion.integrate(deltaTime, this.angularVelocity).normalize();
        }

        // Uses the velocity already updated above (semi-implicit Euler), so the order of velocity
        // and position updates matters.
        this.position.multiplyAdd(deltaTime, this.linearVelocity);

        if (ccdEnabled) {
            integrateToTimeOfImpact();
        }

        aabbNeedsUpdate = true;
        updateWorldInertia(false);
    }

    /**
     * Time of Impact (TOI) is a method that sub-steps the physics simulation.
     * Only objects that move farther than their bounding radius in one step are checked.
     */
    private void integrateToTimeOfImpact() {
        float boundingRadius = this.computeBoundingRadius();
        // Only bodies that moved at least their bounding radius are cast. For example, radius 0.5
        // and a move of 0.4 give 0.16 < 0.25, so the cast is skipped.
        if (this.sleeping || this.previousPosition.distanceToSq(position) < boundingRadius * boundingRadius) {
            return;
        }

        final World world = this.world;
        final ShapecastHit shapecastHit = Body.shapecastHit;
        final Layers actorLayerMask = this.layers;

        // Layer 26 is set on the body's own layers only while the shapecasts run, and is unset
        // again after the loop.
        actorLayerMask.set(26);

        synchronized (shapecastHit) {
            final Vector3 childPrevPosition = Vector3Pool.get();
            final Vector3 childPosition = Vector3Pool.get();
            final Quaternion childQuaternion = QuaternionPool.get();
            // Float.MAX_VALUE marks "no child hit anything"; in that case the position is kept.
            float minHitTimeOfImpact = Float.MAX_VALUE;

            for (ShapeChild child : this.children) {
                this.quaternion.multiply(child.quaternion, childQuaternion);
                child.position.transform(this.previousPosition, this.quaternion, childPrevPosition);
                child.position.transform(this.position, this.quaternion, childPosition);

                world.shapecast(child.shape, childPrevPosition, childPosition, childQuaternion, shapecastHit);

                if (shapecastHit.hasHit && shapecastHit.timeOfImpact < minHitTimeOfImpact) {
                    minHitTimeOfImpact = shapecastHit.timeOfImpact;
                }
            }

            if (minHitTimeOfImpact != Float.MAX_VALUE) {
                // timeOfImpact is used as the lerp fraction along the step. For example, previous
                // (0,0,0), current (10,0,0) and a hit at 0.3 move the body back to (3,0,0).
                // Orientation and velocity are left as integrated.
                this.previousPosition.lerp(this.position, minHitTimeOfImpact, this.position);
            }

            Vector3Pool.free(childPrevPosition).free(childPosition);
            QuaternionPool.free(childQuaternion);
        }

        actorLayerMask.unset(26);
    }

    /**
     * Updates the body mass properties depending on its shapes.
     */
    public void updateMassProperties() {
        invMass = mass > 0 ? 1 / mass : 0;

        // Returns after invMass is set, because STATIC bodies have no invInertia to fill.
        if (type == Type.STATIC) {
            return;
        }

        if (!this.fixedRotation && children.size() > 0 && mass > 0) {
            Vector3 inertia = new Vector3();

            // Mass is split equally among children regardless of shape size. For example, mass 6
            // with three shapes gives 2 each.
            float childMass = this.mass / children.size();
            Vector3 childOffset = new Vector3();
            Vector3 localInertia = new Vector3();
            Vector3 centerOfMass = this.computeCenterOfMass();

            synchronized (lock) {
                for (ShapeChild child : children) {
                    child.shape.computeLocalInertia(childMass, localInertia);

                    final float[] m1 = tmpMatrix1;
                    final float[] m2 = tmpMatrix2;

                    Matrix3.setRotationFromQuaternion(m1, child.quaternion);
                    Matrix3.transpose(m1, m2);
                    Matrix3.multiply(m1, localInertia);
                    Matrix3.multiplyMatrices(m1, m1, m2);

                    childOffset.subVectors(child.position, centerOfMass);

                    float r2 = childOffset.lengthSq();

                    // Parallel axis term: r² minus the squared component along an axis is the
                    // squared distance from that axis. For example, offset (1,2,0) gives r² = 5
                    // and 5 - 1 = 4 = y² + z² for x. Only the diagonal of the rotated local tensor
                    // (m1[0], m1[4], m1[8]) is kept.
                    inertia.x += (r2 - childOffset.x * childOffset.x) * childMass + m1[0];
                    inertia.y += (r2 - childOffset.y * childOffset.y) * childMass + m1[4];
                    inertia.z += (r2 - childOffset.z * childOffset.z) * childMass + m1[8];
                }
            }

            // An axis with zero inertia gets zero inverse inertia, so torque cannot spin the body
            // about it.
            invInertia.set(
                inertia.x != 0 ? 1 / inertia.x : 0,
                inertia.y != 0 ? 1 / inertia.y : 0,
                inertia.z != 0 ? 1 / inertia.z : 0
            );
        } else {
            // Fixed rotation, no shapes or zero mass leave zero inverse inertia.
            invInertia.setZero();
        }

        // Forced, because a uniform invInertia would otherwise skip rebuilding invInertiaWorld.
        this.updateWorldInertia(true);
    }

    /**
     * Computes the local center of mass from the positions of the shapes.
     */
    public Vector3 computeCenterOfMass() {
        Vector3 position = new Vector3();

        // With equal per-child mass this is the plain average of child positions. For example,
        // (0,0,0) and (2,0,0) give (1,0,0). It needs at least one child and a positive mass, which
        // updateMassProperties checks before calling.
        float mass = this.mass / children.size();

        for (ShapeChild child : children) {
            position.multiplyAdd(mass, child.position);
        }

        return position.divide(this.mass);
    }

    /**
     * Attaches a shape to the body.
     */
    public ShapeChild addShape(Shape shape, Vector3 position, Quaternion quaternion) {
        ShapeChild child = new ShapeChild(shape, position, quaternion);
        children.add(child);
        // Mass is re-split over the new child count.
        updateMassProperties();
        aabbNeedsUpdate = true;
        return child;
    }

    /**
     * Attaches a shape to the body.
     */
    public ShapeChild addShape(Shape shape, Vector3 position) {
        return addShape(shape, position, null);
    }

    /**
     * Attaches a shape to the body.
     */
    public ShapeChild addShape(Shape shape) {
        return this.addShape(shape, null, null);
    }

    /**
     * Returns the mass of the body.
     */
    public float getMass() {
        return mass;
    }

    /**
     * Sets the mass of the body.
     */
    public void setMass(float mass) {
        this.mass = mass;

        // Positive mass promotes a STATIC body to DYNAMIC and zero mass makes it STATIC. A
        // KINEMATIC body keeps its type, and a negative mass changes no type.
        if (mass > 0 && this.type == Type.STATIC) {
            this.setType(Type.DYNAMIC);
        } else if (mass == 0) {
            this.setType(Type.STATIC);
        }

        // Runs after setType so the inertia buffers exist for non-static bodies.
        this.updateMassProperties();
    }

    /**
     * Returns the invert mass of the body.
     */
    public float getInvMass() {
        return invMass;
    }

    /**
     * Returns the linear damping factor of the body.
     */
    public float getLinearDamping() {
        // Reports 0.01 while no per-body factors exist, even though onPostStep then uses the
        // factors passed by the caller.
        return this.dampingFactors != null ? this.dampingFactors[0] : 0.01F;
    }

    /**
     * Sets the linear damping factor of the body.
     */
    public void setLinearDamping(float linearDamping) {
        if (this.dampingFactors == null) {
            // Allocating the array switches the body from world-supplied factors to its own for
            // both axes. The other axis starts at 0.01.
            this.dampingFactors = new float[]{0.01F, 0.01F};
        }

        // Clamping to [0,1] keeps 1 - d non-negative for Math.pow in onPostStep.
        this.dampingFactors[0] = Mathf.clamp01(linearDamping);
    }

    /**
     * Returns the angular damping factor of the body.
     */
    public float getAngularDamping() {
        return this.dampingFactors != null ? this.dampingFactors[1] : 0.01F;
    }

    /**
     * Sets the angular damping factor of the body.
     */
    public void setAngularDamping(float angularDamping) {
        if (this.dampingFactors == null) {
            this.dampingFactors = new float[]{0.01F, 0.01F};
        }

        this.dampingFactors[1] = Mathf.clamp01(angularDamping);
    }

    /**
     * Returns the tag of the body.
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Sets the tag of the body.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Returns the body's motion type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets the motion type for the body.
     */
    public void setType(Type type) {
        // Non-static bodies get fresh previous-pose and inertia buffers, and STATIC ones drop
        // them. invInertia restarts at zero, so updateMassProperties must run afterwards (setMass
        // does this).
        if (type != Type.STATIC) {
            // The previous pose starts at the current pose, so the first interpolated frame does
            // not jump.
            this.previousPosition = this.position.clone();
            this.previousQuaternion = this.quaternion.clone();
            this.invInertiaWorld = Matrix3.getInstance();
            this.invInertia = new Vector3();
        } else {
            this.previousPosition = null;
            this.previousQuaternion = null;
            this.invInertiaWorld = null;
            this.invInertia = null;
        }

        // Only DYNAMIC bodies accumulate force and torque, and any pending force is discarded on
        // every type change.
        if (type == Type.DYNAMIC) {
            this.force = new Vector3();
            this.torque = new Vector3();
        } else {
            this.force = null;
            this.torque = null;
        }

        this.type = type;
    }

    /**
     * Attaches a visual object to the body.
     */
    public void setVisualObject(Object3D object) {
        visualObject = object;
        // The body takes its pose from the visual object, including the previous pose, so the
        // object must be non-null.
        this.position.copy(object.position);
        this.quaternion.copy(object.quaternion);
        if (this.previousPosition != null) this.previousPosition.copy(this.position);
        if (this.previousQuaternion != null) this.previousQuaternion.copy(this.quaternion);
    }

    public Object3D getVisualObject() {
        return visualObject;
    }

    /**
     * Applies impulse at a point world position.
     */
    public void applyImpulse(Vector3 impulse, Vector3 worldPosition) {
        if (type != Type.DYNAMIC) {
            return;
        }

        // Taken after the type check so the early return never leaves a pooled vector unreleased.
        Vector3 vec = Vector3Pool.get();

        if (this.sleeping) {
            this.setSleeping(false);
        }

        impulse.multiply(this.invMass, vec);
        this.linearVelocity.add(vec);

        if (worldPosition != null) {
            // Cross product of the contact point with the impulse
            worldPosition.cross(impulse, vec);

            // Compute inertia from impulse
            Matrix3.multiplyVector(this.invInertiaWorld, vec, vec);

            // Apply inertia to angular velocity
            this.angularVelocity.add(vec);
        }

        Vector3Pool.free(vec);
    }

    public void applyImpulse(Vector3 impulse) {
        this.applyImpulse(impulse, null);
    }

    /**
     * Set force at point in world space If p(point) and f(force) are not collinear
     * (relative to c(center)) this causes torque to be applied.
     */
    public void applyForce(Vector3 force, Vector3 worldPosition) {
        if (type != Type.DYNAMIC) {
            return;
        }

        if (this.sleeping) {
            this.setSleeping(false);
        }

        this.force.add(force);

        if (worldPosition != null) {
            // Torque is worldPosition × force, again without subtracting the body position.
            this.torque.x += worldPosition.y * force.z - worldPosition.z * force.y;
            this.torque.y += worldPosition.z * force.x - worldPosition.x * force.z;
            this.torque.z += worldPosition.x * force.y - worldPosition.y * force.x;
        }
    }

    /**
     * Set force at point in world space If p(point) and f(force) are not collinear
     * (relative to c(center)) this causes torque to be applied.
     * `force`  - length of the force
     * `direction`  - unit vector pointing in the direction of the force
     */
    public void applyForce(float force, Vector3 direction, Vector3 worldPosition) {
        if (type != Type.DYNAMIC) {
            return;
        }

        if (this.sleeping) {
            this.setSleeping(false);
        }

        // direction is taken as a unit vector, so force sets the length of the applied vector.
        this.force.multiplyAdd(force, direction);

        if (worldPosition != null) {
            float fx = direction.x * force;
            float fy = direction.y * force;
            float fz = direction.z * force;

            this.torque.x += worldPosition.y * fz - worldPosition.z * fy;
            this.torque.y += worldPosition.z * fx - worldPosition.x * fz;
            this.torque.z += worldPosition.x * fy - worldPosition.y * fx;
        }
    }

    public void applyForce(Vector3 force) {
        this.applyForce(force, null);
    }

    public void applyForce(float force, Vector3 direction) {
        this.applyForce(force, direction, null);
    }

    /**
     * Apply torque all.
     */
    public void applyTorque(Vector3 torque) {
        if (type != Type.DYNAMIC) {
            return;
        }

        if (sleeping) {
            setSleeping(false);
        }

        this.torque.add(torque);
    }

    /**
     * Apply torque at direction.
     */
    public void applyTorque(float torque, Vector3 direction) {
        if (type != Type.DYNAMIC) {
            return;
        }

        if (sleeping) {
            setSleeping(false);
        }

        this.torque.multiplyAdd(torque, direction);
    }

    /**
     * The linear velocity of the body in world space, at a given world point.
     */
    public Vector3 getVelocityAtWorldPoint(Vector3 worldPoint, Vector3 out) {
        if (type == Type.STATIC) {
            return out.setZero();
        }

        float rX = worldPoint.x - this.position.x;
        float rY = worldPoint.y - this.position.y;
        float rZ = worldPoint.z - this.position.z;

        // Point velocity is v + ω × r, with r measured from the body position.
        out.x = (this.angularVelocity.y * rZ - this.angularVelocity.z * rY) + this.linearVelocity.x;
        out.y = (this.angularVelocity.z * rX - this.angularVelocity.x * rZ) + this.linearVelocity.y;
        out.z = (this.angularVelocity.x * rY - this.angularVelocity.y * rX) + this.linearVelocity.z;

        return out;
    }

    /**
     * The velocity along the normal at a point given relative to the body's position.
     */
    public float getVelocityAlongNormal(Vector3 relativePoint, Vector3 worldNormal) {
        if (type == Type.STATIC) {
            return 0;
        }

        // relativePoint is already relative to the body, and the result is dotted with
        // worldNormal.
        float velX = (this.angularVelocity.y * relativePoint.z - this.angularVelocity.z * relativePoint.y) + this.linearVelocity.x;
        float velY = (this.angularVelocity.z * relativePoint.x - this.angularVelocity.x * relativePoint.z) + this.linearVelocity.y;
        float velZ = (this.angularVelocity.x * relativePoint.y - this.angularVelocity.y * relativePoint.x) + this.linearVelocity.z;

        return velX * worldNormal.x + velY * worldNormal.y + velZ * worldNormal.z;
    }

    public boolean isSleeping() {
        return this.sleeping;
    }

    public void setSleeping(boolean sleeping) {
        if (sleeping) {
            // The timer is reset only when going to sleep; waking keeps its value.
            this.sleepTime = 0;
        }

        this.sleeping = sleeping;
    }

    public boolean isAllowSleep() {
        return allowSleep;
    }

    public void setAllowSleep(boolean allowSleep) {
        this.allowSleep = allowSleep;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    /**
     * Returns the engine's World.
     */
    public World getWorld() {
        return world;
    }

    public boolean isCCDEnabled() {
        return ccdEnabled;
    }

    public void setCCDEnabled(boolean ccdEnabled) {
        this.ccdEnabled = ccdEnabled;
    }

    public Vector3 getPreviousPosition() {
        // STATIC bodies have no previous pose, so the current one is returned and callers never
        // get null.
        return this.previousPosition == null ? this.position : previousPosition;
    }

    public Quaternion getPreviousQuaternion() {
        return this.previousQuaternion == null ? this.quaternion : previousQuaternion;
    }

    /**
     * Null for STATIC bodies; getForce and getTorque are null unless the body is DYNAMIC.
     */
    public float[] getInvInertiaWorld() {
        return invInertiaWorld;
    }

    public Vector3 getForce() {
        return force;
    }

    public Vector3 getTorque() {
        return torque;
    }

    /**
     * Removes the body from the world.
     */
    public void remove() {
        if (this.world != null) {
            this.world.removeBody(this);
        }
    }

    public void setOnUpdateVisualObjectListener(EventListeners.OnUpdateVisualObjectListener listener) {
        this.onUpdateVisualObjectListener = listener;
    }

    public enum Type {DYNAMIC, STATIC, KINEMATIC}

    public Body() {
        // ids start at 0 and follow construction order. A new body is STATIC, with null force,
        // torque and inertia buffers until setType or setMass runs.
        this.id = instanceCount++;
    }
}
