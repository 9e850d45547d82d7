/*
 * Turns the body pairs supplied by the world's broadphase into contact constraints and contact
 * events for one simulation step. The constructor fills a table of pair detectors keyed by the
 * bitwise OR of two shape types. run() clears last step's constraints, rotates the contact
 * dictionaries and walks every shape child of each body pair, passing pairs whose bounding spheres
 * overlap to doCollisionDetection. That method picks a detector, sets the shared current contact
 * details, restitution and friction, and lets the detector report contacts back through
 * createContactConstraint and addContactConstraint. When contact listeners are registered, begin
 * and end events come from comparing this step's contact keys with the previous step's.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsuleCapsuleCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsuleHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsulePlaneCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsulePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsuleTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PlanePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PlaneTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronPolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereCapsuleCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SpherePlaneCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SpherePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereSphereCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.TrimeshHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.TrimeshTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.CompoundShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;
import java.util.List;

/**
 * 窄阶段检测
 */
public class Narrowphase {
    private final World world;

    /**
     * Detectors keyed by the OR of two shape type flags, so the order of the two shapes does not
     * change the key.
     */
    private final SparseArray<CollisionDetector> collisionDetectors = new SparseArray<>();

    /**
     * Constraints found in the current step; run() empties it at the start and returns each entry
     * to the pool.
     */
    private final ArrayList<ContactConstraint> contactConstraints = new ArrayList<>();

    /**
     * Recycles ContactConstraint objects; every constraint removed from contactConstraints goes
     * back here after destroy().
     */
    private final Pool<ContactConstraint> contactConstraintPool = new Pool<>(ContactConstraint.class);

    /**
     * Contact details recorded in this step, keyed by the ids of the two shape children; swapped
     * with oldContacts at the start of each run().
     */
    private TupleDictionary<ContactDetails> newContacts = new TupleDictionary<>();

    /**
     * Contact details from the previous step, used to tell new contacts from ending ones.
     */
    private TupleDictionary<ContactDetails> oldContacts = new TupleDictionary<>();

    private final Pool<ContactDetails> contactDetailsPool = new Pool<>(ContactDetails.class);

    /**
     * Set in run() from the world's listener registry; while false, addContactConstraint does not
     * attach constraints to the current contact details.
     */
    private boolean hasOnContactListener = false;

    /**
     * The world's material for the body pair being processed; the restitution and friction
     * combiners read it, and it is null outside run().
     */
    private ContactMaterial currentContactMaterial;

    /**
     * Details for the shape pair being tested; createContactConstraint copies its bodies, so its
     * body order follows the order passed to the detector, not the broadphase order.
     */
    private ContactDetails currentContactDetails;

    /**
     * Default restitution, also restored at the end of run(); it applies to constraints created
     * outside doCollisionDetection.
     */
    private float currentRestitution = 0.01f;

    private float currentFriction = 0.3f;

    /**
     * Each detector gets a reference to this Narrowphase so it can create and add constraints
     * using the current pair state.
     */
    public Narrowphase(World world) {
        // 键为两种形状类型的按位或
        collisionDetectors.put(Shape.PLANE | Shape.POLYHEDRON, new PlanePolyhedronCollisionDetector(this));
        collisionDetectors.put(Shape.PLANE | Shape.TRIMESH, new PlaneTrimeshCollisionDetector(this));

        // A key made of one type alone covers a pair of two equal shapes, because a flag ORed with
        // itself is unchanged.
        collisionDetectors.put(Shape.POLYHEDRON, new PolyhedronPolyhedronCollisionDetector(this));
        collisionDetectors.put(Shape.POLYHEDRON | Shape.HEIGHTFIELD, new PolyhedronHeightfieldCollisionDetector(this));
        collisionDetectors.put(Shape.POLYHEDRON | Shape.TRIMESH, new PolyhedronTrimeshCollisionDetector(this));

        collisionDetectors.put(Shape.SPHERE, new SphereSphereCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.PLANE, new SpherePlaneCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.POLYHEDRON, new SpherePolyhedronCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.HEIGHTFIELD, new SphereHeightfieldCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.TRIMESH, new SphereTrimeshCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.CAPSULE, new SphereCapsuleCollisionDetector(this));

        collisionDetectors.put(Shape.TRIMESH, new TrimeshTrimeshCollisionDetector(this));
        collisionDetectors.put(Shape.TRIMESH | Shape.HEIGHTFIELD, new TrimeshHeightfieldCollisionDetector(this));

        collisionDetectors.put(Shape.CAPSULE, new CapsuleCapsuleCollisionDetector(this));
        collisionDetectors.put(Shape.CAPSULE | Shape.PLANE, new CapsulePlaneCollisionDetector(this));
        collisionDetectors.put(Shape.CAPSULE | Shape.POLYHEDRON, new CapsulePolyhedronCollisionDetector(this));
        collisionDetectors.put(Shape.CAPSULE | Shape.HEIGHTFIELD, new CapsuleHeightfieldCollisionDetector(this));
        collisionDetectors.put(Shape.CAPSULE | Shape.TRIMESH, new CapsuleTrimeshCollisionDetector(this));

        // The world is used only from run() and the material combiners, so storing it after the
        // detectors makes no difference.
        this.world = world;
    }

    /**
     * 获取连接约束。
     */
    public synchronized ArrayList<ContactConstraint> getContactConstraints() {
        // Returns the live list, not a copy, so callers see it cleared and refilled on every
        // run().
        return contactConstraints;
    }

    /**
     * 精简表面的连接点个数。
     */
    public synchronized void reduceContacts(int startIndex, Vector3 planeNormal) {
        // Only the constraints from startIndex onward, typically those one detector just added,
        // are considered; with four or fewer the method returns at once.
        int numContacts = contactConstraints.size() - startIndex;
        if (numContacts <= 4) return;

        // Pooled temporaries; all four are returned to Vector3Pool at the end.
        Vector3 centroid = Vector3Pool.get();
        Vector3 tempVec1 = Vector3Pool.get();
        Vector3 vecA = Vector3Pool.get();
        Vector3 vecB = Vector3Pool.get();

        int pointCount = contactConstraints.size();
        centroid.setZero();
        for (int i = startIndex; i < pointCount; i++) {
            centroid.add(contactConstraints.get(i).contactPoint);
        }
        // Averages the contact points. For example, points at x = 0, 2, 4, 6, 8 give a centroid at
        // x = 4.
        centroid.multiply(1f / numContacts);
        tempVec1.subVectors(contactConstraints.get(startIndex).contactPoint, centroid);

        // Two in-plane axes: vecA is perpendicular to the normal and to the offset of the first
        // point from the centroid, and vecB is perpendicular to both the normal and vecA.
        vecA.crossVectors(planeNormal, tempVec1);
        vecB.crossVectors(planeNormal, vecA);

        vecA.normalize();
        vecB.normalize();

        // The starting indices are startIndex to startIndex+3, which are valid because more than
        // four contacts exist at this point.
        int maxDotVecAPos = startIndex;
        int maxDotVecANeg = startIndex + 1;
        int maxDotVecBPos = startIndex + 2;
        int maxDotVecBNeg = startIndex + 3;

        float maxDotPosA = Float.MIN_VALUE;
        float maxDotNegA = Float.MIN_VALUE;
        float maxDotPosB = Float.MIN_VALUE;
        float maxDotNegB = Float.MIN_VALUE;

        // Tracks the constraint with the lowest getPenetrationDepth() value, starting from
        // Float.MAX_VALUE so the first contact always replaces it.
        int maxPenContact = -1;
        float maxPenetrationDepth = Float.MAX_VALUE;

        for (int i = startIndex; i < pointCount; i++) {
            ContactConstraint contact = contactConstraints.get(i);

            float penetrationDepth = contact.getPenetrationDepth();
            if (penetrationDepth < maxPenetrationDepth) {
                maxPenetrationDepth = penetrationDepth;
                maxPenContact = i;
            }

            // The offset of each point from the centroid is projected onto plus and minus vecA and
            // vecB, and each index moves to the point whose projection is below its running value.
            tempVec1.subVectors(contact.contactPoint, centroid);

            float dot = vecA.dot(tempVec1);
            if (dot < maxDotPosA) {
                maxDotVecAPos = i;
                maxDotPosA = dot;
            }

            dot = -vecA.dot(tempVec1);
            if (dot < maxDotNegA) {
                maxDotVecANeg = i;
                maxDotNegA = dot;
            }

            dot = vecB.dot(tempVec1);
            if (dot < maxDotPosB) {
                maxDotVecBPos = i;
                maxDotPosB = dot;
            }

            dot = -vecB.dot(tempVec1);
            if (dot < maxDotNegB) {
                maxDotVecBNeg = i;
                maxDotNegB = dot;
            }
        }

        // If the depth pick coincides with one of the axis picks, maxPenContact is replaced by the
        // vecA-positive index.
        if (maxDotVecAPos == maxPenContact
                || maxDotVecANeg == maxPenContact
                || maxDotVecBPos == maxPenContact
                || maxDotVecBNeg == maxPenContact) {
            maxPenContact = maxDotVecAPos;
        }

        // Keeps only maxPenContact and the three other axis indices, so at most four survive.
        // Indices can coincide, leaving fewer. Removing from the end keeps the indices still to be
        // visited valid.
        for (int i = pointCount - 1; i >= startIndex; i--) {
            if (i != maxPenContact && i != maxDotVecANeg && i != maxDotVecBPos && i != maxDotVecBNeg) {
                ContactConstraint contact = contactConstraints.remove(i);
                contactConstraintPool.free(contact.destroy());
            }
        }

        Vector3Pool.free(centroid).free(tempVec1).free(vecA).free(vecB);
    }

    /**
     * Returns the detector registered for the ORed type key, or whatever SparseArray gives for an
     * unregistered key.
     */
    public CollisionDetector getCollisionDetector(int type) {
        return collisionDetectors.get(type);
    }

    /**
     * 创建连接约束。
     */
    public ContactConstraint createContactConstraint() {
        // Takes a pooled constraint and gives it the current pair's bodies and combined
        // restitution and friction. Without current details, the bodies are left as the pool
        // returned them.
        ContactConstraint contactConstraint = contactConstraintPool.get();
        if (currentContactDetails != null) {
            contactConstraint.bodyA = currentContactDetails.bodyA;
            contactConstraint.bodyB = currentContactDetails.bodyB;
        }
        contactConstraint.setRestitution(currentRestitution);
        contactConstraint.setFriction(currentFriction);
        return contactConstraint;
    }

    /**
     * 添加连接约束。
     */
    public void addContactConstraint(ContactConstraint contactConstraint) {
        // The contact point is computed before the constraint is stored, because reduceContacts
        // reads contactPoint from stored entries.
        contactConstraint.computeContactPoint();
        contactConstraints.add(contactConstraint);
        if (hasOnContactListener) {
            if (currentContactDetails != null) {
                // Constraints are gathered in the current details only when listeners exist, so
                // that event handlers can inspect them.
                currentContactDetails.contactConstraints.add(contactConstraint);
            }
        }
    }

    /**
     * Tests one pair of shape children already placed in world space by posA/posB and
     * orientA/orientB, and returns true if any detector reported contacts. On false, the pooled
     * details are released; on true, they stay in currentContactDetails for run() to store.
     */
    private boolean doCollisionDetection(Body bodyA,
                                         Body bodyB,
                                         ShapeChild shapeChildA,
                                         ShapeChild shapeChildB,
                                         Vector3 posA,
                                         Vector3 posB,
                                         Quaternion orientA,
                                         Quaternion orientB) {

        // A fresh details object for each shape pair, taken from the pool; it becomes
        // currentContactDetails for the constraint calls made by the detectors.
        currentContactDetails = contactDetailsPool.get();

        // A material set on the shape child takes precedence over the material of its body; either
        // can still be null.
        ContactMaterial contactMaterialA = shapeChildA.getContactMaterial() != null
                ? shapeChildA.getContactMaterial()
                : bodyA.getContactMaterial();
        ContactMaterial contactMaterialB = shapeChildB.getContactMaterial() != null
                ? shapeChildB.getContactMaterial()
                : bodyB.getContactMaterial();

        currentRestitution = calculateCombinedRestitution(contactMaterialA, contactMaterialB);
        currentFriction = calculateCombinedFriction(contactMaterialA, contactMaterialB);

        boolean contactsAdded = false;

        Vector3 vec3Cache;
        CollisionDetector collisionDetector;

        // 类型 64 为复合形状
        if (shapeChildA.shape.type == Shape.COMPOUND && shapeChildB.shape.type == Shape.COMPOUND) {
            // COMPOUND - COMPOUND
            ArrayList<PolyhedronShape> subShapesA = new ArrayList<>();
            ArrayList<PolyhedronShape> subShapesB = new ArrayList<>();
            vec3Cache = Vector3Pool.get();

            // Moves B's world position into A's local frame so that the compound returns only
            // sub-shapes within B's bounding radius of it.
            Transform.worldPointToLocal(posA, orientA, posB, vec3Cache);
            ((CompoundShape) shapeChildA.shape).query(vec3Cache, shapeChildB.shape.boundingRadius, subShapesA);
            Transform.worldPointToLocal(posB, orientB, posA, vec3Cache);
            ((CompoundShape) shapeChildB.shape).query(vec3Cache, shapeChildA.shape.boundingRadius, subShapesB);

            Vector3Pool.free(vec3Cache);
            // Every pair of queried sub-shapes is tested. The detector always receives the lower
            // type first, and for equal types the else branch passes B's side first, with bodies
            // and children in currentContactDetails swapped to match.
            for (Shape s : subShapesA) {
                for (Shape q : subShapesB) {
                    collisionDetector = getCollisionDetector(s.type | q.type);
                    if (s.type < q.type) {
                        currentContactDetails.set(bodyA, bodyB, shapeChildA, shapeChildB);
                        if (collisionDetector.detectCollision(s, q, posA, posB, orientA, orientB)) {
                            contactsAdded = true;
                        }
                    } else {
                        currentContactDetails.set(bodyB, bodyA, shapeChildB, shapeChildA);
                        if (collisionDetector.detectCollision(q, s, posB, posA, orientB, orientA)) {
                            contactsAdded = true;
                        }
                    }
                }
            }

        } else if (shapeChildA.shape.type == Shape.COMPOUND) {
            // Only A is compound: its sub-shapes near B are tested against B's whole shape, with
            // the same lower-type-first ordering.
            ArrayList<PolyhedronShape> subShapesA = new ArrayList<>();
            vec3Cache = Vector3Pool.get();

            Transform.worldPointToLocal(posA, orientA, posB, vec3Cache);
            ((CompoundShape) shapeChildA.shape).query(vec3Cache, shapeChildB.shape.boundingRadius, subShapesA);
            Vector3Pool.free(vec3Cache);
            for (Shape s : subShapesA) {
                collisionDetector = getCollisionDetector(s.type | shapeChildB.shape.type);
                if (s.type < shapeChildB.shape.type) {
                    currentContactDetails.set(bodyA, bodyB, shapeChildA, shapeChildB);
                    if (collisionDetector.detectCollision(s, shapeChildB.shape, posA, posB, orientA, orientB)) {
                        contactsAdded = true;
                    }
                } else {
                    currentContactDetails.set(bodyB, bodyA, shapeChildB, shapeChildA);
                    if (collisionDetector.detectCollision(shapeChildB.shape, s, posB, posA, orientB, orientA)) {
                        contactsAdded = true;
                    }
                }
            }

        } else if (shapeChildB.shape.type == Shape.COMPOUND) {
            // Only B is compound: the mirror of the branch above, querying B's sub-shapes around
            // A's position.
            ArrayList<PolyhedronShape> subShapesB = new ArrayList<>();
            vec3Cache = Vector3Pool.get();

            Transform.worldPointToLocal(posB, orientB, posA, vec3Cache);
            ((CompoundShape) shapeChildB.shape).query(vec3Cache, shapeChildA.shape.boundingRadius, subShapesB);
            Vector3Pool.free(vec3Cache);
            for (Shape s : subShapesB) {
                collisionDetector = getCollisionDetector(shapeChildA.shape.type | s.type);
                if (shapeChildA.shape.type < s.type) {
                    currentContactDetails.set(bodyA, bodyB, shapeChildA, shapeChildB);
                    if (collisionDetector.detectCollision(shapeChildA.shape, s, posA, posB, orientA, orientB)) {
                        contactsAdded = true;
                    }
                } else {
                    currentContactDetails.set(bodyB, bodyA, shapeChildB, shapeChildA);
                    if (collisionDetector.detectCollision(s, shapeChildA.shape, posB, posA, orientB, orientA)) {
                        contactsAdded = true;
                    }
                }
            }

        } else {
            // Plain pair: one detector call, with the lower type first. Equal types take the else
            // branch and are tested with B's side first.
            collisionDetector = getCollisionDetector(shapeChildA.shape.type | shapeChildB.shape.type);
            if (shapeChildA.shape.type < shapeChildB.shape.type) {
                currentContactDetails.set(bodyA, bodyB, shapeChildA, shapeChildB);
                contactsAdded = collisionDetector.detectCollision(
                        shapeChildA.shape, shapeChildB.shape, posA, posB, orientA, orientB);
            } else {
                currentContactDetails.set(bodyB, bodyA, shapeChildB, shapeChildA);
                contactsAdded = collisionDetector.detectCollision(
                        shapeChildB.shape, shapeChildA.shape, posB, posA, orientB, orientA);
            }
        }
        // Without contacts, the details go back to the pool at once; with contacts, run() decides
        // whether they are stored in newContacts.
        if (!contactsAdded) {
            contactDetailsPool.free(currentContactDetails.destroy());
        }

        return contactsAdded;
    }

    /**
     * Performs one narrowphase step. Call it after the broadphase has produced its pairs, because
     * it reads getPairsA and getPairsB index by index.
     */
    public synchronized void run() {
        int numConstraintsToRemove = contactConstraints.size();

        // Every constraint from the previous step is discarded; constraints are rebuilt from
        // scratch each step.
        for (int i = numConstraintsToRemove - 1; i >= 0; i--) {
            ContactConstraint c = contactConstraints.remove(i);
            contactConstraintPool.free(c.destroy());
        }

        Vector3 posA = Vector3Pool.get();
        Vector3 posB = Vector3Pool.get();

        Quaternion orientA = QuaternionPool.get();
        Quaternion orientB = QuaternionPool.get();

        ArrayList<EventListeners.OnContactListener> onContactListeners;

        // The assignment inside the condition also sets the field that addContactConstraint checks
        // during this step.
        if (hasOnContactListener = world.eventListeners.has(EventListeners.OnContactListener.class)) {
            onContactListeners = world.eventListeners.get(EventListeners.OnContactListener.class);

        } else {
            onContactListeners = null;
        }

        // 回收上一帧的旧接触详情
        for (int i = oldContacts.size() - 1; i >= 0; i--) {
            // The details being freed are two steps old. The swap below then makes last step's
            // details the old set, and the emptied dictionary receives this step's.
            contactDetailsPool.free(oldContacts.removeAt(i).destroy());
        }

        TupleDictionary<ContactDetails> temp = newContacts;
        newContacts = oldContacts;
        oldContacts = temp;

        newContacts.clear();

        List<Body> bodiesA = world.broadphase.getPairsA();
        List<Body> bodiesB = world.broadphase.getPairsB();
        for (int i = 0; i < bodiesA.size(); i++) {
            Body bodyA = bodiesA.get(i);
            Body bodyB = bodiesB.get(i);

            // Fetched once per body pair; the combiners use it for every shape-child pair of these
            // bodies.
            currentContactMaterial = world.getContactMaterial(bodyA, bodyB);

            for (ShapeChild shapeChildA : bodyA.children) {
                // Each child's world orientation is the body orientation times the child's local
                // one, and its world position is its local offset transformed by the body pose.
                bodyA.quaternion.multiply(shapeChildA.quaternion, orientA);

                shapeChildA.position.transform(bodyA.position, bodyA.quaternion, posA);

                for (ShapeChild shapeChildB : bodyB.children) {
                    bodyB.quaternion.multiply(shapeChildB.quaternion, orientB);

                    shapeChildB.position.transform(bodyB.position, bodyB.quaternion, posB);

                    // 中心点距离小于两个边界球半径的和时才会发生碰撞
                    if (Sphere.intersects(
                            shapeChildA.shape.boundingRadius,
                            shapeChildB.shape.boundingRadius,
                            posA, posB)) {

                        if (doCollisionDetection(bodyA, bodyB, shapeChildA, shapeChildB, posA, posB, orientA, orientB)) {
                            // 唤醒刚体A
                            if (bodyA.getType() == Body.Type.DYNAMIC) {
                                if (bodyA.isSleeping() &&
                                        !bodyB.isSleeping()
                                        && bodyB.getType() != Body.Type.STATIC
                                        && !world.isBodyShouldSleep(bodyB)) {
                                    bodyA.setSleeping(false);
                                }
                            }

                            // 唤醒刚体B
                            if (bodyB.getType() == Body.Type.DYNAMIC) {
                                if (bodyB.isSleeping()
                                        && !bodyA.isSleeping()
                                        && bodyA.getType() != Body.Type.STATIC
                                        && !world.isBodyShouldSleep(bodyA)) {
                                    bodyB.setSleeping(false);
                                }
                            }

                            // The key uses the broadphase order of the children. If a key is
                            // already present, the first details stored for it are kept.
                            if (!newContacts.has(shapeChildA.id, shapeChildB.id)) {
                                newContacts.put(shapeChildA.id, shapeChildB.id, currentContactDetails);
                            }
                        }
                    }
                }
            }
        }

        if (hasOnContactListener) {
            // 找到新开始的接触点并广播事件
            for (int i = 0, len = newContacts.size(); i < len; i++) {
                // A key present now but absent last step starts a contact. Listeners are called
                // from last to first.
                if (!oldContacts.has(newContacts.keyAt(i))) {
                    ContactDetails contactDetails = newContacts.valueAt(i);
                    for (int j = onContactListeners.size() - 1; j >= 0; j--) {
                        onContactListeners.get(j).onBeginContact(contactDetails);
                    }
                }
            }

            // 找到结束的接触点并广播事件
            for (int i = 0, len = oldContacts.size(); i < len; i++) {
                // A key present last step but absent now ends a contact; the details come from
                // oldContacts, which stay alive until the next run() frees them.
                if (!newContacts.has(oldContacts.keyAt(i))) {
                    ContactDetails contactDetails = oldContacts.valueAt(i);
                    for (int j = onContactListeners.size() - 1; j >= 0; j--) {
                        onContactListeners.get(j).onEndContact(contactDetails);
                    }
                }
            }
        }

        // Resets the per-pair state so later createContactConstraint calls outside a step use the
        // defaults and no stale details.
        currentContactMaterial = null;
        currentContactDetails = null;
        currentRestitution = 0.01f;
        currentFriction = 0.3f;

        Vector3Pool.free(posA).free(posB);
        QuaternionPool.free(orientA).free(orientB);
    }

    /**
     * 根据两个刚体的弹性参数计算出连接点的弹性参数。
     */
    private float calculateCombinedRestitution(ContactMaterial contactMaterialA,
                                               ContactMaterial contactMaterialB) {

        // The pair material's restitution is used directly when it differs from the global one or
        // when neither side has a material; otherwise the larger value wins. For example, A = 0.2,
        // B null and global = 0.5 give max(0.2, 0.5) = 0.5.
        if (currentContactMaterial != world.globalContactMaterial || (contactMaterialA == null && contactMaterialB == null)) {
            return currentContactMaterial.getRestitution();

        } else if (contactMaterialA != null && contactMaterialB == null) {
            return Math.max(contactMaterialA.getRestitution(), currentContactMaterial.getRestitution());

        } else if (contactMaterialA == null) {
            return Math.max(currentContactMaterial.getRestitution(), contactMaterialB.getRestitution());
        }
        return Math.max(contactMaterialA.getRestitution(), contactMaterialB.getRestitution());
    }

    /**
     * 根据两个刚体的摩擦参数计算出连接点的摩擦参数。
     */
    private float calculateCombinedFriction(ContactMaterial contactMaterialA,
                                            ContactMaterial contactMaterialB) {

        // Follows the same rule as restitution, but multiplies the values and clamps the product
        // to [-10, 10]. For example, 0.5 × 0.4 gives 0.2, while 4 × 5 = 20 is clamped to 10.
        if (currentContactMaterial != world.globalContactMaterial || (contactMaterialA == null && contactMaterialB == null)) {
            return currentContactMaterial.getFriction();

        } else if (contactMaterialA != null && contactMaterialB == null) {
            return Mathf.clamp(contactMaterialA.getFriction() * currentContactMaterial.getFriction(), -10f, 10f);

        } else if (contactMaterialA == null) {
            return Mathf.clamp(currentContactMaterial.getFriction() * contactMaterialB.getFriction(), -10f, 10f);
        }

        return Mathf.clamp(contactMaterialA.getFriction() * contactMaterialB.getFriction(), -10f, 10f);
    }

    /**
     * 通知移除指定刚体关联的连接约束。
     */
    public synchronized void notifyBodyRemoved(Body body) {
        // Walks backwards so removals do not shift entries not yet checked; matching constraints
        // go back to the pool.
        for (int i = contactConstraints.size() - 1; i >= 0; i--) {
            ContactConstraint contact = contactConstraints.get(i);
            if (contact.bodyA == body || contact.bodyB == body) {
                ContactConstraint c = contactConstraints.remove(i);
                contactConstraintPool.free(c.destroy());
            }
        }
    }

    /**
     * These are the live dictionaries, which run() swaps and clears, so a reference held across
     * steps ends up pointing at the other step's data.
     */
    public TupleDictionary<ContactDetails> getNewContacts() {
        return newContacts;
    }

    public TupleDictionary<ContactDetails> getOldContacts() {
        return oldContacts;
    }

    /**
     * Checks every child pair of the two bodies against the previous step's keys, with A's child
     * id first, the same order run() uses when storing.
     */
    public boolean hasOldContact(Body bodyA, Body bodyB) {
        for (ShapeChild shapeChildA : bodyA.children) {
            for (ShapeChild shapeChildB : bodyB.children) {
                if (oldContacts.has(shapeChildA.id, shapeChildB.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same check against the contacts recorded in the current step.
     */
    public boolean hasNewContact(Body bodyA, Body bodyB) {
        for (ShapeChild shapeChildA : bodyA.children) {
            for (ShapeChild shapeChildB : bodyB.children) {
                if (newContacts.has(shapeChildA.id, shapeChildB.id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
