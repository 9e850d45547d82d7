/*
 * A 3D straight segment with final endpoints, evaluated by linear interpolation on x, y and z. It
 * has no scale or translate override, so it cannot be changed after construction.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector3;

public class LineCurve3 extends Curve {
    private final float x1, y1, z1;
    private final float x2, y2, z2;

    public LineCurve3(float x1, float y1, float z1, float x2, float y2, float z2) {
        this.x1 = x1;
        this.y1 = y1;
        this.z1 = z1;
        this.x2 = x2;
        this.y2 = y2;
        this.z2 = z2;
    }

    public LineCurve3(Vector3 point1, Vector3 point2) {
        this(point1.x, point1.y, point1.z, point2.x, point2.y, point2.z);
    }

    @Override
    public Vector3 getPoint(float t, Vector optionalTarget) {
        Vector3 point = optionalTarget != null ? (Vector3) optionalTarget : new Vector3();
        // Only t = 1 needs a special case to return the end exactly; for finite coordinates, t = 0
        // already yields x1, y1, z1 because (x2 − x1)·0 + x1 is x1.
        if (t == 1) {
            return point.set(x2, y2, z2);
        } else {
            float centerX = (x2 - x1) * t + x1;
            float centerY = (y2 - y1) * t + y1;
            float centerZ = (z2 - z1) * t + z1;
            point.x = centerX;
            point.y = centerY;
            point.z = centerZ;
        }
        return point;
    }

    @Override
    public Vector3 getPointAt(float u, Vector optionalTarget) {
        // As in the 2D line, t already advances evenly with distance.
        return getPoint(u, optionalTarget); // linear
    }
}
