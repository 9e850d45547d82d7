package com.pelmerio.bricks3dphysics.core;

/**
 * Friction and restitution used by the contacts of a body or a shape.
 */
public class ContactMaterial {

    /**
     * The default values are friction 0.3 and restitution 0.01. Restitution has no setter, so it
     * is fixed once constructed.
     */
    private float friction = 0.3f;

    private float restitution = 0.01f;

    public ContactMaterial() {
    }

    public ContactMaterial(float friction, float restitution) {
        this.friction = friction;
        this.restitution = restitution;
    }

    public float getFriction() {
        return friction;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public float getRestitution() {
        return restitution;
    }
}
