/*
 * Circular arc curve with a center, a radius, a start angle and a signed sweep fixed at
 * construction. getPoint maps t to an angle along that sweep, and scale and translate move the
 * center.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

public class ArcCurve extends Curve {
    private float x, y;
    private float radius;
    private final float startAngle;
    private final float deltaAngle;

    public ArcCurve(float x, float y, float radius, float startAngle, float endAngle) {
        this(x, y, radius, startAngle, endAngle, false);
    }

    public ArcCurve(float x, float y, float radius, float startAngle, float endAngle, boolean clockwise) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.startAngle = startAngle;
        this.deltaAngle = computeDeltaAngle(startAngle, endAngle, clockwise);
    }

    /**
     * Turns the start/end pair into a signed sweep. The difference is passed through Mathf.repeat
     * with a period of one turn (2π). A near-zero result then means a full turn, unless start and
     * end were already equal, which gives 0. Clockwise arcs take the complementary negative sweep:
     * 0 to π/2 clockwise gives π/2 − 2π = −3π/2.
     */
    private static float computeDeltaAngle(float startAngle, float endAngle, boolean clockwise) {
        float deltaAngle = endAngle - startAngle;
        boolean samePoints = Mathf.isAlmostZero(deltaAngle);
        deltaAngle = Mathf.repeat(deltaAngle, 6.2831855f);

        if (deltaAngle < 1e-05f) {
            deltaAngle = samePoints ? 0 : 6.2831855f;
        }
        if (clockwise && !samePoints) {
            deltaAngle = deltaAngle == 6.2831855f ? -6.2831855f : (deltaAngle - 6.2831855f);
        }

        return deltaAngle;
    }

    public float getDeltaAngle() {
        return deltaAngle;
    }

    @Override
    public Vector getPoint(float t, Vector optionalTarget) {
        Vector2 out = optionalTarget != null ? (Vector2) optionalTarget : new Vector2();
        // t = 0 gives the start angle and t = 1 gives start plus sweep.
        float radians = startAngle + t * deltaAngle;
        out.x = (float) (x + radius * Math.cos(radians));
        out.y = (float) (y + radius * Math.sin(radians));
        return out;
    }

    @Override
    public void scale(float scaleX, float scaleY) {
        this.x *= scaleX;
        this.y *= scaleY;
        // The radius follows scaleX only, so non-uniform scaling keeps the arc circular.
        this.radius *= scaleX;
        clear();
    }

    @Override
    public void translate(float dx, float dy) {
        this.x += dx;
        this.y += dy;
    }
}
