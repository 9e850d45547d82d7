/*
 * Tests Curve sampling on a line, a parabola and a helix. A TubeGeometry around a straight line
 * keeps its radius. getLength and the by-length methods reparametrize the curve x = 4t².
 * computeFrenetFrames must give unit, right-handed frames along a helix, and getSmoothControlPoint
 * must pick a corner of the box.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve3;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import org.junit.Test;

import java.util.ArrayList;

public class CurveTest {

    @Test
    public void tubeAroundALineKeepsItsRadius() {
        // A line along z from 0 to 10 with a tube radius of 2.
        TubeGeometry tube = new TubeGeometry(new LineCurve3(0, 0, 0, 0, 0, 10), 2, 4, 8);
        float maxZ = 0;
        for (int i = 0; i < tube.vertices.count(); i++) {
            float x = tube.vertices.getX(i), y = tube.vertices.getY(i);
            // Every vertex lies at distance 2 from the z axis, and the largest z reaches the
            // line's end.
            assertEquals(2, Math.sqrt(x * x + y * y), 1e-4);
            maxZ = Math.max(maxZ, tube.vertices.getZ(i));
        }
        assertEquals(10, maxZ, 1e-5);
    }

    @Test
    public void lengthAndPointsByLength() {
        // x = 4t²: a quarter of the length is at t = 0.5
        Curve curve = new Curve() {
            @Override
            public Vector getPoint(float t, Vector optionalTarget) {
                Vector2 point = optionalTarget != null ? (Vector2) optionalTarget : new Vector2();
                return point.set(4 * t * t, 0);
            }
        };
        // The curve runs straight from x = 0 to x = 4, so its length is 4.
        assertEquals(4, curve.getLength(), 1e-4);
        // getPoint takes the raw parameter: t = 0.25 gives 4 × 0.0625 = 0.25.
        assertEquals(0.25f, ((Vector2) curve.getPoint(0.25f)).x, 1e-6);
        assertEquals(1, ((Vector2) curve.getPointAt(0.25f)).x, 1e-3);
        // The tangent by length has unit length and points along +x.
        assertEquals(1, ((Vector2) curve.getTangentAt(0.5f, null)).x, 1e-5);

        // 4 divisions give 5 points at t = 0, 0.25, 0.5, 0.75 and 1. The middle one, t = 0.5, is
        // at x = 1.
        ArrayList<Vector2> points = curve.getPoints(4);
        assertEquals(5, points.size());
        assertEquals(1, points.get(2).x, 1e-6);
        assertEquals(4, points.get(4).x, 1e-6);
    }

    @Test
    public void frenetFramesStayOrthonormalAlongAHelix() {
        Curve helix = new Curve() {
            @Override
            public Vector getPoint(float t, Vector optionalTarget) {
                Vector3 point = optionalTarget != null ? (Vector3) optionalTarget : new Vector3();
                // Two turns of radius 3 around the z axis, rising 5 over t from 0 to 1.
                double angle = 4 * Math.PI * t;
                return point.set((float) Math.cos(angle) * 3, (float) Math.sin(angle) * 3, 5 * t);
            }
        };
        // 40 segments give 41 frames, one for each t = i / 40.
        ArrayList<Vector3[]> frames = helix.computeFrenetFrames(40);
        assertEquals(41, frames.size());
        for (int i = 0; i <= 40; i++) {
            Vector3 tangent = frames.get(i)[0], normal = frames.get(i)[1], binormal = frames.get(i)[2];
            // The frame's tangent equals the curve's unit tangent at the same t. The checks below
            // make the normal unit-length and perpendicular, and make the binormal equal tangent ×
            // normal.
            assertEquals(1, tangent.dot(helix.getTangentAt(i / 40f, null).asVector3()), 1e-4);
            assertEquals(1, normal.length(), 1e-4);
            assertEquals(0, tangent.dot(normal), 1e-4);
            assertEquals(1, tangent.clone().cross(normal).dot(binormal), 1e-4);
        }
    }

    // The pipe elbow bends through the corner of its box across the chord, not along it.
    @Test
    public void smoothControlPointIsTheCornerAcrossTheChord() {
        Vector2 control = QuadraticBezierCurve.getSmoothControlPoint(0, 8, 24, 32);
        assertEquals(24, control.x, 0);
        assertEquals(8, control.y, 0);
    }
}
