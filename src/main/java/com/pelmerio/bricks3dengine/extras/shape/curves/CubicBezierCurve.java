/*
 * A 2D cubic Bézier segment stored as four x/y pairs. getPoint evaluates each axis separately
 * through Interpolations.cubicBezier, and scale and translate apply the same change to all four
 * points.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

public class CubicBezierCurve extends Curve {
    private float x1, y1;
    private float x2, y2;
    private float x3, y3;
    private float x4, y4;

    public CubicBezierCurve(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
        this.x4 = x4;
        this.y4 = y4;
    }

    public CubicBezierCurve(Vector2 point1, Vector2 point2, Vector2 point3, Vector2 point4) {
        this(point1.x, point1.y, point2.x, point2.y, point3.x, point3.y, point4.x, point4.y);
    }

    @Override
    public Vector2 getPoint(float t, Vector optionalTarget) {
        // A supplied target is filled and returned instead of allocating a new vector; it must be
        // a Vector2, or the cast throws ClassCastException.
        Vector2 point = optionalTarget != null ? (Vector2) optionalTarget :  new Vector2();
        point.x = Interpolations.cubicBezier(t, x1, x2, x3, x4);
        point.y = Interpolations.cubicBezier(t, y1, y2, y3, y4);
        return point;
    }
    @Override
    public void scale(float scaleX, float scaleY) {
        // Scales about the origin, not the curve's own center: with factor 2, the point (2,3)
        // moves to (4,6).
        this.x1 *= scaleX;
        this.y1 *= scaleY;
        this.x2 *= scaleX;
        this.y2 *= scaleY;
        this.x3 *= scaleX;
        this.y3 *= scaleY;
        this.x4 *= scaleX;
        this.y4 *= scaleY;
        clear();
    }

    @Override
    public void translate(float dx, float dy) {
        // Shifting all four points moves the curve without changing its shape.
        this.x1 += dx;
        this.y1 += dy;
        this.x2 += dx;
        this.y2 += dy;
        this.x3 += dx;
        this.y3 += dy;
        this.x4 += dx;
        this.y4 += dy;
    }
}
