/*
 * A 3D quadratic Bézier with final control points, evaluated per axis through
 * Interpolations.quadraticBezier, plus static helpers that pick a control point for a segment. The
 * helper builds a line from the segment's midpoint, perpendicular to both the segment and a plane
 * normal (Vector3.forward by default). It then rotates copies of the segment and returns the first
 * point where a copy meets that line.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Interpolations;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector3;

public class QuadraticBezierCurve3 extends Curve {
    private final float x1, y1, z1;
    private final float x2, y2, z2;
    private final float x3, y3, z3;

    public QuadraticBezierCurve3(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        this.x1 = x1;
        this.y1 = y1;
        this.z1 = z1;
        this.x2 = x2;
        this.y2 = y2;
        this.z2 = z2;
        this.x3 = x3;
        this.y3 = y3;
        this.z3 = z3;
    }

    public QuadraticBezierCurve3(Vector3 point1, Vector3 point2, Vector3 point3) {
        this(point1.x, point1.y, point1.z, point2.x, point2.y, point2.z, point3.x, point3.y, point3.z);
    }

    public static Vector3 getSmoothControlPoint(float x1, float y1, float z1, float x2, float y2, float z2) {
        return getSmoothControlPoint(x1, y1, z1, x2, y2, z2, Vector3.forward, null);
    }

    public static Vector3 getSmoothControlPoint(float x1, float y1, float z1, float x2, float y2, float z2, Vector3 normal) {
        return getSmoothControlPoint(x1, y1, z1, x2, y2, z2, normal, null);
    }

    public static Vector3 getSmoothControlPoint(float x1, float y1, float z1, float x2, float y2, float z2, Vector3 normal, Line3[] debugLines) {
        Line3 lineA = new Line3(x1, y1, z1, x2, y2, z2);
        Line3 lineB = new Line3();
        lineA.getCenter(lineB.start);

        Vector3 perpendicularDirection = lineA.getDirection()
                .cross(normal)
                .normalize();
        Vector3 offset = perpendicularDirection.clone().multiply(lineA.getRadius());
        lineB.end.copy(lineB.start).add(offset);

        // The reference axis is Vector3.right when the normal is nearly up or down and Vector3.up
        // otherwise, so the next cross product is never taken between near-parallel vectors.
        Vector3 defaultNormal = normal.isAlmostEquals(Vector3.up) || normal.isAlmostEquals(Vector3.down) ? Vector3.right : Vector3.up;
        Vector3 normalRight = normal.clone().cross(defaultNormal).normalize();
        // The rotation angle is the perpendicular's angle to the reference axis. Both tries below
        // turn a copy of lineA by it about the same axis.
        float angle = perpendicularDirection.angleTo(defaultNormal);
        Vector3 axis = perpendicularDirection.cross(normalRight).normalize();

        Line3 aux = null;

        try {
            aux = lineA.clone();
            Transform.rotateAround(aux.end, aux.start, axis, -angle);

            Vector3 intersection = lineB.intersectLine(aux);
            if (intersection != null) {
                return intersection;
            }

            aux = lineA.clone();
            // The second try pivots the other way, turning the start around the end, and adds a
            // quarter turn to the angle.
            Transform.rotateAround(aux.start, aux.end, axis, (-angle + Mathf.HALF_PI));
            intersection = lineB.intersectLine(aux);
            if (intersection != null) {
                return intersection;
            }
        } finally {
            // Runs on every exit, including the early returns. debugLines needs three entries, and
            // the last one is whichever rotated copy was tried last.
            if (debugLines != null){
                debugLines[0] = lineA;
                debugLines[1] = lineB;
                debugLines[2] = aux;
            }
        }

        // Neither rotated copy met lineB, so axis is passed through setZero() and returned.
        return axis.setZero();
    }

    @Override
    public Vector3 getPoint(float t, Vector optionalTarget) {
        Vector3 point = optionalTarget != null ? (Vector3) optionalTarget : new Vector3();
        point.x = Interpolations.quadraticBezier(t, x1, x2, x3);
        point.y = Interpolations.quadraticBezier(t, y1, y2, y3);
        point.z = Interpolations.quadraticBezier(t, z1, z2, z3);
        return point;
    }
}
