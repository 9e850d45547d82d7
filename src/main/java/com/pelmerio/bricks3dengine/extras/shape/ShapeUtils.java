/*
 * Static 2D polygon helpers: winding tests, dropping a repeated closing point, point-in-polygon,
 * angular sorting around a centroid, a convex hull and horizontal mirroring. No method keeps state
 * between calls. removeDuplicateEndPoints and sortPoints change the list passed in, while
 * buildConvexHull and mirrorPoints return new lists.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShapeUtils {
    /**
     * Normalizes the edges p0→p1 and p1→p2 and tests the sign of their 2D cross product, which is
     * negative for a right turn in y-up axes. Normalizing does not change the sign. A zero-length
     * edge makes the factor infinite and the product NaN, so the result is false.
     */
    public static boolean isClockwise(float pt0x, float pt0y, float pt1x, float pt1y, float pt2x, float pt2y) {
        float dx1 = pt1x - pt0x;
        float dy1 = pt1y - pt0y;
        float dx2 = pt2x - pt1x;
        float dy2 = pt2y - pt1y;
        float len1 = (float) (1.0 / Math.sqrt(dx1 * dx1 + dy1 * dy1));
        float len2 = (float) (1.0 / Math.sqrt(dx2 * dx2 + dy2 * dy2));
        float vec1x = dx1 * len1;
        float vec1y = dy1 * len1;
        float vec2x = dx2 * len2;
        float vec2y = dy2 * len2;
        return (vec1x * vec2y - vec2x * vec1y) < 0;
    }

    public static boolean isClockwise(List<Vector2> vectors) {
        // Shoelace formula

        float sum = 0;
        // Visits every edge (i, j), starting with the closing edge from the last point to the
        // first. For (0,0),(1,0),(1,1),(0,1) the terms are 0, 0, 1 and 1, so the signed area is 1
        // and the result is false.
        for (int i = vectors.size() - 1, j = 0; j < vectors.size(); i = j++) {
            sum += vectors.get(i).x * vectors.get(j).y - vectors.get(j).x * vectors.get(i).y;
        }

        return (sum * 0.5f) < 0;
    }

    public static void removeDuplicateEndPoints(ArrayList<Vector2> points) {
        // Needs more than two points, and drops at most one trailing point lying within 0.0001 of
        // the first.
        if (points.size() > 2 && points.get(points.size() - 1).isAlmostEquals(points.get(0), 0.0001f)) {
            points.remove(points.size() - 1);
        }
    }

    public static boolean isPointInPolygon(Vector2 point, List<Vector2> polygon) {

        // An empty polygon makes get(0) throw.
        float minX = polygon.get(0).x;
        float minY = polygon.get(0).y;
        float maxX = polygon.get(0).x;
        float maxY = polygon.get(0).y;

        for (int i = 1; i < polygon.size(); i++) {
            Vector2 q = polygon.get(i);
            minX = Math.min(q.x, minX);
            maxX = Math.max(q.x, maxX);
            minY = Math.min(q.y, minY);
            maxY = Math.max(q.y, maxY);
        }

        if (point.x < minX || point.x > maxX || point.y < minY || point.y > maxY) {
            return false;
        }

        boolean inside = false;
        // Even-odd ray test toward +x. The first condition keeps only edges whose ends straddle
        // point.y, which also keeps the divisor yj − yi nonzero. The second condition checks that
        // the crossing lies right of the point.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            if ((polygon.get(i).y > point.y) != (polygon.get(j).y > point.y) &&
                    point.x < (polygon.get(j).x - polygon.get(i).x) * (point.y - polygon.get(i).y) / (polygon.get(j).y -
                    polygon.get(i).y) + polygon.get(i).x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static void sortPoints (List<Vector3> points) {
        // Sorts in place by angle around the centroid; z is summed into the centroid but never
        // compared.
        Vector3 center = new Vector3();
        for (Vector3 point: points) center.add(point);
        center.multiply(1f / points.size());
        Collections.sort(points, (p1, p2) -> {
            // With a = (dx > 0) and b = (dy > 0), the index is (1−a)+(1−b)+2·(a & (1−b)). This
            // gives (+,+)=0, (−,+)=1, (−,−)=2 and (+,−)=3, so quadrants run counterclockwise from
            // the upper right in y-up axes.
            int quadrant1 = 1 - (byte)(p1.x - center.x > 0 ? 1 : 0) + 1 - (byte)(p1.y - center.y > 0 ? 1 : 0) + (((byte)(p1.x - center.x > 0 ? 1 : 0) & 1 - (byte)(p1.y - center.y > 0 ? 1 : 0)) << 1);
            int quadrant2 = 1 - (byte)(p2.x - center.x > 0 ? 1 : 0) + 1 - (byte)(p2.y - center.y > 0 ? 1 : 0) + (((byte)(p2.x - center.x > 0 ? 1 : 0) & 1 - (byte)(p2.y - center.y > 0 ? 1 : 0)) << 1);
            // Within a quadrant, p1 sorts first when dx1·dy2 > dy1·dx2, that is, when p2 lies
            // counterclockwise of p1.
            return quadrant1 == quadrant2 ? Float.compare((p2.x - center.x) * (p1.y - center.y), (p2.y - center.y) * (p1.x - center.x)) : Integer.compare(quadrant1, quadrant2);
        });
    }

    public static List<Vector2> buildConvexHull(List<Vector2> pointSet) {
        // MONOTONE CHAIN (ANDREW)

        if (pointSet.size() <= 1) {
            return new ArrayList<>(pointSet);
        }

        List<Vector2> sortedPoints = new ArrayList<>(pointSet);
        // Orders by x, breaking ties by y.
        Collections.sort(sortedPoints,(a, b) -> {
            double x1 = (a.x != b.x) ? a.x : a.y;
            double x2 = (a.x != b.x) ? b.x : b.y;
            return Float.compare((float)x1, (float)x2);
        });

        List<Vector2> lowerHull = new ArrayList<>();

        for (Vector2 p : sortedPoints) {
            while (lowerHull.size() >= 2) {
                Vector2 q = lowerHull.get(lowerHull.size() - 1);
                Vector2 r = lowerHull.get(lowerHull.size() - 2);
                // Pops while the last two points and p turn left or are collinear (cross ≥ 0), so
                // only strict right turns stay and collinear points are dropped.
                if ((q.x - r.x) * (p.y - r.y) >= (q.y - r.y) * (p.x - r.x)) {
                    lowerHull.remove(lowerHull.size() - 1);
                } else {
                    break;
                }
            }
            lowerHull.add(p);
        }

        // Each chain's last point is the other chain's first point, so it is removed before
        // joining.
        lowerHull.remove(lowerHull.size() - 1);

        List<Vector2> upperHull = new ArrayList<>();

        for (int i = sortedPoints.size() - 1; i >= 0; i--) {
            Vector2 p = sortedPoints.get(i);
            while (upperHull.size() >= 2) {
                Vector2 q = upperHull.get(upperHull.size() - 1);
                Vector2 r = upperHull.get(upperHull.size() - 2);
                if ((q.x - r.x) * (p.y - r.y) >= (q.y - r.y) * (p.x - r.x)) {
                    upperHull.remove(upperHull.size() - 1);
                } else {
                    break;
                }
            }
            upperHull.add(p);
        }

        upperHull.remove(upperHull.size() - 1);

        // When all points coincide, both chains shrink to the same single point, and skipping the
        // join avoids returning it twice. For example, (0,0),(0,1),(1,0),(1,1) gives the chains
        // [(0,0),(0,1)] and [(1,1),(1,0)], which join into a clockwise square in y-up axes.
        if (!(lowerHull.size() == 1 && lowerHull.equals(upperHull))) {
            lowerHull.addAll(upperHull);
        }

        return lowerHull;
    }

    public static ArrayList<Vector2> mirrorPoints(List<Vector2> points, float centerX) {
        ArrayList<Vector2> mirrorPoints = new ArrayList<>();
        for (Vector2 point : points) {
            Vector2 newPoint = point.clone();
            // Reflects across x = centerX, so x becomes 2·centerX − x; with centerX 5, an x of 7
            // becomes 3. The reflection reverses a polygon's winding.
            newPoint.x = (newPoint.x - centerX) * -1 + centerX;
            mirrorPoints.add(newPoint);
        }
        return mirrorPoints;
    }
}
