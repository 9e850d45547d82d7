/*
 * Evaluates a 2D Catmull-Rom spline through stored points, interpolating x and y separately; scale
 * and translate move those points in place.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

public class SplineCurve extends Curve {

    /**
     * The caller's array is kept uncopied, so scale and translate change the caller's Vector2
     * objects.
     */
    private final Vector2[] points;

    public SplineCurve(Vector2... points) {
        this.points = points;
    }

    @Override
    public Vector2 getPoint(float t, Vector result) {
        if (result != null) {
            result = (Vector2) result;
        } else {
            result = new Vector2();
        }
        // With 5 points and t=0.6, t1=2.4, so k0=2 and t2=0.4.
        float t1 = t * (points.length - 1);
        int k0 = Mathf.floor(t1);
        float t2 = t1 - k0;
        // Neighbour indices clamp to the array ends, so end segments reuse an end point.
        Vector2 p0 = points[k0 == 0 ? k0 : k0 - 1];
        Vector2 p1 = points[k0];
        Vector2 p2 = points[k0 > points.length - 2 ? points.length - 1 : k0 + 1];
        Vector2 p3 = points[k0 > points.length - 3 ? points.length - 1 : k0 + 2];

        // A non-null result that is not a Vector2 throws ClassCastException here.
        Vector2 v = (Vector2) result;
        v.x = Interpolations.catmullRom(t2, p0.x, p1.x, p2.x, p3.x);
        v.y = Interpolations.catmullRom(t2, p0.y, p1.y, p2.y, p3.y);
        return v;
    }

    @Override
    public void scale(float x, float y) {
        for (Vector2 point : points) {
            point.x *= x;
            point.y *= y;
        }
        clear();
    }

    @Override
    public void translate(float x, float y) {
        for (Vector2 point : points) {
            point.x += x;
            point.y += y;
        }
    }
}
