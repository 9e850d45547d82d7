package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a segment of line in three dimensions.
 */
public class Line3 implements Cloneable<Line3> {
    /**
     * Scratch vectors shared by the static methods. Every method that writes them is static
     * synchronized, so concurrent callers do not overwrite each other's values.
     */
    private static final Vector3 tmpVector1 = new Vector3();
    private static final Vector3 tmpVector2 = new Vector3();
    private static final Vector3 tmpVector3 = new Vector3();

    public final Vector3 start, end;
    private Object tag;

    public Line3() {
        start = new Vector3();
        end = new Vector3();
    }

    /**
     * With safeMode the line stores copies of the given vectors. Without it, the line keeps the
     * caller's objects and later mutates them. A null argument gets a new vector of its own.
     */
    @SuppressWarnings("SameParameterValue")
    protected Line3(@Nullable Vector3 start, @Nullable Vector3 end, boolean safeMode) {
        if (start != null) {
            if (safeMode) {
                start = start.clone();
            }
        } else {
            start = new Vector3();
        }
        this.start = start;

        if (end != null) {
            if (safeMode) {
                end = end.clone();
            }
        } else {
            end = new Vector3();
        }
        this.end = end;
    }

    /**
     * Public construction always copies, so the caller's vectors are never shared with the line.
     */
    public Line3(@NotNull Vector3 start, @NotNull Vector3 end) {
        this(start, end, true);
    }

    public Line3(float x1, float y1, float z1, float x2, float y2, float z2) {
        this.start = new Vector3();
        this.end = new Vector3();

        set(x1, y1, z1, x2, y2, z2);
    }

    public Line3 set(float x1, float y1, float z1, float x2, float y2, float z2) {
        start.set(x1, y1, z1);
        end.set(x2, y2, z2);
        return this;
    }

    public Line3 set(@NotNull Vector3 start, @NotNull Vector3 end) {
        this.start.copy(start);
        this.end.copy(end);
        return this;
    }

    /**
     * Returns the center point of line.
     */
    @NotNull
    public Vector3 getCenter(@NotNull Vector3 result) {
        return result.addVectors(start, end).multiply(0.5f);
    }

    /**
     * Returns true if the line is almost equal to another, in either direction.
     */
    public boolean isAlmostEquals(@NotNull Line3 line) {
        // Direction is ignored: a line and its reverse compare equal.
        return (start.isAlmostEquals(line.start) && end.isAlmostEquals(line.end)) ||
                (start.isAlmostEquals(line.end) && end.isAlmostEquals(line.start));
    }

    /**
     * Returns the center point of line. It creates a temporary vector object.
     */
    @NotNull
    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    /**
     * Returns the length of line.
     */
    public float getSize() {
        return start.distanceTo(end);
    }

    /**
     * Returns half of the line length.
     */
    public float getRadius() {
        return (float) Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2) + Math.pow(end.z - start.z, 2)) * 0.5f;
    }

    /**
     * Returns the line direction.
     */
    @NotNull
    public Vector3 getDirection(@NotNull Vector3 result) {
        return end.sub(start, result).normalize();
    }

    /**
     * Returns the line direction. It creates a temporary vector object.
     */
    @NotNull
    public Vector3 getDirection() {
        return getDirection(new Vector3());
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Line3 copy(@NotNull Line3 value) {
        start.copy(value.start);
        end.copy(value.end);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Line3 clone() {
        return new Line3().copy(this);
    }

    /**
     * Gets the tag of this line.
     */
    @Nullable
    public Object getTag() {
        return this.tag;
    }

    /**
     * Sets the tag of this line.
     */
    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }

    /**
     * Return true if the passed sphere intersects this line segment.
     */
    public boolean intersects(@NotNull Sphere sphere) {
        // Coefficients of |start + f*(end - start) - center|^2 = r^2 as a quadratic in f, where f
        // is 0 at start and 1 at end.
        float a = (float) (Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2) + Math.pow(end.z - start.z, 2));
        float b = 2 * ((end.x - start.x) * (start.x - sphere.center.x) + (end.y - start.y) * (start.y - sphere.center.y) + (end.z - start.z) * (start.z - sphere.center.z));
        float c = (float) (Math.pow(start.x - sphere.center.x, 2) + Math.pow(start.y - sphere.center.y, 2) + Math.pow(start.z - sphere.center.z, 2) - Math.pow(sphere.radius, 2));

        // Discriminant
        float delta = (float) (Math.pow(b, 2) - 4 * a * c);

        if (delta < 0) {
            return false;
        }

        // Tangent case: the single touching point must lie within the segment.
        if (delta == 0) {
            float f = -b / (2 * a);
            return f >= 0 && f <= 1;
        }

        float f1 = (float) ((-b - Math.sqrt(delta)) / (2 * a));
        float f2 = (float) ((-b + Math.sqrt(delta)) / (2 * a));

        // True if either crossing lies on the segment, or if the segment is wholly inside the
        // sphere (f1 < 0 and f2 > 1). Example: (-2,0,0)-(2,0,0) against a unit sphere at the
        // origin gives a 16, b -16, c 3, delta 64, f1 0.25, f2 0.75.
        return (f2 >= 0 && f2 <= 1) || (f1 >= 0 && f1 <= 1) || (f1 < 0 && f2 > 1);
    }

    /**
     * Returns the point where this line intersects with another, or null if they do not intersect.
     */
    @Nullable
    public Vector3 intersectLine(@NotNull Line3 line) {
        float t = intersectLine(start, end, line.start, line.end);

        // Unlike the 2D version there is no infinite mode, so both parameters must fall within the
        // segments.
        return !Float.isNaN(t) ? new Vector3().subVectors(end, start).multiply(t).add(start) : null;
    }

    /**
     * Get the closest point on the line to the passed point.
     */
    @NotNull
    public Vector3 closestPointToPoint(@NotNull Vector3 point) {
        return closestPointToPoint(point, new Vector3());
    }

    /**
     * Get the closest point on the line to the passed point.
     */
    @NotNull
    public Vector3 closestPointToPoint(@NotNull Vector3 point, @NotNull Vector3 result) {
        closestPointToPoint(point, this.start, this.end, result);
        return result;
    }

    /**
     * Returns the parameter along the line of the closest point to the passed point.
     */
    public static synchronized float closestPointToPoint(@NotNull Vector3 point, @NotNull Vector3 start, @NotNull Vector3 end, boolean clampToLine) {

        Vector3 startP = tmpVector1;
        Vector3 startEnd = tmpVector2;

        startEnd.subVectors(end, start);
        startP.subVectors(point, start);

        // Seg length
        float lengthSq = startEnd.lengthSq();

        // Projection of the point onto the segment, relative to its length
        float t = startP.dot(startEnd) / lengthSq;

        // Without clamping, t is the parameter on the infinite line and may fall below 0 or above
        // 1. Example: point (1,1,0) against the origin-(4,0,0) segment gives t = 4 / 16 = 0.25.
        if (clampToLine) {
            t = Mathf.clamp01(t);
        }

        return t;
    }

    /**
     * Get the closest point on the line to the passed point.
     */
    public static void closestPointToPoint(@NotNull Vector3 point, @NotNull Vector3 start, @NotNull Vector3 end, @NotNull Vector3 result) {
        // Always clamped, so the result lies on the segment.
        float t = closestPointToPoint(point, start, end, true);
        result.subVectors(end, start).multiply(t).add(start);
    }

    /**
     * Get the closest distance to the passed point.
     */
    public static synchronized float distanceTo(@NotNull Vector3 point, @NotNull Vector3 start, @NotNull Vector3 end) {
        Vector3 v1 = tmpVector1;
        v1.subVectors(point, start);

        Vector3 v2 = tmpVector2;
        v2.subVectors(end, start);

        // Seg length
        float lengthSq = v2.lengthSq();

        // Computes |(point - start) x (end - start)| / |end - start|, the distance to the infinite
        // line, with no clamping at the endpoints. Example: point (0,3,0) against the
        // origin-(4,0,0) segment gives sqrt(144 / 16) = 3.
        return (float) Math.sqrt(v1.cross(v2).lengthSq() / lengthSq);
    }

    /**
     * Returns the parameter along the first line where two lines intersect, or NaN if they do not intersect.
     */
    public static float intersectLine(
            @NotNull Vector3 start1, @NotNull Vector3 end1,
            @NotNull Vector3 start2, @NotNull Vector3 end2) {

        // Components of the cross product of both directions. m is its squared length, which is
        // near zero for parallel lines.
        float dAbar2 = (end1.y - start1.y) * (end2.z - start2.z) - (end1.z - start1.z) * (end2.y - start2.y);
        float dAbar1 = (end1.z - start1.z) * (end2.x - start2.x) - (end1.x - start1.x) * (end2.z - start2.z);
        float dAbar0 = (end1.x - start1.x) * (end2.y - start2.y) - (end1.y - start1.y) * (end2.x - start2.x);

        float m = dAbar2 * dAbar2 + dAbar1 * dAbar1 + dAbar0 * dAbar0;

        if (Mathf.isAlmostZero(m)) {
            return Float.NaN;
        }

        float dBbar2 = (start2.y - start1.y) * (end2.z - start2.z) - (start2.z - start1.z) * (end2.y - start2.y);
        float dBbar1 = (start2.z - start1.z) * (end2.x - start2.x) - (start2.x - start1.x) * (end2.z - start2.z);
        float dBbar0 = (start2.x - start1.x) * (end2.y - start2.y) - (start2.y - start1.y) * (end2.x - start2.x);

        float dCbar2 = (start2.y - start1.y) * (end1.z - start1.z) - (start2.z - start1.z) * (end1.y - start1.y);
        float dCbar1 = (start2.z - start1.z) * (end1.x - start1.x) - (start2.x - start1.x) * (end1.z - start1.z);
        float dCbar0 = (start2.x - start1.x) * (end1.y - start1.y) - (start2.y - start1.y) * (end1.x - start1.x);

        // t and u are the parameters along the first and second segment. Each comes from (start2 -
        // start1) crossed with the other direction, projected onto the directions' cross product.
        float t = (dBbar2 * dAbar2 + dBbar1 * dAbar1 + dBbar0 * dAbar0) / m;
        float u = (dCbar2 * dAbar2 + dCbar1 * dAbar1 + dCbar0 * dAbar0) / m;

        // Both parameters must lie in [0, 1], endpoints included.
        return (t < 0 || t > 1 || u < 0 || u > 1) ? Float.NaN : t;
    }

    /**
     * Get two segments of the closest distance point.
     */
    public static synchronized void closestPointToLine(
            @NotNull Vector3 start1, @NotNull Vector3 end1,
            @NotNull Vector3 start2, @NotNull Vector3 end2,
            Vector3 point1, Vector3 point2) {

        // Two segments: start1-end1 and start2-end2

        // Direction of the first segment
        Vector3 s1 = tmpVector1.subVectors(end1, start1);

        // Direction of the second segment
        Vector3 s2 = tmpVector2.subVectors(end2, start2);

        // Vector from start2 to start1. The solves below use it only through its dot products with
        // each direction.
        Vector3 p2p1 = tmpVector3.subVectors(start1, start2);
        float dis_1 = s1.lengthSq();
        float dis_2 = s2.lengthSq();
        float dP21s2 = s2.dot(p2p1);

        float t1, t2;

        // Both segments are points, so their starts are the only candidates.
        if (dis_1 <= Mathf.EPSILON && dis_2 <= Mathf.EPSILON) {
            if (point1 != null) {
                point1.copy(start1);
            }

            if (point2 != null) {
                point2.copy(start2);
            }

            return;
        }

        // The first segment degenerates to a point
        if (dis_1 <= Mathf.EPSILON) {
            // The first segment is a point, so start1 is projected onto the second segment.
            t1 = 0.0f;
            t2 = Mathf.clamp01(dP21s2 / dis_2);
        }
        else {
            float xs1 = s1.dot(p2p1);
            // The second segment degenerates to a point
            if (dis_2 <= Mathf.EPSILON) {
                // The second segment is a point, so start2 is projected onto the first. Here -xs1
                // equals (start2 - start1) dot s1.
                t1 = Mathf.clamp01(-xs1 / dis_1);
                t2 = 0.0f;
            } else {
                float s1_s2 = s1.dot(s2);
                float det = (dis_1 * dis_2 - s1_s2 * s1_s2);
                // det is zero only for parallel segments. Then any t1 serves, and 0 picks start1.
                t1 = det != 0 ? Mathf.clamp01((s1_s2 * dP21s2 - xs1 * dis_2) / det) : 0.0f;
                // Closest parameter on the second line to the point at t1. If it leaves [0, 1], it
                // is clamped and t1 is recomputed against that endpoint.
                t2 = (s1_s2 * t1 + dP21s2) / dis_2;
                if (t2 < 0.0f) {
                    t2 = 0.0f;
                    t1 = Mathf.clamp01(-xs1 / dis_1);
                } else if (t2 > 1.0f) {
                    t2 = 1.0f;
                    // Projects end2 onto the first segment, since (end2 - start1) dot s1 equals
                    // s1_s2 - xs1.
                    t1 = Mathf.clamp01((s1_s2 - xs1) / dis_1);
                }
            }
        }

        // Either output may be null to skip it.
        if (point1 != null) {
            s1.multiply(t1, point1).add(start1);
        }

        if (point2 != null) {
            s2.multiply(t2, point2).add(start2);
        }
    }
}
