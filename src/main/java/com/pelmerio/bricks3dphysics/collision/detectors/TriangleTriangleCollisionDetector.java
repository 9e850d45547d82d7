/*
 * Tests two triangles, using the first three vertices and first normal of each polyhedron moved
 * into world space. It returns early when all of one triangle's vertices lie strictly on one side
 * of the other's plane. Otherwise both triangles are projected onto the line where the planes
 * meet, and each triangle's crossing interval on that line is worked out. Overlapping intervals
 * count as a hit: a vertex of one triangle and its nearest point on the other give one contact
 * constraint. All pooled vectors are freed on each return path.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class TriangleTriangleCollisionDetector extends CollisionDetector {

    public TriangleTriangleCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                   Quaternion rotationA, Quaternion rotationB) {
        PolyhedronShape polyA = (PolyhedronShape) shapeA;
        PolyhedronShape polyB = (PolyhedronShape) shapeB;
        boolean hit = false;

        // Each vertex is moved into world space by its body's position and rotation, into a vector
        // taken from the pool.
        Vector3 pointA1 = polyA.vertices[0].transform(positionA, rotationA, Vector3Pool.get());
        Vector3 pointA2 = polyA.vertices[1].transform(positionA, rotationA, Vector3Pool.get());
        Vector3 pointA3 = polyA.vertices[2].transform(positionA, rotationA, Vector3Pool.get());

        Vector3 normalA = Vector3Pool.get().copy(polyA.normals[0]);
        normalA.applyQuaternion(rotationA);
        // Plane offset chosen so that normal·p + origin is zero for points on A's plane.
        float originA = -normalA.dot(pointA1);

        Vector3 pointB1 = polyB.vertices[0].transform(positionB, rotationB, Vector3Pool.get());
        Vector3 pointB2 = polyB.vertices[1].transform(positionB, rotationB, Vector3Pool.get());
        Vector3 pointB3 = polyB.vertices[2].transform(positionB, rotationB, Vector3Pool.get());

        Vector3 normalB = Vector3Pool.get().copy(polyB.normals[0]);
        normalB.applyQuaternion(rotationB);
        float originB = -normalB.dot(pointB1);

        // Check the side of A relative to the B plane.
        float distA1 = normalB.dot(pointA1) + originB;
        float distA2 = normalB.dot(pointA2) + originB;
        float distA3 = normalB.dot(pointA3) + originB;
        // The inequalities are strict, so a vertex lying exactly on the plane blocks the early
        // rejection.
        boolean isSameSideA = distA1 > 0 && distA2 > 0 && distA3 > 0;
        boolean isSameSideB = distA1 < 0 && distA2 < 0 && distA3 < 0;
        if (isSameSideA || isSameSideB) {
            Vector3Pool.free(pointA1).free(pointA2).free(pointA3);
            Vector3Pool.free(pointB1).free(pointB2).free(pointB3);
            Vector3Pool.free(normalA).free(normalB);
            return false;
        }

        // Check the side of B relative to the A plane.
        float distB1 = normalA.dot(pointB1) + originA;
        float distB2 = normalA.dot(pointB2) + originA;
        float distB3 = normalA.dot(pointB3) + originA;
        isSameSideA = distB1 > 0 && distB2 > 0 && distB3 > 0;
        isSameSideB = distB1 < 0 && distB2 < 0 && distB3 < 0;
        if (isSameSideA || isSameSideB) {
            Vector3Pool.free(pointA1).free(pointA2).free(pointA3);
            Vector3Pool.free(pointB1).free(pointB2).free(pointB3);
            Vector3Pool.free(normalA).free(normalB);
            return false;
        }

        // Calculate the line of intersection between the two planes.
        Vector3 lineAxis = Vector3Pool.get().crossVectors(normalA, normalB).normalize();

        // Projections of the triangle vertices onto the line of intersection
        float distA1_ = lineAxis.dot(pointA1);
        float distA2_ = lineAxis.dot(pointA2);
        float distA3_ = lineAxis.dot(pointA3);
        float distB1_ = lineAxis.dot(pointB1);
        float distB2_ = lineAxis.dot(pointB2);
        float distB3_ = lineAxis.dot(pointB3);

        Vector3Pool.free(lineAxis);

        // Reorder vertices to ensure the one on the opposite side of the rest is at the top.
        if (Mathf.sign(distA1) == Mathf.sign(distA2)) {
            Vector3 swap = pointA2;
            pointA2 = pointA3;
            pointA3 = pointA1;
            pointA1 = swap;

            float s = distA3;
            distA3 = distA1;
            distA1 = s;

            s = distA3_;
            distA3_ = distA1_;
            distA1_ = s;
        } else if (Mathf.sign(distA1) == Mathf.sign(distA3)) {
            float s = distA2;
            distA2 = distA1;
            distA1 = s;

            s = distA2_;
            distA2_ = distA1_;
            distA1_ = s;
        } else {
            Vector3 swap = pointA2;
            pointA2 = pointA1;
            pointA1 = swap;
        }

        if (Mathf.sign(distB1) == Mathf.sign(distB2)) {
            Vector3 swap = pointB2;
            pointB2 = pointB3;
            pointB3 = pointB1;
            pointB1 = swap;

            float s = distB3;
            distB3 = distB1;
            distB1 = s;

            s = distB3_;
            distB3_ = distB1_;
            distB1_ = s;
        } else if (Mathf.sign(distB1) == Mathf.sign(distB3)) {
            float s = distB2;
            distB2 = distB1;
            distB1 = s;

            s = distB2_;
            distB2_ = distB1_;
            distB1_ = s;
        } else {
            Vector3 swap = pointB2;
            pointB2 = pointB1;
            pointB1 = swap;
        }

        // Calculate the intervals on the line of intersection for both triangles.
        float intervalA1 = distA1_ + (distA2_ - distA1_) * (distA1 / (distA1 - distA2));
        float intervalA2 = distA1_ + (distA3_ - distA1_) * (distA1 / (distA1 - distA3));
        float intervalB1 = distB1_ + (distB2_ - distB1_) * (distB1 / (distB1 - distB2));
        float intervalB2 = distB1_ + (distB3_ - distB1_) * (distB1 / (distB1 - distB3));

        // A's interval is ordered so that intervalA1 is the lower end.
        if (intervalA1 > intervalA2) {
            Vector3 swap = pointA1;
            pointA1 = pointA3;
            pointA3 = swap;

            float s = intervalA1;
            intervalA1 = intervalA2;
            intervalA2 = s;
        }

        // B's interval values are ordered the same way.
        if (intervalB1 > intervalB2) {
            float s = intervalB1;
            intervalB1 = intervalB2;
            intervalB2 = s;
        } else {
            Vector3 swap = pointB1;
            pointB1 = pointB3;
            pointB3 = swap;
        }

        // Check for potential collision between triangles (calculating the interaction between two intervals).
        boolean interactionAB = (intervalA1 >= intervalB1 && intervalA1 <= intervalB2)
                || (intervalA2 >= intervalB1 && intervalA2 <= intervalB2)
                || (intervalB1 >= intervalA1 && intervalB1 <= intervalA2)
                || (intervalB2 >= intervalA1 && intervalB2 <= intervalA2);

        // The four endpoint tests also cover one interval lying wholly inside the other. For
        // example, A [1.6, 2.4] and B [2.0, 3.0] overlap because 2.0 lies in A.
        if (interactionAB) {
            hit = true;

            Vector3 vertexA = Vector3Pool.get();
            Vector3 closestOnB = Vector3Pool.get();
            Vector3 closestOnA = Vector3Pool.get();
            Vector3 vertexB = Vector3Pool.get();

            // Pick a vertex of A that lies inside B and its closest point on B.
            boolean hasPointA;
            // A2 is taken if it lies on or behind B's plane. If not, A1 is taken when intervalA1
            // falls inside B's interval, then A3 when intervalA2 does; failing all three, A has no
            // candidate.
            if (normalB.dot(pointA2) + originB <= 0) {
                Triangle.closestPointToPoint(pointA2, pointB2, pointB3, pointB1, closestOnB);
                vertexA.copy(pointA2);
                hasPointA = true;
            } else if (intervalA1 >= intervalB1 && intervalA1 <= intervalB2) {
                Triangle.closestPointToPoint(pointA1, pointB2, pointB3, pointB1, closestOnB);
                vertexA.copy(pointA1);
                hasPointA = true;
            } else if (!(intervalA2 >= intervalB1) || !(intervalA2 <= intervalB2)) {
                hasPointA = false;
            } else {
                Triangle.closestPointToPoint(pointA3, pointB2, pointB3, pointB1, closestOnB);
                vertexA.copy(pointA3);
                hasPointA = true;
            }

            // Pick a vertex of B that lies inside A and its closest point on A.
            boolean hasPointB;
            // Same choice for B against A's plane, with B3 tied to intervalB1 and B1 tied to
            // intervalB2.
            if (normalA.dot(pointB2) + originA <= 0) {
                Triangle.closestPointToPoint(pointB2, pointA2, pointA1, pointA3, closestOnA);
                vertexB.copy(pointB2);
                hasPointB = true;
            } else if (intervalB1 >= intervalA1 && intervalB1 <= intervalA2) {
                Triangle.closestPointToPoint(pointB3, pointA2, pointA1, pointA3, closestOnA);
                vertexB.copy(pointB3);
                hasPointB = true;
            } else if (!(intervalB2 >= intervalA1) || !(intervalB2 <= intervalA2)) {
                hasPointB = false;
            } else {
                Triangle.closestPointToPoint(pointB1, pointA2, pointA1, pointA3, closestOnA);
                vertexB.copy(pointB1);
                hasPointB = true;
            }

            ContactConstraint contactConstraint = narrowphase.createContactConstraint();
            // B's pair is used when it exists and A's pair is either missing or not strictly
            // closer by squared distance, so ties go to B; otherwise A's pair is used.
            if (hasPointB && (!hasPointA || !(vertexA.distanceToSq(closestOnB) < closestOnA.distanceToSq(vertexB)))) {
                contactConstraint.localPointA.copy(closestOnA);
                contactConstraint.localPointB.copy(vertexB);
                // For B's pair the normal is B's normal reversed; for A's pair it is A's normal.
                contactConstraint.normal.copy(normalB).negate();
            } else {
                contactConstraint.localPointA.copy(vertexA);
                contactConstraint.localPointB.copy(closestOnB);
                contactConstraint.normal.copy(normalA);
            }

            // Calculate the penetration depth
            vertexA.subVectors(contactConstraint.localPointA, contactConstraint.localPointB);
            contactConstraint.setPenetrationDepth(-vertexA.dot(contactConstraint.normal));

            // Transform positions to local space.
            contactConstraint.localPointA.sub(contactConstraint.bodyA.position);
            contactConstraint.localPointB.sub(contactConstraint.bodyB.position);

            narrowphase.addContactConstraint(contactConstraint);

            Vector3Pool.free(vertexA).free(closestOnB).free(closestOnA).free(vertexB);
        }

        Vector3Pool.free(pointA1).free(pointA2).free(pointA3);
        Vector3Pool.free(pointB1).free(pointB2).free(pointB3);
        Vector3Pool.free(normalA).free(normalB);

        return hit;
    }
}
