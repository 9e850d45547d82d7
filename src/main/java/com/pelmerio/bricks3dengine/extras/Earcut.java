package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.math.Vector;

import java.util.ArrayList;
import java.util.List;

/**
 * Ear clipping triangulation of a polygon with holes (the earcut algorithm), on the x and y of the points.
 * Degenerate and self-touching input is cured where it can be: the result may then cover it only in part.
 */
public class Earcut {

    /**
     * @param points      the outer ring, followed by the rings of the holes, in any winding order.
     * @param holeIndices the index in points where each hole starts, or null.
     * @return triangles as triples of indices into points, counter-clockwise (x right, y up).
     */
    public static int[][] triangulate(List<? extends Vector<?>> points, int[] holeIndices) {
        int n = points.size();
        // Points are flattened as interleaved x, y pairs. Only the first two values of each point
        // are read.
        double[] data = new double[n * 2];
        for (int i = 0; i < n; i++) {
            data[i * 2] = points.get(i).getValueAt(0);
            data[i * 2 + 1] = points.get(i).getValueAt(1);
        }

        boolean hasHoles = holeIndices != null && holeIndices.length > 0;
        // The outer ring and the holes are linked in opposite windings, so a bridge joins them
        // into one ring.
        Node outerNode = linkedList(data, 0, hasHoles ? holeIndices[0] : n, true);
        ArrayList<int[]> triangles = new ArrayList<>();

        // An empty ring, or one that is left with one or two points, yields no triangles.
        if (outerNode == null || outerNode.next == outerNode.prev) {
            return new int[0][];
        }
        if (hasHoles) {
            outerNode = eliminateHoles(data, holeIndices, outerNode);
        }
        earcutLinked(outerNode, triangles, 0);
        return triangles.toArray(new int[0][]);
    }

    private static final class Node {
        final int i;
        final double x, y;
        Node prev, next;
        /**
         * i is the index into points and is kept by the copies from splitPolygon(). filterPoints()
         * never removes a steiner node.
         */
        boolean steiner;

        Node(int i, double x, double y) {
            this.i = i;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A circular doubly linked list of the points start..end, in the given winding.
     */
    private static Node linkedList(double[] data, int start, int end, boolean clockwise) {
        Node last = null;
        // The ring is read forwards when its area sign matches the wanted winding, and backwards
        // otherwise.
        if (clockwise == (signedArea(data, start, end) > 0)) {
            for (int i = start; i < end; i++) last = insertNode(i, data[i * 2], data[i * 2 + 1], last);
        } else {
            for (int i = end - 1; i >= start; i--) last = insertNode(i, data[i * 2], data[i * 2 + 1], last);
        }
        // A ring given closed, with its last point equal to its first, loses the repeat.
        if (last != null && equals(last, last.next)) {
            removeNode(last);
            last = last.next;
        }
        return last;
    }

    /**
     * Removes duplicate and collinear points.
     */
    private static Node filterPoints(Node start, Node end) {
        if (start == null) return null;
        if (end == null) end = start;

        Node p = start;
        boolean again;
        do {
            again = false;
            if (!p.steiner && (equals(p, p.next) || area(p.prev, p, p.next) == 0)) {
                removeNode(p);
                // After a removal the previous point is checked again, since its neighbor changed.
                p = end = p.prev;
                if (p == p.next) break;
                again = true;
            } else {
                p = p.next;
            }
        } while (again || p != end);
        return end;
    }

    /**
     * Cuts off ears one by one; when none is left, cures the polygon and tries again.
     */
    private static void earcutLinked(Node ear, List<int[]> triangles, int pass) {
        if (ear == null) return;

        Node stop = ear;
        // The loop stops when only two nodes are left.
        while (ear.prev != ear.next) {
            Node prev = ear.prev;
            Node next = ear.next;

            if (isEar(ear)) {
                triangles.add(new int[]{prev.i, ear.i, next.i});
                removeNode(ear);
                ear = next.next;
                // After a cut, a full loop without finding an ear must run from this point before
                // the next pass starts.
                stop = next.next;
                continue;
            }

            ear = next;
            if (ear == stop) {
                // When no ear is found, pass 0 removes duplicate and collinear points, pass 1 cuts
                // local crossings, and pass 2 splits the polygon in two.
                if (pass == 0) {
                    earcutLinked(filterPoints(ear, null), triangles, 1);
                } else if (pass == 1) {
                    ear = cureLocalIntersections(filterPoints(ear, null), triangles);
                    earcutLinked(ear, triangles, 2);
                } else {
                    splitEarcut(ear, triangles);
                }
                break;
            }
        }
    }

    /**
     * An ear is a convex corner with no other point of the polygon inside its triangle.
     */
    private static boolean isEar(Node ear) {
        Node a = ear.prev, b = ear, c = ear.next;
        // A non-negative area means a reflex or flat corner in this winding.
        if (area(a, b, c) >= 0) return false;

        // The bounding box rejects most points before the exact triangle test.
        double x0 = Math.min(a.x, Math.min(b.x, c.x)), y0 = Math.min(a.y, Math.min(b.y, c.y));
        double x1 = Math.max(a.x, Math.max(b.x, c.x)), y1 = Math.max(a.y, Math.max(b.y, c.y));

        for (Node p = c.next; p != a; p = p.next) {
            if (p.x >= x0 && p.x <= x1 && p.y >= y0 && p.y <= y1
                    && pointInTriangle(a.x, a.y, b.x, b.y, c.x, c.y, p.x, p.y)
                    && area(p.prev, p, p.next) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts off the corners where two edges around one point cross.
     */
    private static Node cureLocalIntersections(Node start, List<int[]> triangles) {
        Node p = start;
        do {
            Node a = p.prev, b = p.next.next;
            // Edges a-p and p.next-b cross. The triangle a, p, b replaces them, and p and p.next
            // are removed.
            if (!equals(a, b) && intersects(a, p, p.next, b) && locallyInside(a, b) && locallyInside(b, a)) {
                triangles.add(new int[]{a.i, p.i, b.i});
                removeNode(p);
                removeNode(p.next);
                p = start = b;
            }
            p = p.next;
        } while (p != start);
        return filterPoints(p, null);
    }

    /**
     * Splits the polygon along a valid diagonal and triangulates both halves.
     */
    private static void splitEarcut(Node start, List<int[]> triangles) {
        Node a = start;
        do {
            // b starts two points ahead and stops before a.prev, so ab is never an edge.
            for (Node b = a.next.next; b != a.prev; b = b.next) {
                // Equal indices mark the two copies of one point made by a bridge.
                if (a.i != b.i && isValidDiagonal(a, b)) {
                    Node c = splitPolygon(a, b);
                    a = filterPoints(a, a.next);
                    c = filterPoints(c, c.next);
                    earcutLinked(a, triangles, 0);
                    earcutLinked(c, triangles, 0);
                    return;
                }
            }
            a = a.next;
        } while (a != start);
    }

    /**
     * Joins each hole to the outer ring by a bridge, from the leftmost hole to the rightmost.
     */
    private static Node eliminateHoles(double[] data, int[] holeIndices, Node outerNode) {
        ArrayList<Node> queue = new ArrayList<>();
        int n = data.length / 2;
        for (int i = 0; i < holeIndices.length; i++) {
            int start = holeIndices[i];
            int end = i < holeIndices.length - 1 ? holeIndices[i + 1] : n;
            Node list = linkedList(data, start, end, false);
            if (list == null) continue;
            // A hole of one point is kept as a steiner point.
            if (list == list.next) list.steiner = true;
            queue.add(getLeftmost(list));
        }
        // Holes are bridged from left to right, so each one sees the holes to its left already
        // joined to the outer ring.
        queue.sort((a, b) -> Double.compare(a.x, b.x));

        for (Node hole : queue) {
            Node bridge = findHoleBridge(hole, outerNode);
            if (bridge != null) {
                Node bridgeReverse = splitPolygon(bridge, hole);
                filterPoints(bridgeReverse, bridgeReverse.next);
                outerNode = filterPoints(bridge, bridge.next);
            }
        }
        return outerNode;
    }

    /**
     * Finds the outer point that the hole's leftmost point sees along the ray to the left (David Eberly's method).
     */
    private static Node findHoleBridge(Node hole, Node outerNode) {
        Node p = outerNode, m = null;
        double hx = hole.x, hy = hole.y, qx = Double.NEGATIVE_INFINITY;

        // The segment crossed by the ray; its endpoint of lesser x is the candidate
        do {
            // Only edges spanning hy in this winding's direction are crossed. Horizontal edges are
            // skipped to avoid dividing by zero.
            if (hy <= p.y && hy >= p.next.y && p.next.y != p.y) {
                // The x where the edge meets the line y = hy.
                double x = p.x + (hy - p.y) * (p.next.x - p.x) / (p.next.y - p.y);
                if (x <= hx && x > qx) {
                    qx = x;
                    m = p.x < p.next.x ? p : p.next;
                    // The hole point lies on this edge, so the bridge goes straight to it.
                    if (x == hx) return m;
                }
            }
            p = p.next;
        } while (p != outerNode);

        // No edge lies to the left, so this hole gets no bridge and is left out.
        if (m == null) return null;

        // Points inside the triangle of the hole point, the crossing and the candidate: take the one of least angle
        Node stop = m;
        double mx = m.x, my = m.y, tanMin = Double.POSITIVE_INFINITY;
        p = m;
        do {
            if (hx >= p.x && p.x >= mx && hx != p.x
                    && pointInTriangle(hy < my ? hx : qx, hy, mx, my, hy < my ? qx : hx, hy, p.x, p.y)) {
                // Tangent of the angle between the ray and the line to p. The least angle wins.
                double tan = Math.abs(hy - p.y) / (hx - p.x);
                if (locallyInside(p, hole) && (tan < tanMin
                        || (tan == tanMin && (p.x > m.x || (p.x == m.x && sectorContainsSector(m, p)))))) {
                    m = p;
                    tanMin = tan;
                }
            }
            p = p.next;
        } while (p != stop);
        return m;
    }

    private static boolean sectorContainsSector(Node m, Node p) {
        return area(m.prev, m, p.prev) < 0 && area(p.next, m, m.next) < 0;
    }

    private static Node getLeftmost(Node start) {
        Node p = start, leftmost = start;
        do {
            if (p.x < leftmost.x || (p.x == leftmost.x && p.y < leftmost.y)) leftmost = p;
            p = p.next;
        } while (p != start);
        return leftmost;
    }

    private static boolean pointInTriangle(double ax, double ay, double bx, double by, double cx, double cy,
                                           double px, double py) {
        // The comparisons are inclusive, so points on an edge count as inside.
        return (cx - px) * (ay - py) >= (ax - px) * (cy - py)
                && (ax - px) * (by - py) >= (bx - px) * (ay - py)
                && (bx - px) * (cy - py) >= (cx - px) * (by - py);
    }

    /**
     * A diagonal inside the polygon that crosses no edge.
     */
    private static boolean isValidDiagonal(Node a, Node b) {
        // The two ends must not be neighbors, and the diagonal must cross no edge. It must also
        // either start inward at both ends with an inside midpoint, or join two copies of one
        // point.
        return a.next.i != b.i && a.prev.i != b.i && !intersectsPolygon(a, b)
                && (locallyInside(a, b) && locallyInside(b, a) && middleInside(a, b)
                && (area(a.prev, a, b.prev) != 0 || area(a, b.prev, b) != 0)
                || equals(a, b) && area(a.prev, a, a.next) > 0 && area(b.prev, b, b.next) > 0);
    }

    /**
     * Twice the signed area of the triangle, negative when p, q, r turn counter-clockwise.
     */
    private static double area(Node p, Node q, Node r) {
        // For example p(0,0), q(1,0), r(1,1) gives 0 * 0 - 1 * 1 = -1, a counter-clockwise turn.
        return (q.y - p.y) * (r.x - q.x) - (q.x - p.x) * (r.y - q.y);
    }

    private static boolean equals(Node p1, Node p2) {
        return p1.x == p2.x && p1.y == p2.y;
    }

    private static boolean intersects(Node p1, Node q1, Node p2, Node q2) {
        int o1 = sign(area(p1, q1, p2));
        int o2 = sign(area(p1, q1, q2));
        int o3 = sign(area(p2, q2, p1));
        int o4 = sign(area(p2, q2, q1));

        // A proper crossing. Otherwise collinear touching also counts.
        if (o1 != o2 && o3 != o4) return true;
        return o1 == 0 && onSegment(p1, p2, q1) || o2 == 0 && onSegment(p1, q2, q1)
                || o3 == 0 && onSegment(p2, p1, q2) || o4 == 0 && onSegment(p2, q1, q2);
    }

    /**
     * For collinear p, q, r: whether q lies on the segment pr.
     */
    private static boolean onSegment(Node p, Node q, Node r) {
        return q.x <= Math.max(p.x, r.x) && q.x >= Math.min(p.x, r.x)
                && q.y <= Math.max(p.y, r.y) && q.y >= Math.min(p.y, r.y);
    }

    private static int sign(double value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    private static boolean intersectsPolygon(Node a, Node b) {
        Node p = a;
        do {
            // Edges that share an end with the diagonal meet it there and are skipped.
            if (p.i != a.i && p.next.i != a.i && p.i != b.i && p.next.i != b.i && intersects(p, p.next, a, b)) {
                return true;
            }
            p = p.next;
        } while (p != a);
        return false;
    }

    /**
     * Whether the diagonal ab starts into the inside of the polygon at a.
     */
    private static boolean locallyInside(Node a, Node b) {
        // At a convex corner the diagonal must lie between the two edges. At a reflex corner it
        // must avoid the outer wedge.
        return area(a.prev, a, a.next) < 0
                ? area(a, b, a.next) >= 0 && area(a, a.prev, b) >= 0
                : area(a, b, a.prev) < 0 || area(a, a.next, b) < 0;
    }

    /**
     * Whether the middle of the diagonal ab is inside the polygon.
     */
    private static boolean middleInside(Node a, Node b) {
        Node p = a;
        boolean inside = false;
        double px = (a.x + b.x) / 2, py = (a.y + b.y) / 2;
        do {
            // Even-odd count of edge crossings to the right of the midpoint.
            if (((p.y > py) != (p.next.y > py)) && p.next.y != p.y
                    && (px < (p.next.x - p.x) * (py - p.y) / (p.next.y - p.y) + p.x)) {
                inside = !inside;
            }
            p = p.next;
        } while (p != a);
        return inside;
    }

    /**
     * Links a to b by two copies of the diagonal, splitting the ring in two; returns the copy of b.
     */
    private static Node splitPolygon(Node a, Node b) {
        // The copies keep the indices, so triangles from both halves refer to the same input
        // points.
        Node a2 = new Node(a.i, a.x, a.y);
        Node b2 = new Node(b.i, b.x, b.y);
        Node an = a.next;
        Node bp = b.prev;

        a.next = b;
        b.prev = a;

        a2.next = an;
        an.prev = a2;

        b2.next = a2;
        a2.prev = b2;

        bp.next = b2;
        b2.prev = bp;

        // b2 lies in the other ring, a2..b2, while a stays in the ring a..b.
        return b2;
    }

    private static Node insertNode(int i, double x, double y, Node last) {
        Node p = new Node(i, x, y);
        if (last == null) {
            p.prev = p;
            p.next = p;
        } else {
            p.next = last.next;
            p.prev = last;
            last.next.prev = p;
            last.next = p;
        }
        return p;
    }

    private static void removeNode(Node p) {
        // The removed node keeps its own links. cureLocalIntersections() reads p.next after
        // removing p.
        p.next.prev = p.prev;
        p.prev.next = p.next;
    }

    private static double signedArea(double[] data, int start, int end) {
        double sum = 0;
        for (int i = start, j = end - 1; i < end; j = i++) {
            // For example the ring (0,0), (1,0), (1,1), (0,1) sums to +2, twice its area. The same
            // ring reversed gives -2.
            sum += (data[j * 2] - data[i * 2]) * (data[i * 2 + 1] + data[j * 2 + 1]);
        }
        return sum;
    }
}
