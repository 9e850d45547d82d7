package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.extras.shape.curves.ArcCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.CubicBezierCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * This class lets you build complex shapes, which can then be used to create ShapeGeometry objects.
 */
public class Path extends Curve {
    protected final ArrayList<Curve> curves;
    protected ArrayList<Vector2> cachedPoints;
    public final Vector2 currentPoint = new Vector2();
    /**
     * Running sums of curve lengths, rebuilt only when the curve count changes. Anything that
     * alters a curve's length without adding or removing one must set this to null, as scale does.
     */
    private float[] curveLengths;
    private final Vector2 tmpPoint = new Vector2();

    /**
     * Constructor.
     */
    public Path() {
        curves = new ArrayList<>();
    }

    protected Path(ArrayList<Curve> curves) {
        this.curves = curves;
    }

    /**
     * Sets the points list (using moveTo and lineTo).
     *
     * @param points The points list.
     */
    public void setPoints(List<Vector2> points) {
        // An empty list throws here, and a single point only moves the pen. The result is not
        // closed.
        moveTo(points.get(0).x, points.get(0).y);

        for (int i = 1; i < points.size(); i++) {
            lineTo(points.get(i).x, points.get(i).y);
        }
    }

    /**
     * Moves the path to the specified x,y.
     */
    public Path moveTo(float x, float y) {
        // Only the pen moves and no curve is added, so the gap before the next segment adds
        // nothing to getLength or getPoints.
        currentPoint.set(x, y); // TODO consider referencing vectors instead of copying?
        return this;
    }

    /**
     * Strokes a line to the specified x,y.
     */
    public Path lineTo(float x, float y) {
        curves.add(new LineCurve(currentPoint.x, currentPoint.y, x, y));
        currentPoint.set(x, y);
        return this;
    }

    /**
     * Adds an arc in the line to v1 and v2 places.
     */
    public Path arcTo(float v1x, float v1y, float v2x, float v2y, float radius) {
        // dx0,dy0 and dx1,dy1 become unit vectors from the corner v1 toward the current point and
        // toward v2, and angle is the corner angle between them.
        float x0 = currentPoint.x;
        float y0 = currentPoint.y;

        // solve the two tangent points from v0, v1 and r
        // TODO simplify using half-angle identities and avoid acos, sin, cos, tan
        tmpPoint.set(x0 - v1x, y0 - v1y).normalize();

        float dx0 = tmpPoint.x;
        float dy0 = tmpPoint.y;

        tmpPoint.set(v2x - v1x, v2y - v1y).normalize();

        float dx1 = tmpPoint.x;
        float dy1 = tmpPoint.y;

        float angle = (float) Math.acos(dx0 * dx1 + dy0 * dy1);
        // Distance from v1 to each tangent point along its edge. For a right angle tan(pi/4) = 1,
        // so l = radius.
        float l = (float) ((radius / Math.tan(angle * 0.5f)));

        float ccx, ccy;
        float startAngle, endAngle;
        boolean clockWise;

        // is perpendicular line going up or down
        if (Vector2.cross(dx0, dy0, dx1, dy1) > 0) {
            // The center lies l along the first edge from v1, then radius along that edge's
            // normal. The cross product's sign picks the side the corner turns to.
            ccx = v1x + dx0 * l + dy0 * radius;
            ccy = v1y + dy0 * l + -dx0 * radius;
            // Angles from the center to the two tangent points. In this branch those are the
            // directions (-dy0, dx0) and (dy1, -dx1).
            startAngle = (float) Math.atan2(dx0, -dy0);
            endAngle = (float) Math.atan2(-dx1, dy1);
            clockWise = false;

        } else {
            ccx = v1x + dx0 * l + -dy0 * radius;
            ccy = v1y + dy0 * l + dx0 * radius;
            startAngle = (float) Math.atan2(-dx0, dy0);
            endAngle = (float) Math.atan2(dx1, -dy1);
            clockWise = true;
        }
        // arc adds the straight line from the current point to the first tangent point, but only
        // if the path already has curves.
        return arc(ccx, ccy, radius, startAngle, endAngle, clockWise);
    }

    /**
     * Adds a cubic bezier curve to the line.
     */
    public Path bezierCurveTo(float cp1x, float cp1y, float cp2x, float cp2y, float endX, float endY) {
        curves.add(new CubicBezierCurve(currentPoint.x, currentPoint.y, cp1x, cp1y, cp2x, cp2y, endX, endY));
        currentPoint.set(endX, endY);
        return this;
    }

    /**
     * Adds a quadratic bezier curve to the line.
     */
    public Path quadraticCurveTo(float cpx, float cpy, float endX, float endY) {
        curves.add(new QuadraticBezierCurve(currentPoint.x, currentPoint.y, cpx, cpy, endX, endY));
        currentPoint.set(endX, endY);
        return this;
    }

    /**
     * Adds an arc line.
     */
    public Path arc(float aX, float aY, float aRadius, float aStartAngle, float aEndAngle, boolean aClockwise) {
        Curve curve = new ArcCurve(aX, aY, aRadius, aStartAngle, aEndAngle, aClockwise);
        // With no earlier curve there is nothing to join. Otherwise a line bridges from the pen to
        // the arc start, unless the two almost coincide.
        if (!curves.isEmpty()) {
            // tmpPoint receives the start point, and lineTo leaves it untouched.
            Vector2 firstPoint = (Vector2) curve.getPoint(0, tmpPoint);
            if (!firstPoint.isAlmostEquals(currentPoint)) {
                lineTo(firstPoint.x, firstPoint.y);
            }
        }
        curves.add(curve);
        // Writes the arc's end into currentPoint in place, so the pen follows the arc.
        curve.getPoint(1, currentPoint);
        return this;
    }

    /**
     * Adds an elliptical arc.
     */
    public Path ellipse(float aX, float aY, float xRadius, float yRadius) {
        // Same joining rule as arc.
        Curve curve = new EllipseCurve(aX, aY, xRadius, yRadius);
        if (!curves.isEmpty()) {
            Vector2 firstPoint = (Vector2) curve.getPoint(0, tmpPoint);
            if (!firstPoint.isAlmostEquals(currentPoint)) {
                lineTo(firstPoint.x, firstPoint.y);
            }
        }
        curves.add(curve);
        curve.getPoint(1, currentPoint);
        return this;
    }

    /**
     * Round corner.
     */
    public Path roundCorner(float px0, float py0, float px1, float py1, float px2, float py2, float radius) {
        float dx0 = px1 - px0;
        float dy0 = py1 - py0;
        float dx1 = px1 - px2;
        float dy1 = py1 - py2;

        // Despite its name this holds the absolute tan of half the corner angle between the two
        // edges. Because tan repeats every pi, a wrapped atan2 difference gives the same value.
        // dist is then how far each tangent point lies from the corner, so a right angle gives
        // dist = radius.
        float cos = (float) Math.abs(Math.tan((float) ((Math.atan2(dy0, dx0) - Math.atan2(dy1, dx1)) * 0.5)));
        float dist = radius / cos;
        float len0 = (float) Math.sqrt(dx0 * dx0 + dy0 * dy0);
        float len1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float maxCorner = Math.min(len0, len1);

        // The tangent points may not run past the shorter edge. dist is clamped to that edge and
        // the radius is shrunk so the circle stays tangent. For a right angle with radius 10 and
        // edges 4 and 20, dist and radius both become 4.
        if (dist > maxCorner) {
            dist = maxCorner;
            radius = maxCorner * cos;
        }
        float sx0 = px1 - dist * dx0 / len0;
        float sy0 = py1 - dist * dy0 / len0;
        float sx1 = px1 - dist * dx1 / len1;
        float sy1 = py1 - dist * dy1 / len1;
        // The vectors from each tangent point to the corner add up to one that points outward
        // along the bisector; len0 is reused for its length.
        float dx = 2 * px1 - sx0 - sx1;
        float dy = 2 * py1 - sy0 - sy1;
        len0 = (float) Math.sqrt(dx * dx + dy * dy);
        // This is the corner-to-center distance, the hypotenuse of the corner, tangent point and
        // center triangle. The center sits that far from p1 toward the inside.
        float len = (float) Math.sqrt(dist * dist + radius * radius);
        float cx0 = px1 - dx * len / len0;
        float cy0 = py1 - dy * len / len0;
        float sa0 = (float) Math.atan2(sy0 - cy0, sx0 - cx0);
        float sa1 = (float) Math.atan2(sy1 - cy0, sx1 - cx0);

        // moveTo adds no curve, so p0 is joined to the arc only when the path already has curves.
        moveTo(px0, py0);
        arc(cx0, cy0, radius, sa0, sa1, ShapeUtils.isClockwise(px0, py0, px1, py1, px2, py2));
        // Leaves the pen on the second tangent point, so drawing continues along the second edge.
        moveTo(sx1, sy1);
        return this;
    }

    /**
     * Adds a rectangle with the specified coordinates.
     */
    public Path rect(float ltx, float lty, float rtx, float rty) {
        // The last lineTo returns to the start, so the outline is closed without closePath.
        moveTo(ltx, lty);
        lineTo(rtx, lty);
        lineTo(rtx, rty);
        lineTo(ltx, rty);
        lineTo(ltx, lty);
        return this;
    }

    /**
     * Adds a stroke path with the specified coordinates.
     *
     * @param sx        source.
     * @param sy        source.
     * @param tx        target.
     * @param ty        target.
     * @param thickness stroke thickness.
     */
    public Path stroke(float sx, float sy, float tx, float ty, float thickness) {
        // (sa, -ca) is the unit normal of the s-to-t direction, and the four corners sit half the
        // thickness to either side. s=(0,0), t=(10,0) and thickness 2 give a=(0,-1), b=(10,-1),
        // c=(10,1) and d=(0,1).
        float a = (float) Math.atan2(ty - sy, tx - sx);
        float sa = (float) Math.sin(a);
        float ca = (float) Math.cos(a);
        float t2 = thickness * 0.5f;
        float ax = sx + sa * t2;
        float ay = sy - ca * t2;
        float bx = tx + sa * t2;
        float by = ty - ca * t2;
        float cx = tx + sa * -t2;
        float cy = ty - ca * -t2;
        float dx = sx + sa * -t2;
        float dy = sy - ca * -t2;
        moveTo(ax, ay);
        lineTo(bx, by);
        lineTo(cx, cy);
        lineTo(dx, dy);
        lineTo(ax, ay);
        return this;
    }

    /**
     * Adds a star shape.
     *
     * @param x              center x.
     * @param y              center y.
     * @param points         number of point.
     * @param outerRadius    outer radius.
     * @param innerRadius    inner radius.
     * @return the path.
     */
    public Path star(float x, float y, int points, float outerRadius, float innerRadius) {
        // a is half the angular step between tips. a0 = 1.5 pi puts the first tip at (x, y -
        // outerRadius), where moveTo already placed the pen. With 5 points, tips are 72 degrees
        // apart and each inner corner sits 36 degrees after its tip.
        float a = (float) Math.PI / points;
        float a0 = (float) Math.PI * 1.5f;

        moveTo(x, y - outerRadius);

        for (int i = 0; i < points; i++) {
            lineTo(
                    (float) (Math.cos(a0) * outerRadius + x),
                    (float) (Math.sin(a0) * outerRadius + y));
            float c = a0 + a;
            lineTo(
                    (float) (x + Math.cos(c) * innerRadius),
                    (float) (y + Math.sin(c) * innerRadius));
            a0 = c + a;
        }
        lineTo(x, y - outerRadius);
        return this;
    }

    /**
     * Adds a round rectangle.
     */
    public Path roundRect(float ltx, float lty, float rtx, float rty, float radius) {
        // On an empty path the first arcTo gets no leading line. The top edge then comes from
        // closePath, joining the last arc's end at ltx + radius back to the first arc's start.
        moveTo(ltx + radius, lty);
        arcTo(rtx, lty, rtx, rty, radius);
        arcTo(rtx, rty, ltx, rty, radius);
        arcTo(ltx, rty, ltx, lty, radius);
        arcTo(ltx, lty, rtx, lty, radius);
        closePath();
        return this;
    }

    /**
     * Adds a round rectangle.
     */
    public Path roundRect(float ltx, float lty, float rtx, float rty, float[] radii) {
        // radii[0..3] round the corners at (ltx,lty), (rtx,lty), (rtx,rty) and (ltx,rty). radii[0]
        // also sets the start point, so the last arc ends where drawing began.
        moveTo(ltx + radii[0], lty);
        arcTo(rtx, lty, rtx, rty, radii[1]);
        arcTo(rtx, rty, ltx, rty, radii[2]);
        arcTo(ltx, rty, ltx, lty, radii[3]);
        arcTo(ltx, lty, rtx, lty, radii[0]);
        closePath();
        return this;
    }

    @Override
    public Vector2 getPoint(float t, Vector optionalTarget) {
        // Maps t to a distance along the whole path and picks the first curve whose running sum
        // reaches it. Lengths 3 and 4 give sums [3, 7]; t = 0.5 gives d = 3.5, curve 1, diff 3.5
        // and u = 1 - 3.5/4 = 0.125.
        float d = t * getLength();
        float[] curveLengths = getCurveLengths();

        for (int i = 0; i < curveLengths.length; i++) {
            if (curveLengths[i] >= d) {
                float diff = curveLengths[i] - d;
                Curve curve = curves.get(i);

                float segmentLength = curve.getLength();
                // A zero-length curve would divide by zero here, so u falls back to 0.
                float u = segmentLength != 0 ? 1 - diff / segmentLength : 0;

                return (Vector2) curve.getPointAt(u, optionalTarget);
            }
        }
        // Reached only when d is past the total length, for example when t is above 1.
        return null;
    }

    @Override
    public Vector2 getPoint(float t) {
        return getPoint(t, null);
    }

    @Override
    public Vector getTangent(float t, Vector optionalTarget) {
        // Uses the same distance-to-curve mapping as getPoint.
        float d = t * getLength();
        float[] curveLengths = getCurveLengths();

        for (int i = 0; i < curveLengths.length; i++) {
            if (curveLengths[i] >= d) {
                float diff = curveLengths[i] - d;
                Curve curve = curves.get(i);

                float segmentLength = curve.getLength();
                float u = segmentLength != 0 ? 1 - diff / segmentLength : 0;

                return curve.getTangentAt(u, optionalTarget);
            }
        }
        return null;
    }

    @Override
    public Vector getTangent(float t) {
        return getTangent(t, null);
    }

    @Override
    public float getLength() {
        float[] lens = getCurveLengths();
        // On an empty path the array is empty, so index -1 throws ArrayIndexOutOfBoundsException.
        return lens[lens.length - 1];
    }

    private float[] getCurveLengths() {
        // We use cache values if curves and cache array are same length
        if (curveLengths != null && curveLengths.length == curves.size()) {
            return curveLengths;
        }
        // Get length of sub-curve
        // Push sums into cached array
        curveLengths = new float[curves.size()];
        float sums = 0;
        for (int i = 0; i < curveLengths.length; i++) {
            sums += curves.get(i).getLength();
            curveLengths[i] = sums;
        }
        return curveLengths;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ArrayList getPoints(int divisions) {
        if (curves == null) return null;

        ArrayList<Vector> points = new ArrayList<>();
        // Adjacent curves share an end point, so dropping a point almost equal to the last one
        // kept stops each join from appearing twice.
        Vector last = null;
        for (Curve curve : curves) {
            // A line needs only its two end points, while other curves are sampled at the given
            // divisions.
            int resolution = (curve instanceof LineCurve) ? 1 : divisions;
            ArrayList<Vector> pts = curve.getPoints(resolution);
            for (Vector p : pts) {
                if (last != null && last.isAlmostEquals(p)) continue; // ensures no consecutive points are duplicates
                points.add(p);
                last = p;
            }
        }
        return points;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ArrayList getPoints() {
        return getPoints(6);
    }

    /**
     * Automatically closes the path.
     */
    public void closePath() {
        if (isEmpty()) return;

        // The first point comes from the first curve in the list, not from the latest moveTo. With
        // several subpaths this joins back to the very first one.
        Vector2 firstPoint = (Vector2) curves.get(0).getPoint(0);
        Vector2 lastPoint = (Vector2) curves.get(curves.size() - 1).getPoint(1);

        if (!firstPoint.isAlmostEquals(lastPoint)) {
            // The line is added directly rather than via lineTo, so currentPoint stays at
            // lastPoint.
            curves.add(new LineCurve(lastPoint, firstPoint));
        }
    }

    public ArrayList<Curve> getCurves() {
        return curves;
    }

    /**
     * Removes all of the elements from this path.
     */
    @Override
    public void clear() {
        super.clear();
        curveLengths = null;
        if (cachedPoints != null) cachedPoints.clear();
        if (curves != null) curves.clear();
        currentPoint.setZero();
    }

    @Override
    public void scale(float scaleX, float scaleY) {
        if (curves != null) {
            for (Curve curve : curves) {
                curve.scale(scaleX, scaleY);
            }
        }
        currentPoint.x *= scaleX;
        currentPoint.y *= scaleY;
        // Scaling changes curve lengths without changing their count, so the cached sums must be
        // dropped. translate keeps lengths and therefore keeps the cache.
        curveLengths = null;
        super.clear();
    }

    @Override
    public void translate(float tx, float ty) {
        if (curves != null) {
            for (Curve curve : curves) {
                curve.translate(tx, ty);
            }
        }
        currentPoint.x += tx;
        currentPoint.y += ty;
    }

    /**
     * Returns true if this path contains no elements.
     *
     * @return true, if is empty.
     */
    public boolean isEmpty() {
        return curves == null || curves.isEmpty();
    }

    /**
     * Computes and returns a 2 dimensional axis-aligned bounding box (AABB) that contains the path.
     *
     * @return The 2 dimensional bounding box.
     */
    public Box2 computeBoundingBox() {
        Box2 box2 = new Box2();

        for (Curve curve : curves) {
            // Bounds come from sampled points, so a curve bulging between samples can extend
            // slightly past the box.
            ArrayList<Vector2> points = (ArrayList<Vector2>) curve.getPoints();
            for (Vector2 point : points) {
                box2.expand(point);
            }
        }
        return box2;
    }

    /**
     * Alters the path position to align to the given position.
     *
     * @param position Position to align to.
     * @param alignX   Alignment for the x-axis.
     * @param alignY   Alignment for the y-axis.
     */
    public void alignTo(Vector2 position, Geometry.AlignMode alignX, Geometry.AlignMode alignY) {
        Box2 box2 = computeBoundingBox();
        Vector2 boxCenter = box2.getCenter();

        // NEGATIVE puts the box max on position, POSITIVE the min, and anything else the center.
        // With box x in [2, 6] and position.x = 0, NEGATIVE shifts by -6, POSITIVE by -2 and
        // otherwise by -4.
        float x = alignX == Geometry.AlignMode.NEGATIVE ? position.x - box2.max.x :
                alignX == Geometry.AlignMode.POSITIVE ?
                        position.x - box2.min.x : position.x - boxCenter.x;
        float y = alignY == Geometry.AlignMode.NEGATIVE ? position.y - box2.max.y :
                alignY == Geometry.AlignMode.POSITIVE ?
                        position.y - box2.min.y : position.y - boxCenter.y;

        translate(x, y);
    }
}
