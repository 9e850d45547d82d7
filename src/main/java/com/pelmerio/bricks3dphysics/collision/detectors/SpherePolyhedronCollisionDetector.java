/*
 * Finds the contact between a sphere, taken as shapeA with its bounding radius as the radius, and
 * a polyhedron given as shapeB. The sphere center is moved into the polyhedron's local space, and
 * the face whose plane lies within one radius of it and has the largest signed distance is chosen.
 * If the center projects inside that face, the contact point is the projection; if not, it is the
 * nearest point on the face's edges that lies within the radius. When the separation is no more
 * than the radius, one contact constraint is built in world space and the method returns true;
 * every pooled vector is returned before exit.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class SpherePolyhedronCollisionDetector extends CollisionDetector {

    public SpherePolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                   Quaternion rotationA, Quaternion rotationB) {
        // Only shapeB is cast; shapeA is used solely through its boundingRadius, as a sphere.
        PolyhedronShape polyA = (PolyhedronShape) shapeB;
        Vector3 localSphereCenter = Vector3Pool.get();
        Vector3 v1 = Vector3Pool.get();

        boolean hit = false;

        // Working in B's local space lets the stored vertices, faces and normals be used without
        // transforming each one.
        Transform.worldPointToLocal(positionB, rotationB, positionA, localSphereCenter);

        int bestFace = -1;
        float bestDotProduct = -Float.MAX_VALUE;

        for (short i = 0; i < polyA.faces.length; i++) {
            // Get plane to face
            v1.subVectors(localSphereCenter, polyA.vertices[polyA.faces[i][0]]);
            // Signed distance of the center from the face plane along its normal, measured from
            // the face's first vertex; it is a true distance when the normal has unit length.
            float dotProduct = v1.dot(polyA.normals[i]);

            // If this plane is more aligned to the sphere's center
            if (dotProduct > -shapeA.boundingRadius && dotProduct < shapeA.boundingRadius && dotProduct > bestDotProduct) {
                bestDotProduct = dotProduct;
                bestFace = i;
            }
        }

        // bestFace stays -1 when no plane is within the radius; then no contact is made and hit
        // stays false.
        if (bestFace >= 0) {
            // Get the face and normal
            short[] face = polyA.faces[bestFace];
            Vector3 normal = polyA.normals[bestFace];

            Vector3 worldPoint = Vector3Pool.get();
            Vector3 worldNormal = Vector3Pool.get();

            float penetration = bestDotProduct;
            if (PolyhedronShape.isPointInPolygon(localSphereCenter, polyA.vertices, face, normal)) {
                // Sphere center is inside at a face, so this is easy
                worldPoint.copy(localSphereCenter).multiplyAdd(-bestDotProduct, normal);
                worldNormal.copy(normal);
            } else {
                // Check each edge
                penetration = Float.MAX_VALUE;
                // Squared distances are compared first so the square root is taken only for edges
                // that are close enough.
                float r2 = shapeA.boundingRadius * shapeA.boundingRadius;

                for (short j = 0; j < face.length; j++) {
                    Vector3 v2 = polyA.vertices[face[j]];
                    // The modulo wraps the last vertex back to the first, which closes the
                    // polygon.
                    Vector3 v3 = polyA.vertices[face[((j + 1) % face.length)]];

                    Line3.closestPointToPoint(localSphereCenter, v2, v3, v1);
                    float d = v1.distanceToSq(localSphereCenter);
                    if (d < r2) {
                        d = (float) Math.sqrt(d);
                        if (d < penetration) {
                            penetration = d;
                            worldPoint.copy(v1);
                            // The normal points from the nearest edge point toward the sphere
                            // center.
                            worldNormal.subVectors(localSphereCenter, worldPoint).normalize();
                        }
                    }
                }
            }

            // Non-positive when touching or overlapping. For example, a distance of 0.4 with
            // radius 1 gives -0.6.
            float penetrationDepth = penetration - shapeA.boundingRadius;
            if (penetrationDepth <= 0) {
                // Create contact
                worldPoint.transform(positionB, rotationB);

                // Transform normal to world space
                worldNormal.applyQuaternion(rotationB);

                // Create the contact constraint
                ContactConstraint contactConstraint = narrowphase.createContactConstraint();
                contactConstraint.setPenetrationDepth(penetrationDepth);
                // The stored contact normal is the reverse of worldNormal.
                worldNormal.negate(contactConstraint.normal);
                // worldPoint plus depth times the normal is the sphere's deepest point. With
                // distance 0.4 and radius 1, the center is at worldPoint + 0.4n, so worldPoint -
                // 0.6n lies exactly one radius below it; the result is stored relative to body A.
                worldNormal.multiply(penetrationDepth, contactConstraint.localPointA).add(worldPoint)
                        .sub(contactConstraint.bodyA.position);
                // The face point is stored relative to body B's position.
                worldPoint.sub(contactConstraint.bodyB.position, contactConstraint.localPointB);
                narrowphase.addContactConstraint(contactConstraint);

                hit = true;
            }

            Vector3Pool.free(worldPoint).free(worldNormal);
        }

        Vector3Pool.free(localSphereCenter).free(v1);

        return hit;
    }
}
