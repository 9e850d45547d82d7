/*
 * The abstract base for pairwise shape tests. It holds the narrowphase that the subclasses use to
 * create and add contact constraints and to look up other detectors by index.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public abstract class CollisionDetector {
    protected final Narrowphase narrowphase;

    public CollisionDetector(Narrowphase narrowphase) {
        this.narrowphase = narrowphase;
    }

    public abstract boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion rotationA, Quaternion rotationB);
}
