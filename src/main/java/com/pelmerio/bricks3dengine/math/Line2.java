package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Cloneable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a segment of line in two dimensions.
 */
public class Line2 implements Cloneable<Line2> {
    public final Vector2 start = new Vector2();
    public final Vector2 end = new Vector2();

    public Line2() {
    }

    public Line2(float startX, float startY, float endX, float endY) {
        set(startX, startY, endX, endY);
    }

    public Line2(@NotNull Vector2 start, @NotNull Vector2 end) {
        set(start, end);
    }

    public Line2 set(float startX, float startY, float endX, float endY) {
        start.set(startX, startY);
        end.set(endX, endY);
        return this;
    }

    public Line2 set(@NotNull Vector2 start, @NotNull Vector2 end) {
        this.start.copy(start);
        this.end.copy(end);
        return this;
    }

    /* Static Methods */

    /**
     * Returns the distance from an point to a line.
     */
    public static float distanceTo(float x, float y, float x0, float y0, float x1, float y1) {
        float a = x - x0;
        float b = y - y0;
        float c = x1 - x0;
        float d = y1 - y0;

        float dot = a * c + b * d;
        float lengthSq = c * c + d * d;
        // Parameter of the point's projection along the segment. A zero-length segment takes -1,
        // so the start point is used. Example: point (2,1) against (0,0)-(4,0) gives dot 8,
        // lengthSq 16, param 0.5, nearest (2,0), distance 1.
        float param = lengthSq != 0 ? dot / lengthSq : -1;

        float xx, yy;

        // Projections beyond either end are measured to that endpoint, so this is a distance to
        // the segment, not to the infinite line.
        if (param < 0) {
            xx = x0;
            yy = y0;
        } else if (param > 1) {
            xx = x1;
            yy = y1;
        } else {
            xx = x0 + param * c;
            yy = y0 + param * d;
        }

        float dx = x - xx;
        float dy = y - yy;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the parameter along the first line where two lines intersect, or NaN if they do not intersect.
     */
    public static float intersectLine(
            @NotNull Vector2 start1, @NotNull Vector2 end1,
            @NotNull Vector2 start2, @NotNull Vector2 end2,
            boolean infinite) {

        // Cross product of the two directions. Near zero means parallel, collinear or zero-length
        // input, with no single crossing point. The tolerance is absolute and is not scaled by
        // length.
        float l = (end1.x - start1.x) * (end2.y - start2.y) - (end1.y - start1.y) * (end2.x - start2.x);

        if (Mathf.isAlmostZero(l)) {
            return Float.NaN;
        }

        // u is the parameter along the first line and v along the second. Example: (0,0)-(2,2)
        // against (0,2)-(2,0) gives l = -8, u = 0.5, v = 0.5.
        float u = ((start2.x - start1.x) * (end2.y - start2.y) - (start2.y - start1.y) * (end2.x - start2.x)) / l;
        float v = ((start2.x - start1.x) * (end1.y - start1.y) - (start2.y - start1.y) * (end1.x - start1.x)) / l;

        // Bounds are inclusive, so touching endpoints count. With infinite set, u is returned
        // whatever its range.
        return !infinite && (u < 0 || u > 1 || v < 0 || v > 1) ? Float.NaN : u;
    }

    /* Instance Methods */

    /**
     * Returns the point where this line intersects with another, or null if they do not intersect.
     */
    @Nullable
    public Vector2 intersectLine(Line2 line) {
        // Defaults to infinite, so the point may lie outside both segments.
        return intersectLine(line, true);
    }

    /**
     * Returns a point where this line intersects with another, or null if they do not intersect.
     */
    @Nullable
    public Vector2 intersectLine(Line2 line, boolean infinite) {
        return intersectLine(line, infinite, null);
    }

    /**
     * Returns a point where this line intersects with another, or null if they do not intersect.
     *
     * @param line     The line to intersect.
     * @param result   The result points will be stored in this variable.
     * @param infinite If set to true, the intersection point may be outside the limits of the lines.
     */
    @Nullable
    public Vector2 intersectLine(@NotNull Line2 line, boolean infinite, @Nullable Vector2 result) {
        float t = intersectLine(start, end, line.start, line.end, infinite);

        if (!Float.isNaN(t)) {
            if (result == null) {
                result = new Vector2();
            }

            // Rebuilds the point as start + (end - start) * t in the given or new vector.
            result.subVectors(end, start).multiply(t).add(start);
        } else {
            // When there is no crossing, a passed result is left untouched and null is returned.
            result = null;
        }

        return result;
    }

    /**
     * Returns the line normal direction
     */
    @NotNull
    public Vector2 getNormal() {
        Vector2 result = getDirection();
        // Rotates the direction a quarter turn counter-clockwise: (x, y) becomes (-y, x).
        return result.set(-result.y, result.x);
    }

    /**
     * Returns the line direction.
     */
    @NotNull
    public Vector2 getDirection() {
        return new Vector2().subVectors(end, start).normalize();
    }

    /**
     * Returns the angle that line makes with the x axis.
     */
    public float getAngle() {
        // The range is -PI to PI. A zero-length line gives 0.
        return (float) Math.atan2(end.y - start.y, end.x - start.x);
    }

    /**
     * Returns half of the line length.
     */
    public float getRadius() {
        return (float) Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2)) * 0.5f;
    }

    /**
     * Returns the center point of line.
     */
    @NotNull
    public Vector2 getCenter(@NotNull Vector2 result) {
        return result.set((start.x + end.x) * 0.5f, (start.y + end.y) * 0.5f);
    }

    /**
     * Returns the center point of line. It creates a temporary vector object.
     */
    @NotNull
    public Vector2 getCenter() {
        return getCenter(new Vector2());
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Line2 copy(@NotNull Line2 value) {
        start.copy(value.start);
        end.copy(value.end);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Line2 clone() {
        return new Line2().copy(this);
    }
}
