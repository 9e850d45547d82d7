/*
 * Turns a polyline into the outline of a stroke of a given width. The result is either two lists
 * of side points or packed entries appended to a FloatList. Each create overload walks the
 * vertices in order and looks up the previous and next vertex, wrapping around when the first and
 * last points nearly coincide. It takes the incoming and outgoing directions with atan2, then
 * emits a miter, bevel or round join at inner vertices and a butt, square or round cap at open
 * ends. transformPoint computes the offset points for the list form; the packed form stores only
 * the vertex, two angles and a side, and the mutable static angleThreshold decides in every
 * overload when a turn counts as sharp.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PathStroke {

    /**
     * Chooses which sides create builds: CENTER builds both offset sides at half the width each,
     * OUTSIDE only the positive side and INSIDE only the negative side, each at the full width,
     * with the path itself as the other border.
     */
    public enum AlignStroke {
        CENTER,
        INSIDE,
        OUTSIDE,
    }

    /**
     * Applied at inner vertices and at every vertex of a closed path; MITER is switched to BEVEL
     * when the angle between the two segments is below angleThreshold.
     */
    public enum JoinStyle {
        MITER,
        BEVEL,
        ROUND
    }

    /**
     * Used only at the two ends of an open path; BUTT adds no points beyond the plain
     * perpendicular offsets at each end.
     */
    public enum CapStyle {
        BUTT,
        SQUARE,
        ROUND
    }

    /**
     * Holds the two borders built by create: for CENTER the positive side in path order and the
     * negative side reversed, for INSIDE and OUTSIDE one offset side plus the path itself. The
     * constructor stores the lists as passed in, without copying them.
     */
    public static class Result {
        public final List<Vector2> positivePoints;
        public final List<Vector2> negativePoints;
        public final boolean closed;

        public Result(List<Vector2> positivePoints, List<Vector2> negativePoints, boolean closed) {
            this.positivePoints = positivePoints;
            this.negativePoints = negativePoints;
            this.closed = closed;
        }

        /**
         * A closed stroke is a ring, so the positive list becomes the outer boundary and the
         * negative list a single hole. An open stroke becomes one outline by appending the
         * negative list, which create has reversed, after the positive list, so the walk goes out
         * along one side and back along the other.
         */
        public Shape toShape() {
            Shape shape = new Shape();
            if (closed) {
                shape.setPoints(positivePoints);

                ArrayList<Path> holes = new ArrayList<>();
                Path hole = new Path();
                hole.setPoints(negativePoints);
                holes.add(hole);

                shape.setHoles(holes);
            } else {
                ArrayList<Vector2> outline = new ArrayList<>(positivePoints);
                outline.addAll(negativePoints);
                shape.setPoints(outline);
            }
            return shape;
        }
    }

    /**
     * packValues uses this factor to turn an angle shifted by π into an integer. The two factors
     * multiply to about 1, so multiplying a stored field by ANGLE_UNPACK_FACTOR gives back the
     * shifted angle in steps of about 0.00314 radians.
     */
    public static final float ANGLE_PACK_FACTOR = 318.30988f;
    public static final float ANGLE_UNPACK_FACTOR = 0.0031415927f;
    /**
     * Join angle, in radians, below which a vertex is treated as sharp: MITER falls back to BEVEL,
     * and bevel and round joins use plain perpendicular offsets instead of a shared inner miter
     * point. It is a mutable static, so changing it affects every later call.
     */
    public static float angleThreshold = 0.3926991f;

    /**
     * Offsets center by half the width along (sin normalAngle, -cos normalAngle), which is
     * perpendicular to a heading of normalAngle, and sign picks the side. Dividing by the cosine
     * of the gap between the two angles stretches a mitered corner out to where both offset edges
     * meet. Example: center (0,0), width 2, both angles 0 and sign 1 give (0,-1); strokeAngle 0
     * with normalAngle π/4 gives a scale of about 1.414 and the point (1,-1).
     */
    public static Vector2 transformPoint(Vector2 center, float width, float strokeAngle, float normalAngle, int sign) {
        float scale = (float) (sign * width * 0.5f / Math.cos(strokeAngle - normalAngle));
        float tx = (float) (center.x + scale * Math.sin(normalAngle));
        float ty = (float) (center.y - scale * Math.cos(normalAngle));
        return new Vector2(tx, ty);
    }

    /**
     * Fans points around the outer side of the turn while the inner side repeats one point, so
     * each non-null list gets steps + 1 points, plus one more for a sharp turn. Clockwise turns
     * sweep the negative side and counter-clockwise turns sweep the positive side.
     */
    private static void createRoundJoin(Vector2 center, float width, int steps, float strokeAngle0, float strokeAngle1, float angle, boolean clockwise, ArrayList<Vector2> p, ArrayList<Vector2> n) {
        // Shifts one angle by a full turn so the sweep always runs downward for clockwise and
        // upward for counter-clockwise. Example: clockwise from 0.5 to 1.0 becomes 0.5 to about
        // -5.28.
        if (clockwise) {
            if (strokeAngle1 > strokeAngle0) {
                strokeAngle1 = strokeAngle1 - 6.2831855f;
            }
        } else {
            if (strokeAngle0 > strokeAngle1) {
                strokeAngle0 = strokeAngle0 - 6.2831855f;
            }
        }

        // angleStep splits the sweep into steps equal parts; fixedAngle is the plain average of
        // the two adjusted angles and serves as the inner miter direction.
        float angleStep = (strokeAngle1 - strokeAngle0) / steps;
        float fixedAngle = (strokeAngle0 + strokeAngle1) * 0.5f;
        float currentAngle = strokeAngle0;

        for (int i = 0; i <= steps; i++) {
            // For a sharp turn the inner side stays at the plain offset of the incoming segment
            // instead of the miter point, which would lie far away because the cosine in
            // transformPoint nears zero.
            if (angle < angleThreshold) {
                if (clockwise) {
                    if (p != null)
                        p.add(transformPoint(center, width, strokeAngle0, strokeAngle0, 1));
                    if (n != null)
                        n.add(transformPoint(center, width, currentAngle, currentAngle, -1));
                } else {
                    if (p != null)
                        p.add(transformPoint(center, width, currentAngle, currentAngle, 1));
                    if (n != null)
                        n.add(transformPoint(center, width, strokeAngle0, strokeAngle0, -1));
                }
            } else {
                if (clockwise) {
                    if (p != null)
                        p.add(transformPoint(center, width, strokeAngle0, fixedAngle, 1));
                    if (n != null)
                        n.add(transformPoint(center, width, currentAngle, currentAngle, -1));
                } else {
                    if (p != null)
                        p.add(transformPoint(center, width, currentAngle, currentAngle, 1));
                    if (n != null)
                        n.add(transformPoint(center, width, strokeAngle0, fixedAngle, -1));
                }
            }

            currentAngle += angleStep;
        }

        // Sharp turns get one more point per side at the outgoing segment's plain offset, so the
        // inner side also moves from the incoming edge to the outgoing edge.
        if (angle < angleThreshold) {
            if (p != null)
                p.add(transformPoint(center, width, strokeAngle1, strokeAngle1, 1));
            if (n != null)
                n.add(transformPoint(center, width, strokeAngle1, strokeAngle1, -1));
        }
    }

    /**
     * Packed counterpart of the join above. Each step appends a pair of entries at (cx, cy): the
     * first with side 1 or 0, the second with -1 or 0. For a sharp turn, pairs at the plain
     * incoming and outgoing normals are added before and after the fan, and the inner side uses
     * side 0.
     */
    private static void createRoundJoin(float cx, float cy, int steps, float strokeAngle0, float strokeAngle1, float angle, boolean clockwise, FloatList points) {
        if (clockwise) {
            if (strokeAngle1 > strokeAngle0) {
                strokeAngle1 = strokeAngle1 - 6.2831855f;
            }
        } else {
            if (strokeAngle0 > strokeAngle1) {
                strokeAngle0 = strokeAngle0 - 6.2831855f;
            }
        }

        float angleStep = (strokeAngle1 - strokeAngle0) / steps;
        // The sum is wrapped with normalizeAngle before halving, and both end angles are
        // normalized before they are packed.
        float centerAngle = Mathf.normalizeAngle(strokeAngle0 + strokeAngle1) * 0.5f;
        float normalAngle0 = Mathf.normalizeAngle(strokeAngle0);
        float normalAngle1 = Mathf.normalizeAngle(strokeAngle1);

        if (angle < angleThreshold) {
            points.add(cx, cy, packValues(normalAngle0, normalAngle0, 1));
            points.add(cx, cy, packValues(normalAngle0, normalAngle0, -1));
        }

        // strokeAngle0 itself advances by angleStep, so currentAngle is the wrapped value of the
        // running sweep angle while normalAngle0 keeps the starting one.
        for (int i = 0; i <= steps; i++) {
            float currentAngle = Mathf.normalizeAngle(strokeAngle0);

            if (angle < angleThreshold) {
                if (clockwise) {
                    points.add(cx, cy, packValues(normalAngle0, normalAngle0, 0));
                    points.add(cx, cy, packValues(currentAngle, currentAngle, -1));
                } else {
                    points.add(cx, cy, packValues(currentAngle, currentAngle, 1));
                    points.add(cx, cy, packValues(normalAngle0, normalAngle0, 0));
                }
            } else {
                if (clockwise) {
                    points.add(cx, cy, packValues(normalAngle0, centerAngle, 1));
                    points.add(cx, cy, packValues(currentAngle, currentAngle, -1));
                } else {
                    points.add(cx, cy, packValues(currentAngle, currentAngle, 1));
                    points.add(cx, cy, packValues(normalAngle0, centerAngle, -1));
                }
            }

            strokeAngle0 += angleStep;
        }

        if (angle < angleThreshold) {
            points.add(cx, cy, packValues(normalAngle1, normalAngle1, 1));
            points.add(cx, cy, packValues(normalAngle1, normalAngle1, -1));
        }
    }

    /**
     * Adds exactly two points to each non-null list. For a sharp turn both sides get the plain
     * offsets of the incoming and then the outgoing segment. Otherwise the outer side gets those
     * two offsets, forming the bevel edge, and the inner side gets its miter point twice so both
     * sides advance by the same count.
     */
    private static void createBevelJoin(Vector2 center, float width, float strokeAngle0, float strokeAngle1, float alpha, boolean clockwise, ArrayList<Vector2> p, ArrayList<Vector2> n) {
        if (alpha < angleThreshold) {
            if (p != null) {
                p.add(transformPoint(center, width, strokeAngle0, strokeAngle0, 1));
                p.add(transformPoint(center, width, strokeAngle1, strokeAngle1, 1));
            }
            if (n != null) {
                n.add(transformPoint(center, width, strokeAngle0, strokeAngle0, -1));
                n.add(transformPoint(center, width, strokeAngle1, strokeAngle1, -1));
            }
        } else {
            float angleFixed = (strokeAngle0 + strokeAngle1) * 0.5f;

            if (clockwise) {
                if (p != null) {
                    p.add(transformPoint(center, width, strokeAngle0, angleFixed, 1));
                    p.add(transformPoint(center, width, strokeAngle0, angleFixed, 1));
                }
                if (n != null) {
                    n.add(transformPoint(center, width, strokeAngle0, strokeAngle0, -1));
                    n.add(transformPoint(center, width, strokeAngle1, strokeAngle1, -1));
                }
            } else {
                if (p != null) {
                    p.add(transformPoint(center, width, strokeAngle0, strokeAngle0, 1));
                    p.add(transformPoint(center, width, strokeAngle1, strokeAngle1, 1));
                }
                if (n != null) {
                    n.add(transformPoint(center, width, strokeAngle0, angleFixed, -1));
                    n.add(transformPoint(center, width, strokeAngle0, angleFixed, -1));
                }
            }
        }
    }

    /**
     * A sharp turn reuses the packed round join with one step, which covers the incoming and
     * outgoing normals. Otherwise two +/- pairs are appended, with the inner side at the miter
     * direction in both.
     */
    private static void createBevelJoin(float cx, float cy, float strokeAngle0, float strokeAngle1, float alpha, boolean clockwise, FloatList points) {
        if (alpha < angleThreshold) {
            createRoundJoin(cx, cy, 1, strokeAngle0, strokeAngle1, alpha, clockwise, points);
        } else {
            float centerAngle = (strokeAngle0 + strokeAngle1) * 0.5f;
            if (clockwise) {
                points.add(cx, cy, packValues(strokeAngle0, centerAngle, 1));
                points.add(cx, cy, packValues(strokeAngle0, strokeAngle0, -1));
                points.add(cx, cy, packValues(strokeAngle0, centerAngle, 1));
                points.add(cx, cy, packValues(strokeAngle1, strokeAngle1, -1));
            } else {
                points.add(cx, cy, packValues(strokeAngle0, strokeAngle0, 1));
                points.add(cx, cy, packValues(strokeAngle0, centerAngle, -1));
                points.add(cx, cy, packValues(strokeAngle1, strokeAngle1, 1));
                points.add(cx, cy, packValues(strokeAngle0, centerAngle, -1));
            }
        }
    }

    /**
     * Sweeps half a turn in steps of π/steps on one side while the other side repeats its fixed
     * offset, so each non-null list gets steps + 1 points. Example: a start cap (reverse false)
     * with strokeAngle 0 and width 2 sends the negative list from (0,-1) through (-1,0) to (0,1),
     * behind the point, while the positive list repeats (0,-1).
     */
    private static void createRoundCap(Vector2 center, float width, int steps, float strokeAngle, boolean reverse, ArrayList<Vector2> p, ArrayList<Vector2> n) {
        float stepAngle = Mathf.PI / steps;
        float angle = reverse ? strokeAngle : Mathf.PI + strokeAngle;

        for (int i = 0; i <= steps; i++) {
            float currentAngle = Mathf.normalizeAngle(angle);

            if (reverse) {
                if (p != null)
                    p.add(transformPoint(center, width, currentAngle, currentAngle, 1));
                if (n != null)
                    n.add(transformPoint(center, width, strokeAngle, strokeAngle, -1));

                angle += stepAngle;
            } else {
                if (p != null)
                    p.add(transformPoint(center, width, strokeAngle, strokeAngle, 1));
                if (n != null)
                    n.add(transformPoint(center, width, currentAngle, currentAngle, -1));

                angle -= stepAngle;
            }
        }
    }

    /**
     * Each step appends a pair. The end cap pairs the swept angle on side 1 with a side 0 entry;
     * the start cap pairs a side 0 entry with the swept angle on side -1.
     */
    private static void createRoundCap(float cx, float cy, int steps, float strokeAngle, boolean reverse, FloatList points) {
        float stepAngle = Mathf.PI / steps;
        float angle = reverse ? strokeAngle : Mathf.PI + strokeAngle;

        for (int i = 0; i <= steps; i++) {
            float currentAngle = Mathf.normalizeAngle(angle);

            if (reverse) {
                points.add(cx, cy, packValues(currentAngle, currentAngle, 1));
                points.add(cx, cy, packValues(strokeAngle, strokeAngle, 0));

                angle += stepAngle;
            } else {
                points.add(cx, cy, packValues(strokeAngle, strokeAngle, 0));
                points.add(cx, cy, packValues(currentAngle, currentAngle, -1));

                angle -= stepAngle;
            }
        }
    }

    /**
     * Same as the full form with AlignStroke.CENTER.
     */
    public static Result create(List<Vector2> path, float width, JoinStyle strokeJoin, CapStyle strokeCap, int segments) {
        return create(path, width, strokeJoin, strokeCap, segments, AlignStroke.CENTER);
    }

    public static Result create(List<Vector2> path, float width, JoinStyle strokeJoin, CapStyle strokeCap, int segments, AlignStroke strokeAlign) {
        // A side list is created only for the sides the alignment needs; the helpers skip a null
        // list, so the same calls serve all three alignments.
        ArrayList<Vector2> p = ((strokeAlign == AlignStroke.CENTER) || (strokeAlign == AlignStroke.OUTSIDE)) ? new ArrayList<>() : null;
        ArrayList<Vector2> n = ((strokeAlign == AlignStroke.CENTER) || (strokeAlign == AlignStroke.INSIDE)) ? new ArrayList<>() : null;

        // Offsets are half of strokeWidth, so one-sided strokes double it to push that side a full
        // width from the path. Example: width 4 with OUTSIDE gives strokeWidth 8 and an offset of
        // 4.
        float strokeWidth = (strokeAlign == AlignStroke.CENTER) ? width : 2f * width;

        int pathSize = path.size();
        // A path counts as closed when its last point nearly equals its first; get(0) throws on an
        // empty path.
        boolean closed = path.get(0).isAlmostEquals(path.get(pathSize - 1));

        for (int i = 0; i < pathSize; i++) {
            boolean isFirst = i == 0;
            boolean isLast = (i == pathSize - 1);

            // In a closed path the first vertex takes the second-to-last point as its predecessor,
            // since the last point repeats the first, and the last vertex takes index 1 as its
            // successor. On an open path the ends use themselves.
            Vector2 prev = path.get(isFirst ? closed ? (pathSize - 2) : i : i - 1);
            Vector2 curr = path.get(i);
            Vector2 next = path.get(isLast ? closed ? 1 : i : i + 1);

            float dx = curr.x - prev.x;
            float dy = curr.y - prev.y;
            float inAngle = (float) Math.atan2(dy, dx);

            dx = next.x - curr.x;
            dy = next.y - curr.y;

            float outAngle = (float) Math.atan2(dy, dx);

            // Identity comparison, true at open ends where the lookup returned the same element or
            // where the list holds one object twice. The vertex then takes the direction of its
            // other segment.
            if (prev == curr) {
                inAngle = outAngle;
            }

            if (next == curr) {
                outAngle = inAngle;
            }

            // Every vertex of a closed path gets a join; only the two ends of an open path get
            // caps.
            if (closed || (!isFirst && !isLast)) {
                float a0 = inAngle;
                float a1 = outAngle;
                // π minus the size of the turn from a0 to a1 as Mathf.deltaAngle measures it, so
                // larger turns give smaller values that can fall below angleThreshold.
                float angle = Mathf.PI - Math.abs(Mathf.deltaAngle(a0, a1));

                JoinStyle join = strokeJoin;
                if (strokeJoin == JoinStyle.MITER && angle < angleThreshold) {
                    join = JoinStyle.BEVEL;
                }

                if (join == JoinStyle.MITER) {
                    // The miter direction is the plain average of the two angles. Dividing by the
                    // cosine of its gap from inAngle lengthens the offset so both edges meet.
                    // Example: inAngle 0, outAngle π/2 and width 2 put the positive point at curr
                    // + (1,-1).
                    float strokeAngle = (a0 + a1) * 0.5f;
                    if (p != null)
                        p.add(transformPoint(curr, strokeWidth, inAngle, strokeAngle, 1));
                    if (n != null)
                        n.add(transformPoint(curr, strokeWidth, inAngle, strokeAngle, -1));
                } else if (join == JoinStyle.BEVEL) {
                    createBevelJoin(curr, strokeWidth, inAngle, outAngle, angle, ShapeUtils.isClockwise(prev.x, prev.y, curr.x, curr.y, next.x, next.y), p, n);
                } else if (join == JoinStyle.ROUND) {
                    createRoundJoin(curr, strokeWidth, segments, inAngle, outAngle, angle, ShapeUtils.isClockwise(prev.x, prev.y, curr.x, curr.y, next.x, next.y), p, n);
                }
            } else {

                // At an open end the two angles were made equal above, so angle2 is just the
                // direction of the single segment.
                float angle2 = (outAngle + inAngle) * 0.5f;

                if (isFirst) {
                    // A square cap corner is rotated a quarter of π off the normal, and the cosine
                    // division makes it land half the width sideways and half the width beyond the
                    // end. Example: heading 0 at the origin with width 2, the start gets (-1,-1)
                    // and (-1,1) before the plain offsets (0,-1) and (0,1).
                    if (strokeCap == CapStyle.SQUARE) {
                        if (p != null)
                            p.add(transformPoint(curr, strokeWidth, inAngle, Mathf.normalizeAngle(angle2 - 0.7853982f), 1));
                        if (n != null)
                            n.add(transformPoint(curr, strokeWidth, inAngle, Mathf.normalizeAngle(angle2 + 0.7853982f), -1));
                    } else if (strokeCap == CapStyle.ROUND) {
                        createRoundCap(curr, strokeWidth, segments, angle2, false, p, n);
                    }
                }

                // Every open end gets its plain perpendicular offsets; caps are added before them
                // at the start and after them at the end, keeping each side in path order.
                if (p != null)
                    p.add(transformPoint(curr, strokeWidth, inAngle, angle2, 1));
                if (n != null)
                    n.add(transformPoint(curr, strokeWidth, inAngle, angle2, -1));

                if (isLast) {
                    if (strokeCap == CapStyle.SQUARE) {
                        if (p != null)
                            p.add(transformPoint(curr, strokeWidth, inAngle, Mathf.normalizeAngle(angle2 + 0.7853982f), 1));
                        if (n != null)
                            n.add(transformPoint(curr, strokeWidth, inAngle, Mathf.normalizeAngle(angle2 - 0.7853982f), -1));
                    } else if (strokeCap == CapStyle.ROUND) {
                        createRoundCap(curr, strokeWidth, segments, angle2, true, p, n);
                    }
                }
            }
        }

        // CENTER reverses the negative side so it runs back from the end to the start. INSIDE
        // returns the caller's path as the positive border, and OUTSIDE uses a reversed copy of
        // the path as the negative border.
        switch (strokeAlign) {
            case CENTER:
                Collections.reverse(n);
                break;
            case INSIDE:
                Collections.reverse(n);
                return new Result(path, n, closed);
            case OUTSIDE:
                n = new ArrayList<Vector2>(path);
                Collections.reverse(n);
                break;
        }

        return new Result(p, n, closed);
    }

    /**
     * Flattens the points into x, y pairs and strokes them into out; entries are appended, and out
     * is not cleared here.
     */
    public static void create(List<Vector2> path, JoinStyle strokeJoin, CapStyle strokeCap, int segments, FloatList out) {
        FloatList points = new FloatList();
        for (Vector2 point : path) {
            points.add(point.x, point.y);
        }
        create(points, strokeJoin, strokeCap, segments, out);
    }

    public static void create(FloatList path, JoinStyle strokeJoin, CapStyle strokeCap, int segments, FloatList out) {
        create(path, 0, path.size(), strokeJoin, strokeCap, segments, out);
    }

    /**
     * index and count are in floats, not points, and last is exclusive. There is no width
     * parameter: each entry appended to out is the vertex x, y plus a packed int of angles and
     * side, and no offset is computed here.
     */
    public static void create(FloatList path, int index, int count, JoinStyle strokeJoin, CapStyle strokeCap, int segments, FloatList out) {
        int stride = 2;
        int begin = index;
        int last = begin + count;

        // Closed when the first pair nearly equals the last pair, compared coordinate by
        // coordinate.
        boolean closed = Mathf.isAlmostEquals(path.get(begin), path.get(last - stride)) && Mathf.isAlmostEquals(path.get(begin + 1), path.get(last - 1));

        for (int i = begin; i < last; i += stride) {
            boolean isFirst = i == begin;
            boolean isLast = i == (last - stride);

            // Same neighbor lookup as the list form, in float indices: last - 4 is the x of the
            // second-to-last point and begin + 2 is the x of the second point.
            float px = path.get(isFirst ? (closed ? last - stride * 2 : i) : i - stride);
            float py = path.get(isFirst ? (closed ? last - stride * 2 + 1 : i + 1) : i - stride + 1);
            float cx = path.get(i);
            float cy = path.get(i + 1);
            float nx = path.get(isLast ? (closed ? begin + stride : i) : i + stride);
            float ny = path.get(isLast ? (closed ? begin + stride + 1 : i + 1) : i + stride + 1);

            float dx = cx - px;
            float dy = cy - py;
            float inAngle = (float) Math.atan2(dy, dx);

            dx = nx - cx;
            dy = ny - cy;
            float outAngle = (float) Math.atan2(dy, dx);

            // Compares coordinates, so any repeated point, not only an open end, takes the
            // direction of its other segment.
            if (px == cx && py == cy) {
                inAngle = outAngle;
            }

            if (nx == cx && ny == cy) {
                outAngle = inAngle;
            }

            if (closed || (!isFirst && !isLast)) {
                float a0 = inAngle;
                float a1 = outAngle;
                float angle = Mathf.PI - Math.abs(Mathf.deltaAngle(a0, a1));

                JoinStyle join = strokeJoin;
                if (strokeJoin == JoinStyle.MITER && angle < angleThreshold) {
                    join = JoinStyle.BEVEL;
                }

                if (join == JoinStyle.MITER) {
                    float strokeAngle = (a0 + a1) * 0.5f;
                    // A miter vertex emits one +/- pair holding the incoming angle and the
                    // averaged direction, the packed counterpart of the two transformPoint calls
                    // in the list form.
                    out.add(cx, cy, packValues(inAngle, strokeAngle, 1));
                    out.add(cx, cy, packValues(inAngle, strokeAngle, -1));
                } else if (join == JoinStyle.BEVEL) {
                    createBevelJoin(cx, cy, inAngle, outAngle, angle, ShapeUtils.isClockwise(px, py, cx, cy, nx, ny), out);
                } else if (join == JoinStyle.ROUND) {
                    createRoundJoin(cx, cy, segments, inAngle, outAngle, angle, ShapeUtils.isClockwise(px, py, cx, cy, nx, ny), out);
                }
            } else {
                float angle2 = (outAngle + inAngle) * 0.5f;

                if (isFirst) {
                    if (strokeCap == CapStyle.SQUARE) {
                        // Square cap pairs use the same quarter-π rotations around angle2 as the
                        // list form.
                        out.add(cx, cy, packValues(inAngle, Mathf.normalizeAngle(angle2 - 0.7853982f), 1));
                        out.add(cx, cy, packValues(inAngle, Mathf.normalizeAngle(angle2 + 0.7853982f), -1));
                    } else if (strokeCap == CapStyle.ROUND) {
                        createRoundCap(cx, cy, segments, angle2, false, out);
                    }
                }

                out.add(cx, cy, packValues(inAngle, angle2, 1));
                out.add(cx, cy, packValues(inAngle, angle2, -1));

                if (isLast) {
                    if (strokeCap == CapStyle.SQUARE) {
                        out.add(cx, cy, packValues(inAngle, Mathf.normalizeAngle(angle2 + 0.7853982f), 1));
                        out.add(cx, cy, packValues(inAngle, Mathf.normalizeAngle(angle2 - 0.7853982f), -1));
                    } else if (strokeCap == CapStyle.ROUND) {
                        createRoundCap(cx, cy, segments, angle2, true, out);
                    }
                }
            }
        }
    }

    // Packs two angles and the side (-1, 0 or 1) into a single int
    private static int packValues(float inAngle, float outAngle, int lr) {
        // Each angle plus π is scaled and truncated to an integer from 0 to about 2000, which fits
        // the 11 bits from bit 2 to bit 12. The first angle sits from bit 13 up and lr + 1 (0, 1
        // or 2) sits in the two low bits. Example: both angles -π with lr -1 pack to 0.
        return ((int) ((inAngle + Mathf.PI) * ANGLE_PACK_FACTOR) << 13) | ((int) ((outAngle + Mathf.PI) * ANGLE_PACK_FACTOR) << 2) | (lr + 1);
    }
}
