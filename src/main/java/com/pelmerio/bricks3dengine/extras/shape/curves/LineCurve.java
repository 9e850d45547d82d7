/*
 * A 2D straight segment between two points, evaluated by linear interpolation. getPointAt reuses
 * getPoint, and scale and translate move both ends.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

public class LineCurve extends Curve {
    private float x1, y1;
    private float x2, y2;

    public LineCurve(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public LineCurve(Vector2 point1, Vector2 point2) {
        this(point1.x, point1.y, point2.x, point2.y);
    }

    @Override
    public Vector2 getPoint(float t, Vector optionalTarget) {
        Vector2 point = optionalTarget != null ? (Vector2) optionalTarget : new Vector2();

        // The ends are returned directly, because in float arithmetic (x2 − x1)·1 + x1 can round
        // away from x2.
        if (t == 0) {
            return point.set(x1, y1);
        } else if (t == 1) {
            return point.set(x2, y2);
        }

        // t outside [0,1] extrapolates along the line: from (0,0) to (1,1), t = 2 gives (2,2).
        float centerX = (x2 - x1) * t + x1;
        float centerY = (y2 - y1) * t + y1;

        point.x = centerX;
        point.y = centerY;
        return point;
    }

    @Override
    public Vector2 getPointAt(float u, Vector optionalTarget) {
        // On a straight segment t already advances evenly with distance, so no remapping is
        // needed.
        return getPoint(u, optionalTarget); // linear
    }

    @Override
    public void scale(float scaleX, float scaleY) {
        this.x1 *= scaleX;
        this.y1 *= scaleY;
        this.x2 *= scaleX;
        this.y2 *= scaleY;
        clear();
    }

    @Override
    public void translate(float dx, float dy) {
        this.x1 += dx;
        this.y1 += dy;
        this.x2 += dx;
        this.y2 += dy;
    }
}
