/*
 * A 2D quadratic Bézier segment from three x/y pairs, evaluated per axis through
 * Interpolations.quadraticBezier. A static helper picks a control point from the two endpoints
 * alone: it builds the perpendicular through the segment's midpoint and returns its crossing with
 * an edge of the box those endpoints span.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;
import com.pelmerio.bricks3dengine.math.Line2;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

public class QuadraticBezierCurve extends Curve {
    private float x1, y1;
    private float x2, y2;
    private float x3, y3;

    public QuadraticBezierCurve(float x1, float y1, float x2, float y2, float x3, float y3) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
    }

    public QuadraticBezierCurve(Vector2 point1, Vector2 point2, Vector2 point3) {
        this(point1.x, point1.y, point2.x, point2.y, point3.x, point3.y);
    }

    public static Vector2 getSmoothControlPoint(float x1, float y1, float x2, float y2) {
        return getSmoothControlPoint(x1, y1, x2, y2, null);
    }

    public static Vector2 getSmoothControlPoint(float x1, float y1, float x2, float y2, Line2[] debugLines) {
        Line2 lineA = new Line2(x1, y1, x2, y2);
        Line2 lineB = new Line2();
        lineA.getCenter(lineB.start);
        // (y2 − y1, −(x2 − x1)) is the segment direction turned a quarter turn at the same length:
        // for (0,0)→(4,2), lineB runs from (2,1) to (4,−3).
        lineB.end.x = lineB.start.x + (y2 - y1);
        lineB.end.y = lineB.start.y - (x2 - x1);

        // The tests below reuse lineA for the box edges y = y1, x = x1, y = y2 and x = x2, in that
        // order. The || short-circuit stops at the first hit and leaves lineA on that edge. In the
        // example, the edge y = 0 is crossed at (2.5, 0). If no edge is hit, debugLines is not
        // filled.
        Vector2 intersection = new Vector2();

        // Stops at the first edge of the bounding box that lineB crosses
        if (lineA.set(x2, y1, x1, y1).intersectLine(lineB, false, intersection) != null
                || lineA.set(x1, y1, x1, y2).intersectLine(lineB, false, intersection) != null
                || lineA.set(x2, y2, x1, y2).intersectLine(lineB, false, intersection) != null
                || lineA.set(x2, y1, x2, y2).intersectLine(lineB, false, intersection) != null) {
            // NaN coordinates are set to 0 before intersection.floor() is applied.
            if (Float.isNaN(intersection.x)) intersection.x = 0;
            if (Float.isNaN(intersection.y)) intersection.y = 0;

            intersection.floor();

            // debugLines needs room for three entries: the input segment, the edge that was hit
            // and the perpendicular.
            if (debugLines != null) {
                debugLines[0] = new Line2(x1, y1, x2, y2);
                debugLines[1] = lineA.clone();
                debugLines[2] = lineB.clone();
            }
        }

        return intersection;
    }

    @Override
    public Vector2 getPoint(float t, Vector optionalTarget) {
        Vector2 point = optionalTarget != null ?  (Vector2) optionalTarget : new Vector2();
        point.x = Interpolations.quadraticBezier(t, x1, x2, x3);
        point.y = Interpolations.quadraticBezier(t, y1, y2, y3);
        return point;
    }

    @Override
    public void scale(float scaleX, float scaleY) {
        this.x1 *= scaleX;
        this.y1 *= scaleY;
        this.x2 *= scaleX;
        this.y2 *= scaleY;
        this.x3 *= scaleX;
        this.y3 *= scaleY;
        clear();
    }

    @Override
    public void translate(float dx, float dy) {
        this.x1 += dx;
        this.y1 += dy;
        this.x2 += dx;
        this.y2 += dy;
        this.x3 += dx;
        this.y3 += dy;
    }
}
