/*
 * Detects contact between two convex polyhedra with a separating axis test, then builds contact
 * points by clipping one face against the other. findSeparatingAxis tries the face axes of both
 * hulls and the cross products of their edges. If any axis separates the projections, there is no
 * collision; otherwise the axis of least overlap is left in separatingAxis, pointing from B toward
 * A. The clip methods read that field, so it must be set first: B's face turned toward A is
 * clipped against the side planes of A's face turned toward B, and the surviving points become
 * contact constraints. All scratch vectors and lists are instance fields reused across calls.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class PolyhedronPolyhedronCollisionDetector extends CollisionDetector {
    /**
     * Scratch output of projectAxis: index 0 holds the maximum projection and index 1 the minimum.
     */
    private final float[] projection = new float[2];
    /**
     * World-space axis of least overlap; once findSeparatingAxis returns true it points from B
     * toward A and is read by both clip steps, addContactPoint and reduceContacts.
     */
    private final Vector3 separatingAxis = new Vector3();
    private final Vector3 localAxis = new Vector3();
    private ArrayList<Vector3> inVertices = new ArrayList<>();
    private ArrayList<Vector3> outVertices = new ArrayList<>();
    /**
     * Supplies vectors for B's transformed face vertices and for every intersection point; it is
     * reset at the start of each clip, so vectors held in the lists are only valid until the next
     * clipHullAgainstHull.
     */
    private final Pool<Vector3> vertexPool = new Pool<>(Vector3.class);

    /**
     * Lower clamp on a point's depth; depths are negative when penetrating, so no point reports
     * deeper than 100 units.
     */
    private float minDepth = -100.0f;
    /**
     * Clipped points whose signed distance above A's face exceeds this are dropped; the small
     * positive value keeps points hovering just outside.
     */
    private float maxDepth = 0.02f;

    public PolyhedronPolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion quaternionA, Quaternion quaternionB) {
        PolyhedronShape polyhedronA = (PolyhedronShape) shapeA;
        PolyhedronShape polyhedronB = (PolyhedronShape) shapeB;

        boolean collided = false;

        if (this.findSeparatingAxis(polyhedronA, polyhedronB, positionA, quaternionA, positionB, quaternionB)) {
            // The contact count from before clipping is what reduceContacts receives, so it marks
            // where this pair's points begin.
            int numContacts = this.narrowphase.getContactConstraints().size();

            // There is no separation axis. Proceed to clip faces.
            collided = this.clipHullAgainstHull(polyhedronA, positionA, quaternionA, polyhedronB, positionB, quaternionB);
            // Reduce the number of contacts.
            if (collided) {
                this.narrowphase.reduceContacts(numContacts, this.separatingAxis);
            }
        }

        return collided;
    }

    /**
     * The normal is the negated separating axis, pointing from A toward B. The point on A is
     * worldPoint pushed back along A's face normal by the depth: depth -0.1, normal (0,1,0) and
     * worldPoint (0,0.9,0) give (0,1,0), on A's face. Both points are stored relative to the
     * constraint's body positions.
     */
    private void addContactPoint(Vector3 worldPoint, Vector3 worldNormal, float depth) {
        ContactConstraint constraint = this.narrowphase.createContactConstraint();

        this.separatingAxis.negate(constraint.normal);
        worldNormal.negate(constraint.localPointA);

        constraint.setPenetrationDepth(depth);

        constraint.localPointA.multiply(depth).add(worldPoint).sub(constraint.bodyA.position);
        worldPoint.sub(constraint.bodyB.position, constraint.localPointB);

        this.narrowphase.addContactConstraint(constraint);
    }

    /**
     * Returns the overlap of the two projected intervals, or NaN when they are disjoint. Example:
     * A spans [0,2] and B spans [1.5,4], giving min(2-1.5, 4-0) = 0.5; intervals that only touch
     * give 0, not NaN.
     */
    private float testSeparatingAxis(PolyhedronShape polyhedronA, PolyhedronShape polyhedronB, Vector3 positionA, Quaternion quaternionA, Vector3 positionB, Quaternion quaternionB, Vector3 axis) {
        this.projectAxis(polyhedronA, positionA, quaternionA, axis, this.projection);
        float maxA = this.projection[0];
        float minA = this.projection[1];

        this.projectAxis(polyhedronB, positionB, quaternionB, axis, this.projection);
        float maxB = this.projection[0];
        float minB = this.projection[1];

        if (maxA < minB || maxB < minA) {
            return Float.NaN;
        }

        return Math.min(maxA - minB, maxB - minA);
    }

    private boolean findSeparatingAxis(PolyhedronShape polyhedronA, PolyhedronShape polyhedronB, Vector3 positionA, Quaternion quaternionA, Vector3 positionB, Quaternion quaternionB) {
        Vector3 axis = Vector3Pool.get();

        // Check the faces of polyhedronA.
        Vector3[] normalsA = polyhedronA.uniqueAxes != null ? polyhedronA.uniqueAxes : polyhedronA.normals;
        Vector3[] normalsB = polyhedronB.uniqueAxes != null ? polyhedronB.uniqueAxes : polyhedronB.normals;

        float curMinPenetrationDepth = Float.MAX_VALUE;

        for (Vector3 vector3 : normalsA) {
            axis.copy(vector3).applyQuaternion(quaternionA);

            float penetrationDepth = this.testSeparatingAxis(polyhedronA, polyhedronB, positionA, quaternionA, positionB, quaternionB, axis);
            // NaN means this axis separates the hulls; each early return frees every pooled vector
            // taken so far.
            if (Float.isNaN(penetrationDepth)) {
                Vector3Pool.free(axis);
                return false;
            }

            if (penetrationDepth < curMinPenetrationDepth) {
                this.separatingAxis.copy(axis);
                curMinPenetrationDepth = penetrationDepth;
            }
        }

        // Check the faces of polyhedronB.
        for (Vector3 vector3 : normalsB) {
            axis.copy(vector3).applyQuaternion(quaternionB);

            float penetrationDepth = this.testSeparatingAxis(polyhedronA, polyhedronB, positionA, quaternionA, positionB, quaternionB, axis);
            if (Float.isNaN(penetrationDepth)) {
                Vector3Pool.free(axis);
                return false;
            }

            if (penetrationDepth < curMinPenetrationDepth) {
                this.separatingAxis.copy(axis);
                curMinPenetrationDepth = penetrationDepth;
            }
        }

        // Check the edges of each polyhedron.
        Vector3 edge0 = Vector3Pool.get();
        Vector3 edge1 = Vector3Pool.get();

        for (Vector3 vector3 : polyhedronA.uniqueEdges) {
            edge0.copy(vector3).applyQuaternion(quaternionA);

            for (Vector3 value : polyhedronB.uniqueEdges) {
                edge1.copy(value).applyQuaternion(quaternionB);

                // Parallel edges give a near-zero cross product with no usable direction, so that
                // pair is skipped; otherwise the axis is normalized so its overlap is a length,
                // not scaled by the cross product's magnitude.
                axis.crossVectors(edge0, edge1);

                if (!axis.isAlmostZero()) {
                    axis.normalize();

                    float penetrationDepth = this.testSeparatingAxis(polyhedronA, polyhedronB, positionA, quaternionA, positionB, quaternionB, axis);
                    if (Float.isNaN(penetrationDepth)) {
                        Vector3Pool.free(axis).free(edge0).free(edge1);
                        return false;
                    }

                    if (penetrationDepth < curMinPenetrationDepth) {
                        this.separatingAxis.copy(axis);
                        curMinPenetrationDepth = penetrationDepth;
                    }
                }
            }
        }

        Vector3Pool.free(axis).free(edge0).free(edge1);

        // No separating axis was found, so the bodies are colliding.
        // Flip the separating axis if needed so the direction points from bodyB to bodyA.
        Vector3 center0 = Vector3Pool.get();
        Vector3 center1 = Vector3Pool.get();

        // center1 becomes the vector from A's center to B's. With A at the origin, B at (0,2,0)
        // and axis (0,1,0), the dot is 2, so the axis flips to (0,-1,0), pointing from B toward A.
        polyhedronA.localCenter.transform(positionA, quaternionA, center0);
        polyhedronB.localCenter.transform(positionB, quaternionB, center1);
        center1.sub(center0);

        if (center1.dot(this.separatingAxis) > 0) {
            this.separatingAxis.negate();
        }

        Vector3Pool.free(center0).free(center1);

        return true;
    }

    private boolean clipHullAgainstHull(PolyhedronShape hullA, Vector3 positionA, Quaternion quaternionA, PolyhedronShape hullB, Vector3 positionB, Quaternion quaternionB) {
        // Find the face of 'hullB' that is most parallel to the separating axis.
        Transform.worldDirectionToLocal(quaternionB, this.separatingAxis, this.localAxis);

        // With the axis in B's frame, the largest dot picks B's face turned toward A; a hull with
        // no faces leaves -1 and reports no collision.
        int bFaceIndex = -1;
        float maxDot = -Float.MAX_VALUE;

        for (short i = 0; i < hullB.faces.length; i++) {
            float dot = hullB.normals[i].dot(this.localAxis);
            if (dot > maxDot) {
                maxDot = dot;
                bFaceIndex = i;
            }
        }

        if (bFaceIndex < 0) {
            return false;
        }

        // Get hull's B face.
        this.inVertices.clear();
        this.outVertices.clear();
        this.vertexPool.reset();

        Vector3 localPosition = Vector3Pool.get();
        Quaternion localQuaternion = QuaternionPool.get();

        // B's pose relative to A moves each vertex of the chosen face straight into A's local
        // frame, where A's face planes live, so clipping needs no further transforms.
        Transform.worldPointToLocal(positionA, quaternionA, positionB, localPosition);
        Transform.worldQuaternionToLocal(quaternionA, quaternionB, localQuaternion);

        for (short vertexId : hullB.faces[bFaceIndex]) {
            this.inVertices.add(hullB.vertices[vertexId].transform(localPosition, localQuaternion, this.vertexPool.next()));
        }

        Vector3Pool.free(localPosition);
        QuaternionPool.free(localQuaternion);

        // We will now clip.
        return this.clipFaceAgainstHull(hullA, positionA, quaternionA);
    }

    private boolean clipFaceAgainstHull(PolyhedronShape hull, Vector3 position, Quaternion quaternion) {
        // Find the face of this polyhedron that is most anti-parallel to the separating axis.
        Transform.worldDirectionToLocal(quaternion, this.separatingAxis, this.localAxis);

        // Because the axis points from B to A, the smallest dot picks A's face turned toward B.
        int faceIndex = -1;
        float minDot = Float.MAX_VALUE;
        boolean collided = false;

        for (short i = 0; i < hull.faces.length; i++) {
            float dot = hull.normals[i].dot(this.localAxis);
            if (dot < minDot) {
                minDot = dot;
                faceIndex = i;
            }
        }

        if (faceIndex < 0) {
            return false;
        }

        // Clip face 'faceIndex'.
        Vector3 edge0 = Vector3Pool.get();
        Vector3 worldPlaneAnormal = Vector3Pool.get();
        Vector3 planeNormal = hull.normals[faceIndex];
        short[] face = hull.faces[faceIndex];

        // Each edge of A's face defines a plane that contains the face normal; clipFace keeps the
        // part of the polygon where normal·p + dot is negative.
        for (short i = 0; i < face.length; i++) {
            edge0.subVectors(hull.vertices[face[i]], hull.vertices[face[(i + 1) % face.length]]);

            Vector3 normal = edge0.cross(planeNormal).negate();
            float dot = -normal.dot(hull.vertices[face[i]]);

            this.clipFace(this.inVertices, this.outVertices, normal, dot);

            // This pass's output becomes the next input, and the old input list is cleared to take
            // the next output; after the loop inVertices holds the result. Once a pass leaves
            // fewer than two vertices, every later pass outputs nothing.
            ArrayList<Vector3> tmp = this.inVertices;
            this.inVertices = this.outVertices;
            this.outVertices = tmp;

            tmp.clear();
        }

        // Get the penetration depth from the plane equation.
        float planeConstant = -planeNormal.dot(hull.vertices[face[0]]);

        for (Vector3 vertice : this.inVertices) {
            float penetrationDepth = planeNormal.dot(vertice) + planeConstant;

            // Clamp. This prevents very deep penetration depths which significantly destabilize the simulation.
            if (penetrationDepth <= this.minDepth) {
                penetrationDepth = this.minDepth;
            }

            if (penetrationDepth <= this.maxDepth) {
                edge0.copy(vertice).transform(position, quaternion);
                worldPlaneAnormal.copy(planeNormal).applyQuaternion(quaternion);

                this.addContactPoint(edge0, worldPlaneAnormal, penetrationDepth);
                collided = true;
            }
        }

        Vector3Pool.free(edge0).free(worldPlaneAnormal);

        return collided;
    }

    /**
     * Clips polygon vectorA against one plane into vectorB, starting from the last vertex so the
     * closing edge is included. A distance of exactly 0 counts as outside. Kept vertices are added
     * by reference, and only intersection points come from vertexPool.
     */
    private void clipFace(ArrayList<Vector3> vectorA, ArrayList<Vector3> vectorB, Vector3 localPlaneNormal, float localPlaneConstant) {
        int length = vectorA.size();
        if (length < 2) {
            return;
        }

        Vector3 vector0 = vectorA.get(length - 1);
        Vector3 vector1;

        float distance0 = localPlaneNormal.dot(vector0) + localPlaneConstant;
        float distance1;

        for (short i = 0; i < length; i++, vector0 = vector1, distance0 = distance1) {
            vector1 = vectorA.get(i);
            distance1 = localPlaneNormal.dot(vector1) + localPlaneConstant;

            // The crossing factor distance0 / (distance0 - distance1) never divides by zero
            // because the distances lie on opposite sides of zero: -1 and 3 give 0.25.
            if (distance0 < 0) {
                if (distance1 < 0) {
                    // Both vectors are inside the plane. Keep vector1.
                    vectorB.add(vector1);
                } else {
                    // v0 is inside the plane but v1 is outside. Add the intersection point.
                    Vector3 v = vector0.lerp(vector1, distance0 / (distance0 - distance1), this.vertexPool.next());
                    vectorB.add(v);
                }
            } else {
                if (distance1 < 0) {
                    // v0 is outside the plane but v1 is inside. Add the intersection point and keep v1.
                    Vector3 v = vector0.lerp(vector1, distance0 / (distance0 - distance1), this.vertexPool.next());
                    vectorB.add(v);
                    vectorB.add(vector1);
                }
                // Both vectors are outside the plane. Skip it.
            }
        }
    }

    // Writes the maximum projection into out[0] and the minimum into out[1].
    private void projectAxis(PolyhedronShape polyhedronShape, Vector3 position, Quaternion quaternion, Vector3 axis, float[] out) {
        // Rotating the axis into the local frame lets raw vertices be projected directly;
        // position·axis then shifts the interval to world terms.
        Transform.worldDirectionToLocal(quaternion, axis, this.localAxis);

        float minVal = Float.MAX_VALUE;
        float maxVal = -Float.MAX_VALUE;

        float aposition = position.dot(axis);

        for (Vector3 vector : polyhedronShape.vertices) {
            float dot = vector.dot(this.localAxis);

            if (dot > maxVal) {
                maxVal = dot;
            }

            if (dot < minVal) {
                minVal = dot;
            }
        }

        // min exceeds max only when there are no vertices; the swap then yields the whole float
        // range, so that shape is never separated.
        if (minVal > maxVal) {
            float temp = maxVal;
            maxVal = minVal;
            minVal = temp;
        }

        out[0] = maxVal + aposition;
        out[1] = minVal + aposition;
    }

    public float getMinDepth() {
        return this.minDepth;
    }

    public void setMinDepth(float minDepth) {
        this.minDepth = minDepth;
    }

    public float getMaxDepth() {
        return this.maxDepth;
    }

    public void setMaxDepth(float maxDepth) {
        this.maxDepth = maxDepth;
    }
}
