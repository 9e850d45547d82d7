package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;

/**
 * A child of a compound shape.
 */
public class ShapeChild {

    /**
     * Shared by all instances, so ids count up from 0 in construction order.
     */
    private static int instanceCount = 0;

    public final int id;
    public final Shape shape;
    public final Vector3 position;
    public final Quaternion quaternion;

    private ContactMaterial contactMaterial;

    private Object tag;

    public ShapeChild(Shape shape, Vector3 position, Quaternion quaternion) {
        id = instanceCount++;
        // The inputs are copied into the child's own vectors, so later changes to the arguments do
        // not move the child. A null argument leaves the default value.
        this.position = new Vector3();
        this.quaternion = new Quaternion();
        this.shape = shape;

        if (position != null) {
            this.position.copy(position);
        }

        if (quaternion != null) {
            this.quaternion.copy(quaternion);
        }
    }

    @SuppressWarnings("unused")
    public Object getTag() {
        return tag;
    }

    /**
     * Adds a tag to the shape child.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Get the contact material of the shape.
     */
    public ContactMaterial getContactMaterial() {
        return contactMaterial;
    }

    /**
     * Set the contact material of the shape.
     */
    public void setContactMaterial(ContactMaterial contactMaterial) {
        this.contactMaterial = contactMaterial;
    }
}
