package com.pelmerio.bricks3dengine.math;

/**
 * Ray is used for raycasting. Ray is an
 * infinite line starting at an origin point and going in a direction indefinitely.
 */
public abstract class Ray {
    /**
     * Scratch vectors shared by every call. Each method that writes them is static synchronized,
     * so those calls serialize on Ray.class and no result may be kept in them across calls.
     */
    private static final Vector3 edge1 = new Vector3();
    private static final Vector3 edge2 = new Vector3();
    private static final Vector3 normal = new Vector3();
    private static final Vector3 tmpVector = new Vector3();

    /**
     * Calculates the point where the ray intersects the triangle.
     *
     * @param rayOrigin           The ray origin.
     * @param rayDirection        The ray direction.
     * @param vertexA             The triangle point A.
     * @param vertexB             The triangle point B.
     * @param vertexC             The triangle point C.
     * @param backfaceCulling     Whether the back faces should be ignored or not.
     * @param target Where to copy the result.
     * @return The point where the ray intersects the triangle.
     */
    public static Vector3 intersectTriangle(Vector3 rayOrigin, Vector3 rayDirection, Vector3 vertexA, Vector3 vertexB,
                                            Vector3 vertexC, boolean backfaceCulling, Vector3 target) {
        // NaN means no hit. target is only written on a hit, and a new Vector3 is allocated when
        // target is null.
        final float distance = intersectTriangle(rayOrigin, rayDirection, vertexA, vertexB, vertexC, backfaceCulling);
        final Vector3 result;
        if (!Float.isNaN(distance)) {
            if (target == null) target = new Vector3();
            // Hit point = origin + direction * distance, so distance is in units of rayDirection's
            // length: with direction (0,0,2) and distance 3 the point lies 6 units away.
            rayDirection.multiply(distance, target).add(rayOrigin);
            result = target;
        } else result = null;
        return result;
    }

    /**
     * Calculates the distance from the origin of the ray to the point where it intersects the triangle.
     *
     * @param rayOrigin           The ray origin.
     * @param rayDirection        The ray direction.
     * @param vertexA             The triangle point A.
     * @param vertexB             The triangle point B.
     * @param vertexC             The triangle point C.
     * @param backfaceCulling     Whether the back faces should be ignored or not.
     * @return The distance from the origin of the ray to the point where it intersects the triangle.
     */
    public static synchronized float intersectTriangle(Vector3 rayOrigin, Vector3 rayDirection, Vector3 vertexA,
                                                       Vector3 vertexB, Vector3 vertexC, boolean backfaceCulling) {
        // These locals alias the shared scratch vectors. The cross products below overwrite edge2
        // and edge1, so normal must be computed from them first, and neither holds an edge
        // afterwards.
        Vector3 edge1 = Ray.edge1.subVectors(vertexB, vertexA);
        Vector3 edge2 = Ray.edge2.subVectors(vertexC, vertexA);
        Vector3 normal = Ray.normal.crossVectors(edge1, edge2);

        // D·N is positive when the ray runs along the normal of A,B,C, toward the back face. Zero
        // means the ray is parallel to the plane, which counts as a miss even when the ray lies in
        // it.
        float ddn = rayDirection.dot(normal);
        float sign;

        // sign makes ddn positive so the tests below can compare against it without dividing.
        if (ddn > 0) {
            if (backfaceCulling) return Float.NaN;
            sign = 1;
        } else if (ddn < 0) {
            sign = -1;
            ddn = -ddn;
        } else {
            return Float.NaN;
        }

        Vector3 tempVector = Ray.tmpVector.subVectors(rayOrigin, vertexA);

        // Scaled barycentric coordinate; it must lie in [0, ddn], with the division by ddn
        // deferred to the end. Example: A=(0,0,0), B=(1,0,0), C=(0,1,0), origin (0.2,0.2,1),
        // direction (0,0,-1) gives ddn 1 after the flip and 0.2 here.
        final float DQxE2 = rayDirection.dot(edge2.crossVectors(tempVector, edge2)) * sign;
        if (DQxE2 < 0) {
            return Float.NaN;
        }

        // Second coordinate, also 0.2 in the example. A sum above ddn puts the hit outside the
        // triangle.
        final float DE1xQ = rayDirection.dot(edge1.cross(tempVector)) * sign;
        if (DE1xQ < 0 || DQxE2 + DE1xQ > ddn) {
            return Float.NaN;
        }

        // QdN is the hit distance times ddn; a negative value means the triangle is behind the
        // origin. In the example it is 1, so 1 is returned.
        final float QdN = -sign * tempVector.dot(normal);
        if (QdN < 0) {
            return Float.NaN;
        }

        return QdN / ddn;
    }

    /**
     * Calculates the point where the ray intersects the plane.
     *
     * @param origin    The ray origin.
     * @param direction The ray direction.
     * @param plane     The plane.
     * @param target Where to copy the result.
     * @return The point where the ray intersects the plane.
     */
    public static Vector3 intersectPlane(Vector3 origin, Vector3 direction, Plane plane, Vector3 target) {
        return intersectPlane(origin, direction, plane.normal, plane.constant, target);
    }

    /**
     * Calculates the point where the ray intersects the plane.
     *
     * @param origin     The ray origin.
     * @param direction  The ray direction.
     * @param planeNormal   The plane normal.
     * @param planeConstant The plane constant.
     * @param target        Where to copy the result.
     * @return The point where the ray intersects the plane.
     */
    public static Vector3 intersectPlane(Vector3 origin, Vector3 direction, Vector3 planeNormal, float planeConstant,
                                         Vector3 target) {
        // Same contract as the triangle overload: null on a miss, target filled or allocated on a
        // hit.
        final float distance = intersectPlane(origin, direction, planeNormal, planeConstant);
        final Vector3 result;
        if (!Float.isNaN(distance)) {
            if (target == null) target = new Vector3();
            direction.multiply(distance, target).add(origin);
            result = target;
        } else result = null;
        return result;
    }

    /**
     * Calculates the distance from the origin of the ray to the point where it intersects the plane.
     *
     * @param origin     The ray origin.
     * @param direction  The ray direction.
     * @param planeNormal   The plane normal.
     * @param planeConstant The plane constant.
     * @return The distance from the origin of the ray to the point where it intersects the plane.
     */
    public static float intersectPlane(Vector3 origin, Vector3 direction, Vector3 planeNormal,
                                       float planeConstant) {
        // The plane satisfies N·P + constant = 0. A denominator of exactly zero means the ray is
        // parallel, and it hits at distance 0 only when the origin lies exactly on the plane.
        float denominator = planeNormal.dot(direction);
        if (denominator == 0.0f) {
            return planeNormal.dot(origin) + planeConstant == 0.0f ? 0.0f : Float.NaN;
        }
        // Example: normal (0,1,0), constant -2 (plane y = 2), origin at zero, direction (0,1,0)
        // gives -(0 - 2) / 1 = 2. Negative distances lie behind the origin and become NaN.
        float distance = -(origin.dot(planeNormal) + planeConstant) / denominator;
        return distance >= 0.0f ? distance : Float.NaN;
    }

    /**
     * Calculates the point where the ray intersects the box.
     *
     * @param origin    The ray origin.
     * @param direction The ray direction.
     * @param box       The box.
     * @param target Where to copy the result.
     * @return The point where the ray intersects the box.
     */
    public static Vector3 intersectBox(Vector3 origin, Vector3 direction, Box3 box, Vector3 target) {
        final float distance = intersectBox(origin, direction, box);
        final Vector3 result;
        if (!Float.isNaN(distance)) {
            if (target == null) target = new Vector3();
            direction.multiply(distance, target).add(origin);
            result = target;
        } else result = null;
        return result;
    }

    /**
     * Calculates the distance from the origin of the ray to the point where it intersects the box.
     *
     * @param origin    The ray origin.
     * @param direction The ray direction.
     * @param box       The box.
     * @return The distance from the origin of the ray to the point where it intersects the box.
     */
    public static float intersectBox(Vector3 origin, Vector3 direction, Box3 box) {
        // Slab test: each axis gives an entry/exit interval along the ray, and the hit is the
        // overlap of all three.
        float tmin, tmax, tymin, tymax, tzmin, tzmax;

        // A zero component gives ±Infinity rather than an exception, so axis-parallel rays pass
        // through; -0 gives -Infinity and takes the swapped branch. An origin exactly on a face
        // with a zero component yields 0 * Infinity = NaN.
        float invdirx = 1.0f / direction.x;
        float invdiry = 1.0f / direction.y;
        float invdirz = 1.0f / direction.z;

        // A negative direction enters through the max face first, so the bounds are swapped to
        // keep tmin <= tmax.
        if (invdirx >= 0) {
            tmin = (box.min.x - origin.x) * invdirx;
            tmax = (box.max.x - origin.x) * invdirx;
        } else {
            tmin = (box.max.x - origin.x) * invdirx;
            tmax = (box.min.x - origin.x) * invdirx;
        }

        if (invdiry >= 0) {
            tymin = (box.min.y - origin.y) * invdiry;
            tymax = (box.max.y - origin.y) * invdiry;
        } else {
            tymin = (box.max.y - origin.y) * invdiry;
            tymax = (box.min.y - origin.y) * invdiry;
        }

        // Disjoint x and y intervals mean a miss. Comparisons with NaN are false, so a NaN bound
        // never rejects here.
        if ((tmin > tymax) || (tymin > tmax)) return Float.NaN;

        // tmin != tmin is true only for NaN; a NaN bound is replaced by the other axis's value.
        if (tymin > tmin || tmin != tmin) tmin = tymin;

        if (tymax < tmax || tmax != tmax) tmax = tymax;

        if (invdirz >= 0) {
            tzmin = (box.min.z - origin.z) * invdirz;
            tzmax = (box.max.z - origin.z) * invdirz;
        } else {
            tzmin = (box.max.z - origin.z) * invdirz;
            tzmax = (box.min.z - origin.z) * invdirz;
        }

        if ((tmin > tzmax) || (tzmin > tmax)) return Float.NaN;

        if (tzmin > tmin || tmin != tmin) tmin = tzmin;

        if (tzmax < tmax || tmax != tmax) tmax = tzmax;

        //return point closest to the ray (positive side)
        if (tmax < 0) return Float.NaN;
        // Inside the box tmin is negative, so the exit distance tmax is returned.
        return tmin >= 0 ? tmin : tmax;
    }

    /**
     * Calculates the point where the ray intersects the sphere.
     *
     * @param origin    The ray origin.
     * @param direction The ray direction.
     * @param sphere    The sphere.
     * @param target Where to copy the result.
     * @return The point where the ray intersects the sphere.
     */
    public static Vector3 intersectSphere(Vector3 origin, Vector3 direction, Sphere sphere, Vector3 target) {
        return intersectSphere(origin, direction, sphere.center, sphere.radius, target);
    }

    /**
     * Calculates the point where the ray intersects the sphere.
     *
     * @param origin       The ray origin.
     * @param direction    The ray direction.
     * @param sphereCenter The sphere center.
     * @param radius       The sphere radius.
     * @param target Where to copy the result.
     * @return The point where the ray intersects the sphere.
     */
    public static Vector3 intersectSphere(Vector3 origin, Vector3 direction, Vector3 sphereCenter, float radius,
                                          Vector3 target) {
        final float distance = intersectSphere(origin, direction, sphereCenter, radius);
        final Vector3 result;
        if (!Float.isNaN(distance)) {
            if (target == null) target = new Vector3();
            direction.multiply(distance, target).add(origin);
            result = target;
        } else result = null;
        return result;
    }

    /**
     * Calculates the distance from the origin of the ray to the point where it intersects the sphere.
     *
     * @param origin       The ray origin.
     * @param direction    The ray direction.
     * @param sphereCenter The sphere center.
     * @param radius       The sphere radius.
     * @return The distance from the origin of the ray to the point where it intersects the sphere.
     */
    public static synchronized float intersectSphere(Vector3 origin, Vector3 direction, Vector3 sphereCenter,
                                                     float radius) {
        // Alias of the shared scratch vector, which is why the method is synchronized.
        Vector3 v1 = Ray.tmpVector;

        v1.subVectors(sphereCenter, origin);
        // tca projects the center onto the ray. direction must be unit length for d2 to be the
        // squared center-to-line distance and for t0 and t1 to be distances.
        float tca = v1.dot(direction);
        float d2 = v1.lengthSq() - tca * tca;

        float radius2 = radius * radius;

        // The ray line passes outside. A tangent ray (d2 == radius2) gives thc 0 and t0 == t1.
        if (d2 > radius2) return Float.NaN;

        // Example: origin at zero, direction (0,0,1), center (0,0,5), radius 1 gives tca 5, d2 0,
        // thc 1, so t0 4, t1 6 and 4 is returned. With the center at the origin, t0 is -1 and 1 is
        // returned.
        float thc = (float) Math.sqrt(radius2 - d2);

        // t0 = first intersect point - entrance on front of sphere
        float t0 = tca - thc;

        // t1 = second intersect point - exit point on back of sphere
        float t1 = tca + thc;

        // test to see if both t0 and t1 are behind the ray - if so, return NaN
        if (t0 < 0 && t1 < 0) return Float.NaN;

        // test to see if t0 is behind the ray:
        // if it is, the ray is inside the sphere, so return the second exit point scaled by t1,
        // in order to always return an intersect point that is in front of the ray.
        if (t0 < 0) return t1;

        // else t0 is in front of the ray, so return the first collision point scaled by t0
        return t0;
    }

    /**
     * Calculates the squared distance from the point to the ray.
     *
     * @param origin    The ray origin.
     * @param direction The ray direction.
     * @param point     The point to compute the distance to.
     * @return The squared distance from the point to the ray.
     */
    public static synchronized float distanceToSq(Vector3 origin, Vector3 direction, Vector3 point) {
        final Vector3 v1 = Ray.tmpVector;

        // Projection of point onto the ray. A negative value puts the point behind the origin,
        // which is then the nearest ray point.
        final float directionDistance = v1.subVectors(point, origin).dot(direction);

        if (directionDistance < 0) return origin.distanceToSq(point);

        // v1 is reused for the foot point only after directionDistance is taken from it. Example:
        // origin at zero, direction (1,0,0), point (3,4,0) gives foot (3,0,0) and 16; point
        // (-3,4,0) gives 25 from the origin.
        direction.multiply(directionDistance, v1).add(origin);

        return v1.distanceToSq(point);
    }

    /**
     * Calculates the distance from the point to the ray.
     *
     * @param origin    The ray origin.
     * @param direction The ray direction.
     * @param point     The point to compute the distance to.
     * @return The distance from the point to the ray.
     */
    public static float distanceTo(Vector3 origin, Vector3 direction, Vector3 point) {
        // Not synchronized itself; the scratch vector is guarded inside distanceToSq.
        return (float) Math.sqrt(distanceToSq(origin, direction, point));
    }
}
