package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The Shape class describes a collision shape without position or rotation, to be used inside a body.
 */
public abstract class Shape {

    /**
     * Each type is a distinct bit, so types can be combined in a mask; COMPOUND is 64, which still
     * fits in a positive byte.
     */
    public static final byte SPHERE = 1;
    public static final byte CAPSULE = 1 << 1;
    public static final byte PLANE = 1 << 2;
    public static final byte POLYHEDRON = 1 << 3;
    public static final byte TRIMESH = 1 << 4;
    public static final byte HEIGHTFIELD = 1 << 5;
    public static final byte COMPOUND = 1 << 6;

    public final byte type;

    /**
     * Bounding radius of the shape.
     * <p>
     * A spherical bounding radius centered at the shape's position. This ignores the shape's orientation.
     */
    public float boundingRadius = 0;

    /**
     * Not read by any physics code in this class; it is kept for the caller.
     */
    protected Object tag;

    public Shape(byte type) {
        this.type = type;
    }

    @SuppressWarnings("unused")
    public Object getTag() {
        return tag;
    }

    /**
     * Adds a tag to the shape.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Calculates the bounding radius of the shape.
     */
    public abstract void computeBoundingRadius();

    /**
     * Calculates the local inertia.
     */
    public abstract void computeLocalInertia(float mass, Vector3 out);

    /**
     * Calculates the bounding box of the shape.
     */
    public abstract void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 out);

    /**
     * Create a mesh geometry of the shape.
     */
    public abstract Geometry toGeometry();
}
