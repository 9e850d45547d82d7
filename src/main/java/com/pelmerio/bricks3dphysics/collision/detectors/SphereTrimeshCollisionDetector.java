/*
 * Sends a sphere against a triangle mesh by querying the mesh for triangles near the sphere
 * center, in the mesh's local space, and passing each one to a sphere-versus-polyhedron detector
 * fetched from the narrowphase. It returns true if any triangle produced a contact.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

public class SphereTrimeshCollisionDetector extends CollisionDetector {

    /**
     * Scratch list filled by the mesh query and cleared at the end of each call, so it is empty
     * between calls.
     */
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();

    public SphereTrimeshCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                   Quaternion rotationA, Quaternion rotationB) {
        TrimeshShape mesh = (TrimeshShape) shapeB;

        Vector3 localSphereCenter = Vector3Pool.get();
        // The query works in mesh space, so the sphere center is converted from world space first.
        Transform.worldPointToLocal(positionB, rotationB, positionA, localSphereCenter);

        // Find the triangles in the trimesh to check
        mesh.query(localSphereCenter, shapeA.boundingRadius, triangles);

        Vector3Pool.free(localSphereCenter);

        // Check each triangle
        CollisionDetector detector = narrowphase.getCollisionDetector(9);
        boolean hit = false;
        for (PolyhedronShape triangle : triangles) {
            // The loop does not stop at the first hit, so every nearby triangle can add its own
            // contact.
            if (detector.detectCollision(shapeA, triangle, positionA, positionB, rotationA, rotationB)) {
                hit = true;
            }
        }

        triangles.clear();

        return hit;
    }
}
