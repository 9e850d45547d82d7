/*
 * Works in the polyhedron's local frame. For each face it takes the capsule's support point
 * opposite the face normal and measures that point's signed distance above the face plane. Among
 * faces where that distance is below the radius, it keeps the one with the largest distance. If
 * the support point lies over that face, the contact is on the face; otherwise the capsule segment
 * is tested against each edge of the face. The result is converted back to world space and added
 * as one contact when the depth is at or below zero.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class CapsulePolyhedronCollisionDetector extends CollisionDetector {

    public CapsulePolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion rotationA, Quaternion rotationB) {
        CapsuleShape capsule = (CapsuleShape) shapeA;
        PolyhedronShape polyhedron = (PolyhedronShape) shapeB;
        boolean collided = false;

        Vector3 point = Vector3Pool.get();
        Vector3 normal = Vector3Pool.get();
        Vector3 relativePosition = Vector3Pool.get();
        Vector3 relativeNormal = Vector3Pool.get();
        Vector3 relativePoint = Vector3Pool.get();

        Quaternion rotationBInA = QuaternionPool.get();
        Quaternion rotationAInB = QuaternionPool.get();
        // rotationBInA brings face normals into the capsule's frame for the support query.
        // rotationAInB and relativePosition place capsule points in the polyhedron's frame.
        Transform.worldQuaternionToLocal(rotationA, rotationB, rotationBInA);
        Transform.worldQuaternionToLocal(rotationB, rotationA, rotationAInB);
        Transform.worldPointToLocal(positionB, rotationB, positionA, relativePosition);

        // Starts at the lowest float so that the first face that qualifies is always taken.
        float depth = -Float.MAX_VALUE;
        int faceIndex = -1;

        for (short i = 0; i < polyhedron.faces.length; i++) {
            relativeNormal.copy(polyhedron.normals[i]).applyQuaternion(rotationBInA);
            // negate changes relativeNormal in place, so the support query looks opposite the face
            // normal, toward the face.
            capsule.getSupportPoint(relativeNormal.negate(), relativePoint);
            relativePoint.transform(relativePosition, rotationAInB);

            // relativeNormal is reused here as scratch for the vector from the face's first vertex
            // to the support point.
            relativeNormal.subVectors(relativePoint, polyhedron.vertices[polyhedron.faces[i][0]]);

            float currentDepth = relativeNormal.dot(polyhedron.normals[i]);
            // Keeps the least negative distance, which is the face the capsule penetrates least.
            // For example, distances of -0.3 and -0.05 select the -0.05 face.
            if (currentDepth < capsule.radius && currentDepth > depth) {
                depth = currentDepth;
                faceIndex = i;
                point.copy(relativePoint);
            }
        }

        // A faceIndex of -1 means every face's distance was at least the radius, so no contact is
        // possible.
        if (faceIndex >= 0) {

            short[] face = polyhedron.faces[faceIndex];
            Vector3 faceNormal = polyhedron.normals[faceIndex];
            boolean pointInPolygon = PolyhedronShape.isPointInPolygon(point, polyhedron.vertices, face, faceNormal);

            if (pointInPolygon) {

                // Moves the support point back along the normal by its depth, which puts it on the
                // face plane.
                point.multiplyAdd(-depth, faceNormal);
                normal.copy(faceNormal);

            } else {

                float sqRadius = capsule.radius * capsule.radius;
                // In the edge branch, the smallest depth wins, meaning the deepest edge. If no
                // edge comes within the radius, depth stays at the maximum float and no contact is
                // added.
                depth = Float.MAX_VALUE;

                Vector3 p1 = Vector3Pool.get();
                Vector3 p2 = Vector3Pool.get();
                capsule.getCapPoint1(p1).transform(relativePosition, rotationAInB);
                capsule.getCapPoint2(p2).transform(relativePosition, rotationAInB);

                for (short i = 0; i < face.length; i++) {
                    Vector3 ca = polyhedron.vertices[face[i]];
                    Vector3 cb = polyhedron.vertices[face[(i + 1) % face.length]];

                    // The two scratch vectors receive the closest point on the edge and the
                    // closest point on the capsule segment.
                    Line3.closestPointToLine(ca, cb, p1, p2, relativeNormal /* pointA */, relativePoint /* pointB */);

                    float sqDistance = relativeNormal.distanceToSq(relativePoint);
                    if (sqDistance < sqRadius) {
                        // Negative because the squared distance is below the squared radius. For
                        // example, a distance of 0.2 with radius 0.5 gives -0.3.
                        float newDepth = (float) Math.sqrt(sqDistance) - capsule.radius;
                        if (newDepth < depth) {
                            depth = newDepth;
                            point.copy(relativeNormal);
                            normal.subVectors(relativePoint, relativeNormal).normalize();
                        }
                    }
                }

                Vector3Pool.free(p1).free(p2);
            }

            // In the face branch, a positive depth means the support point is above the face, so
            // the shapes are apart.
            if (depth <= 0.0f) {
                point.transform(positionB, rotationB);
                normal.applyQuaternion(rotationB);

                ContactConstraint contact = narrowphase.createContactConstraint();
                contact.setPenetrationDepth(depth);

                // The outward face normal is negated so that the stored normal points from the
                // capsule into the polyhedron.
                normal.negate(contact.normal);
                // point + normal × depth steps back from the contact point to the capsule's
                // deepest point. In the face branch this recovers the original support point.
                normal.multiply(depth, contact.localPointA).add(point).sub(contact.bodyA.position);
                point.sub(contact.bodyB.position, contact.localPointB);

                narrowphase.addContactConstraint(contact);
                collided = true;
            }
        }

        Vector3Pool.free(point).free(normal).free(relativePosition).free(relativeNormal).free(relativePoint);
        QuaternionPool.free(rotationBInA).free(rotationAInB);
        return collided;
    }
}
