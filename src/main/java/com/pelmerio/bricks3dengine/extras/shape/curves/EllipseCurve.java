/*
 * Axis-aligned closed ellipse with a center and separate x and y radii. getPoint maps t in [0,1]
 * to one full turn.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

public class EllipseCurve extends Curve {
    private float x;
    private float y;
    private float radiusX;
    private float radiusY;

    public EllipseCurve(float x, float y, float radiusX, float radiusY) {
        this.x = x;
        this.y = y;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    @Override
    public Vector getPoint(float t, Vector optionalTarget) {
        Vector2 point = optionalTarget != null ? (Vector2) optionalTarget : new Vector2();
        // t is the fraction of a turn: t = 0.25 gives angle π/2 and the point (x, y + radiusY).
        // Both t = 0 and t = 1 give (x + radiusX, y).
        float angle = t * Mathf.PI * 2;
        point.x = (float) (x + radiusX * Math.cos(angle));
        point.y = (float) (y + radiusY * Math.sin(angle));
        return point;
    }

    @Override
    public void scale(float scaleX, float scaleY) {
        // The center and radii scale about the origin, with each radius using its own axis factor.
        this.x *= scaleX;
        this.y *= scaleY;
        this.radiusX *= scaleX;
        this.radiusY *= scaleY;
        clear();
    }

    @Override
    public void translate(float dx, float dy) {
        this.x += dx;
        this.y += dy;
    }
}
