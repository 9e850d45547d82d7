/*
 * Models a sphere centred on the body position whose radius is held in boundingRadius, and every
 * method reads that one field.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A sphere shape.
 */
public class SphereShape extends Shape implements ConvexShape {

    /**
     * Create a sphere shape with a given radius.
     */
    public SphereShape(float radius) {
        super(SPHERE);
        boundingRadius = radius;
    }

    /**
     * Left empty because the constructor already sets the radius.
     */
    @Override
    public void computeBoundingRadius() {
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 out) {
        // Solid-sphere inertia is 2/5·m·r², the same on every axis; mass 5 and radius 1 give 2.
        float m = .4f * mass * boundingRadius * boundingRadius;
        out.set(m);
    }

    @Override
    public Geometry toGeometry() {
        return new SphereGeometry(boundingRadius);
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 out) {
        // The quaternion is ignored because a sphere's box does not change with rotation.
        out.min.copy(position).sub(boundingRadius);
        out.max.copy(position).add(boundingRadius);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 storeOut) {
        // Scaling the unit direction by the radius gives the surface point that lies farthest
        // along it.
        storeOut.copy(direction).normalize().multiply(boundingRadius);
    }
}
