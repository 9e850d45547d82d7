package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

/**
 * A contact between two shapes of two bodies, as the contact listeners receive it.
 */
public class ContactDetails {

    public Body bodyA;

    public Body bodyB;

    public ShapeChild shapeA;

    public ShapeChild shapeB;

    /**
     * The contact points of the step (filled only while a contact listener is registered).
     */
    public final ArrayList<ContactConstraint> contactConstraints = new ArrayList<>();

    /**
     * Returns this so the call can be chained.
     */
    public ContactDetails set(Body bodyA, Body bodyB, ShapeChild shapeA, ShapeChild shapeB) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.shapeA = shapeA;
        this.shapeB = shapeB;
        return this;
    }

    public ContactDetails destroy() {
        bodyA = null;
        bodyB = null;
        shapeA = null;
        shapeB = null;
        // Drops the references but keeps the object and its list, so it can be reused.
        contactConstraints.clear();
        return this;
    }
}
