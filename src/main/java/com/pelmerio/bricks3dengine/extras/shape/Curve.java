package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Base class of the 2D (Vector2) and 3D (Vector3) curves: a point for each t in [0, 1].
 * The "At" methods take u in [0, 1] as a fraction of the curve's length instead.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class Curve {
    // Number of chords the length is measured over: finer steps for the u to t mapping, but 201
    // getPoint calls the first time a length is needed.
    private static final int ARC_LENGTH_DIVISIONS = 200;

    private float[] arcLengths;

    /**
     * Returns the point at t, written into optionalTarget when given.
     */
    public abstract Vector getPoint(float t, Vector optionalTarget);

    public Vector getPoint(float t) {
        return getPoint(t, null);
    }

    /**
     * Returns the point at the fraction u of the curve's length.
     */
    public Vector getPointAt(float u, Vector optionalTarget) {
        return getPoint(getUtoTmapping(u), optionalTarget);
    }

    public Vector getPointAt(float u) {
        return getPointAt(u, null);
    }

    /**
     * Returns divisions + 1 points at equal steps of t.
     */
    public ArrayList getPoints(int divisions) {
        // divisions must be positive; with 0 the only t is 0/0, which is NaN.
        ArrayList<Vector> points = new ArrayList<>(divisions + 1);
        for (int d = 0; d <= divisions; d++) {
            points.add(getPoint((float) d / divisions));
        }
        return points;
    }

    public ArrayList getPoints() {
        return getPoints(6);
    }

    /**
     * Returns the unit tangent at t.
     */
    public Vector getTangent(float t, Vector optionalTarget) {
        // Finite difference over [t - delta, t + delta], clamped to [0, 1], so at either end only
        // one side is sampled.
        float delta = 0.0001f;
        float t1 = Math.max(0, t - delta);
        float t2 = Math.min(1, t + delta);
        // pt1 gets no target of its own, so it can't be the same object as pt2 when optionalTarget
        // is given.
        Vector pt1 = getPoint(t1);
        Vector pt2 = getPoint(t2, optionalTarget);
        return pt2.sub(pt1).normalize();
    }

    public Vector getTangent(float t) {
        return getTangent(t, null);
    }

    /**
     * Returns the unit tangent at the fraction u of the curve's length.
     */
    public Vector getTangentAt(float u, Vector optionalTarget) {
        return getTangent(getUtoTmapping(u), optionalTarget);
    }

    /**
     * Returns the length of the curve, summed over ARC_LENGTH_DIVISIONS chords.
     */
    public float getLength() {
        float[] lengths = getLengths();
        return lengths[lengths.length - 1];
    }

    /**
     * Drops the cached lengths, for a curve that has changed.
     */
    public void clear() {
        arcLengths = null;
    }

    public void scale(float scaleX, float scaleY) {
        throw new UnsupportedOperationException(getClass().getName() + " can't be scaled");
    }

    public void translate(float dx, float dy) {
        throw new UnsupportedOperationException(getClass().getName() + " can't be translated");
    }

    /**
     * Returns segments + 1 frames {tangent, normal, binormal} at equal steps of the length,
     * the normal carried along by parallel transport (the rotation between consecutive tangents).
     */
    public ArrayList<Vector3[]> computeFrenetFrames(int segments) {
        Vector3[] tangents = new Vector3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            // segments must be positive, or the step i / segments is 0/0.
            tangents[i] = getTangentAt((float) i / segments, null).asVector3().normalize();
        }

        // The first normal is perpendicular to the tangent, away from its smallest axis.
        Vector3 t0 = tangents[0];
        float tx = Math.abs(t0.x), ty = Math.abs(t0.y), tz = Math.abs(t0.z);
        Vector3 axis = tx <= ty && tx <= tz ? new Vector3(1, 0, 0)
                : ty <= tz ? new Vector3(0, 1, 0) : new Vector3(0, 0, 1);
        // vec = t0 × axis is perpendicular to t0, and normal = t0 × vec to both. For t0 = (0, 0,
        // 1), the axis is (1, 0, 0), vec (0, 1, 0), normal (-1, 0, 0).
        Vector3 vec = t0.clone().cross(axis).normalize();
        Vector3 normal = t0.clone().cross(vec);

        ArrayList<Vector3[]> frames = new ArrayList<>(segments + 1);
        frames.add(new Vector3[]{t0, normal, t0.clone().cross(normal)});

        for (int i = 1; i <= segments; i++) {
            // A fresh normal for each frame, so rotating it leaves the one stored in the previous
            // frame as it was.
            normal = normal.clone();
            vec.copy(tangents[i - 1]).cross(tangents[i]);
            // Parallel consecutive tangents have no rotation axis, so the normal is carried over
            // unchanged.
            if (vec.length() > Mathf.EPSILON) {
                vec.normalize();
                // Rounding can put the dot product of unit vectors just outside [-1, 1], where
                // acos gives NaN.
                float theta = (float) Math.acos(Mathf.clamp(tangents[i - 1].dot(tangents[i]), -1, 1));
                Transform.rotateAround(normal, Vector3.zero, vec, theta);
            }
            frames.add(new Vector3[]{tangents[i], normal, tangents[i].clone().cross(normal)});
        }
        return frames;
    }

    /**
     * Cumulative lengths at ARC_LENGTH_DIVISIONS + 1 equal steps of t, kept until clear().
     */
    private float[] getLengths() {
        // Cached until clear(). A curve changed without clear() keeps mapping u with its old
        // lengths.
        if (arcLengths != null) {
            return arcLengths;
        }
        float[] lengths = new float[ARC_LENGTH_DIVISIONS + 1];
        Vector last = getPoint(0);
        for (int p = 1; p <= ARC_LENGTH_DIVISIONS; p++) {
            Vector current = getPoint((float) p / ARC_LENGTH_DIVISIONS);
            lengths[p] = lengths[p - 1] + current.distanceTo(last);
            last = current;
        }
        return arcLengths = lengths;
    }

    /**
     * Maps the fraction u of the length to the t of the point there.
     */
    private float getUtoTmapping(float u) {
        float[] lengths = getLengths();
        int last = lengths.length - 1;
        // u must be in [0, 1]. Past either end, high ends at -1 or at the last index and the
        // lookups below leave the array.
        float target = u * lengths[last];

        // The last index whose length is below the target
        int low = 0, high = last;
        while (low <= high) {
            int i = (low + high) >>> 1;
            if (lengths[i] < target) {
                low = i + 1;
            } else if (lengths[i] > target) {
                high = i - 1;
            } else {
                return (float) i / last;
            }
        }
        // Linear inside the segment. With lengths {0, 1, 3} and u = 0.5: target 1.5, i = 1, t = (1
        // + 0.5 / 2) / 2 = 0.625. u = 1 matches the last length exactly and returns above, so i +
        // 1 stays in range.
        int i = high;
        float segmentLength = lengths[i + 1] - lengths[i];
        return (i + (target - lengths[i]) / segmentLength) / last;
    }
}
