/*
 * Treats A as a plane through positionA whose normal is local +Z rotated by rotationA. It moves
 * each polyhedron vertex into world space and takes its signed distance from the plane. Each
 * vertex on or below the plane adds a contact, with point B at the vertex and point A at the
 * vertex's projection onto the plane. The narrowphase then reduces only the contacts added by this
 * call.
 */
package com.pelmerio.bricks3dphysics.collision.detectors;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

public class PlanePolyhedronCollisionDetector extends CollisionDetector {

    public PlanePolyhedronCollisionDetector(Narrowphase narrowphase) {
        super(narrowphase);
    }

    @Override
    public boolean detectCollision(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB, Quaternion rotationA, Quaternion rotationB) {
        Vector3 normal = Vector3Pool.get();
        Vector3 worldPoint = Vector3Pool.get();
        Vector3 relativePoint = Vector3Pool.get();
        boolean collided = false;

        normal.set(0, 0, 1).applyQuaternion(rotationA);

        PolyhedronShape polyhedron = (PolyhedronShape) shapeB;
        // The count is taken before any contacts are added, so reduceContacts limits its work to
        // this call's contacts.
        int initialContacts = narrowphase.getContactConstraints().size();
        for (Vector3 vertex : polyhedron.vertices) {
            vertex.transform(positionB, rotationB, worldPoint);
            worldPoint.sub(positionA, relativePoint);

            float depth = normal.dot(relativePoint);
            if (depth <= 0.0f) {
                ContactConstraint contact = narrowphase.createContactConstraint();
                contact.setPenetrationDepth(depth);
                // relativePoint is reused here: the normal times depth, subtracted from the
                // vertex, lifts the vertex onto the plane. For example, a vertex 0.2 below gives
                // depth -0.2 and is raised by 0.2.
                normal.multiply(depth, relativePoint);
                worldPoint.sub(relativePoint, relativePoint);
                contact.normal.copy(normal);
                relativePoint.sub(contact.bodyA.position, contact.localPointA);
                worldPoint.sub(contact.bodyB.position, contact.localPointB);
                narrowphase.addContactConstraint(contact);
                collided = true;
            }
        }

        // Runs even when no vertex touched the plane.
        narrowphase.reduceContacts(initialContacts, normal);

        Vector3Pool.free(normal).free(worldPoint).free(relativePoint);
        return collided;
    }
}
