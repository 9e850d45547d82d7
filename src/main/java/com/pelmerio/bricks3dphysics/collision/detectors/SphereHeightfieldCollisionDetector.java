/*
 * Finds contacts between a sphere (shapeA) and a heightfield (shapeB) by breaking the heightfield
 * into triangle shapes near the sphere. The sphere's center is moved into the heightfield's local
 * frame, and the heightfield fills the triangles list with triangles inside the sphere's bounding
 * radius. Each triangle then goes to the narrowphase detector at index 9, posed with the
 * heightfield's position and rotation. The list is a reused field and is emptied before returning.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class SphereHeightfieldCollisionDetector extends CollisionDetector {
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();

    public SphereHeightfieldCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion quaternionA, Quaternion quaternionB) {
        HeightfieldShape heightfieldShape = (HeightfieldShape) shapeB;

        Vector3 localPosition = Vector3Pool.get();
        Transform.worldPointToLocal(positionB, quaternionB, positionA, localPosition);

        heightfieldShape.query(localPosition, shapeA.boundingRadius, this.triangles);

        Vector3Pool.free(localPosition);

        CollisionDetector collisionDetector = this.narrowphase.getCollisionDetector(9);
        boolean collided = false;

        // There is no early exit, so every queried triangle is tested; the result is true if any
        // one hit.
        for (PolyhedronShape triangle : this.triangles) {
            if (collisionDetector.detectCollision(shapeA, triangle, positionA, positionB, quaternionA, quaternionB)) {
                collided = true;
            }
        }

        this.triangles.clear();

        return collided;
    }
}
