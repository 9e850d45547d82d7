/*
 * Collides a triangle mesh (A) with a heightfield (B) by pairing nearby triangles. Heightfield
 * triangles within the mesh's bounding radius of the mesh center are collected first. For each
 * one, mesh triangles near that triangle's center are collected and tested pairwise with a
 * triangle detector owned by this instance. The scratch lists are cleared after use, and the
 * method returns true if any pair made contact.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

public class TrimeshHeightfieldCollisionDetector extends CollisionDetector {

    /**
     * Reused scratch lists, emptied after each use so they start empty on the next call.
     */
    private final ArrayList<PolyhedronShape> trianglesA = new ArrayList<>();
    private final ArrayList<PolyhedronShape> trianglesB = new ArrayList<>();
    private final TriangleTriangleCollisionDetector collisionDetector;

    public TrimeshHeightfieldCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
        // Owns its triangle detector but gives it the same narrowphase, so contacts go to the same
        // place.
        this.collisionDetector = new TriangleTriangleCollisionDetector(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                                   Quaternion rotationA, Quaternion rotationB) {
        TrimeshShape meshA = (TrimeshShape) shapeA;
        HeightfieldShape fieldB = (HeightfieldShape) shapeB;
        boolean hit = false;

        Vector3 center = Vector3Pool.get();
        // Mesh center in the heightfield's local space, where the heightfield query works.
        Transform.worldPointToLocal(positionB, rotationB, positionA, center);

        fieldB.query(center, shapeA.boundingRadius, trianglesB);

        for (PolyhedronShape triangleB : trianglesB) {
            // Get position of triangle in local space of trimesh.
            ((Box3) triangleB.getTag()).getCenter(center);
            // That center goes from heightfield space to world space, then into the mesh's local
            // space, reusing the same vector.
            Transform.worldPointToLocal(positionA, rotationA, center.transform(positionB, rotationB));
            // The triangle's bounding radius sets how far to search the mesh around it.
            meshA.query(center, triangleB.boundingRadius, trianglesA);

            for (PolyhedronShape triangleA : trianglesA) {
                if (collisionDetector.detectCollision(triangleA, triangleB, positionA, positionB, rotationA, rotationB)) hit = true;
            }

            // Cleared for each heightfield triangle so mesh triangles do not build up across
            // iterations.
            trianglesA.clear();
        }

        Vector3Pool.free(center);

        trianglesB.clear();

        return hit;
    }
}
