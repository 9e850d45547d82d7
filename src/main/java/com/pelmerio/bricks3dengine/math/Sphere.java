/*
 * Bounding sphere held as a mutable center and radius. The setters fill it from a point and a
 * diameter, a flat coordinate array or vectors; the center comes from Box3.getCenter and the
 * radius is the distance to the farthest input point. Intersection and containment tests compare
 * squared distances, so no square root is taken. Mutators return this for chaining.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Sphere defined by a center and a radius.
 */
public class Sphere {
    public final Vector3 center;
    public float radius = 0;

    public Sphere() {
        this.center = new Vector3();
    }

    public Sphere(Vector3 center, float radius) {
        // The given vector is kept by reference, so later changes to it move this sphere, and copy
        // and the setters write into it.
        this.center = center;
        this.radius = radius;
    }

    public Sphere setFromPointAndSize(Vector3 point, float size) {
        center.copy(point);
        radius = size * 0.5f;
        return this;
    }

    public Sphere setFromArray(float[] array) {
        Box3.getCenter(array, center);

        float maxRadiusSq = 0f;
        // Steps over x, y, z triples, keeping the largest squared distance so that the square root
        // is taken only once afterwards.
        for (int i = 0; i < array.length; i += 3) {
            float x = center.x - array[i];
            float y = center.y - array[i + 1];
            float z = center.z - array[i + 2];
            maxRadiusSq = Math.max(maxRadiusSq, x * x + y * y + z * z);
        }

        radius = (float) Math.sqrt(maxRadiusSq);

        return this;
    }

    public Sphere setFromPoints(Vector3... points) {
        Box3.getCenter(points, center);

        float maxRadiusSq = 0f;
        for (Vector3 point : points) {
            maxRadiusSq = Math.max(maxRadiusSq, center.distanceToSq(point));
        }

        radius = (float) Math.sqrt(maxRadiusSq);

        return this;
    }

    public boolean intersects(Sphere sphere) {
        return intersects(radius, sphere.radius, center, sphere.center);
    }

    /**
     * Touching spheres count as intersecting: radii 1 and 2 with centers 3 apart give 9 <= 9.
     */
    public static boolean intersects(float radius, float sphereRadius, Vector3 center, Vector3 sphereCenter) {
        float radiusSum = radius + sphereRadius;
        return center.distanceToSq(sphereCenter) <= radiusSum * radiusSum;
    }

    public boolean intersects(Box3 box) {
        return box.intersects(this);
    }

    public boolean contains(Vector3 point) {
        return point.distanceToSq(center) <= radius * radius;
    }

    public Sphere applyMatrix4(float[] m) {
        center.applyMatrix4(m);
        radius *= Matrix4.getMaxScale(m);
        return this;
    }

    public Sphere copy(Sphere sphere) {
        center.copy(sphere.center);
        radius = sphere.radius;
        return this;
    }

    @Override
    public Sphere clone() {
        return new Sphere().copy(this);
    }
}
