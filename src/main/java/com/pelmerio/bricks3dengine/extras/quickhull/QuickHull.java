/*
 * Computes a convex hull incrementally. build picks a starting tetrahedron from the extreme points
 * on each axis and assigns every other point to the face it lies farthest outside of. It then
 * keeps taking a face's farthest outside point and replacing every face that point sees with a
 * cone from their horizon to the point. Faces find their neighbours through a map of directed
 * edges, in which an adjacent face owns the reversed edge. Finally, coplanar triangles are merged
 * into polygons and the used points are reindexed. Before any compute call the getters return
 * empty arrays.
 */
package com.pelmerio.bricks3dengine.extras.quickhull;

import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 3D convex hull of a point set (the quickhull algorithm). Faces wind counter-clockwise seen from outside.
 * Points closer to the hull than a tolerance relative to the point set's extent are left inside.
 */
public class QuickHull {
    /**
     * Multiplied by the sum, over the three axes, of the largest absolute coordinate: with points
     * within ±100 on every axis, the tolerance is 3e-4.
     */
    private static final double RELATIVE_TOLERANCE = 1e-6;

    /**
     * Coordinates as doubles, three per point; point index i refers to entries 3i to 3i + 2.
     */
    private double[] points;
    private double tolerance;
    private final ArrayList<Face> faces = new ArrayList<>();
    /**
     * Keyed by directed edge (from, to). Each live face registers its three edges in winding
     * order, so the face across an edge is the one stored under the reversed edge.
     */
    private final HashMap<Long, Face> edges = new HashMap<>();
    private Vector3[] vertices = new Vector3[0];
    private short[][] polygons = new short[0][];

    /**
     * Computes the hull of points given as x, y, z triples.
     *
     * @throws IllegalArgumentException when the points don't span a volume.
     */
    public QuickHull compute(float[] points) {
        // Integer division drops one or two trailing values that don't make a whole point; 10
        // floats give 3 points.
        this.points = new double[points.length / 3 * 3];
        for (int i = 0; i < this.points.length; i++) {
            this.points[i] = points[i];
        }
        // Each call starts over, because build clears the faces and edges left by an earlier call.
        build();
        return this;
    }

    public QuickHull compute(Vector3[] points) {
        return compute(Arrays.asList(points));
    }

    public QuickHull compute(List<Vector3> points) {
        float[] array = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            points.get(i).toArray(array, i * 3);
        }
        return compute(array);
    }

    /**
     * Returns the points on the hull; faces index them.
     */
    public Vector3[] getVertices() {
        return vertices;
    }

    /**
     * @param triangulate false for the hull's polygons (coplanar triangles merged), true for triangles.
     */
    public short[][] getFaces(boolean triangulate) {
        if (!triangulate) {
            // Returns the internal array itself, not a copy.
            return polygons;
        }
        ArrayList<short[]> triangles = new ArrayList<>();
        for (short[] polygon : polygons) {
            // Fans each polygon from its first index, giving m − 2 triangles for m indices; this
            // works because hull polygons are convex.
            for (int j = 1; j < polygon.length - 1; j++) {
                triangles.add(new short[]{polygon[0], polygon[j], polygon[j + 1]});
            }
        }
        return triangles.toArray(new short[0][]);
    }

    public Geometry getGeometry() {
        return getGeometry(true);
    }

    /**
     * Returns the hull as a non-indexed geometry, with flat normals if computeNormals.
     */
    public Geometry getGeometry(boolean computeNormals) {
        short[][] triangles = getFaces(true);
        // Nine floats per triangle, with corners written in face order so the counter-clockwise
        // winding is kept.
        float[] array = new float[triangles.length * 9];
        for (int t = 0, k = 0; t < triangles.length; t++) {
            for (short index : triangles[t]) {
                vertices[index].toArray(array, k);
                k += 3;
            }
        }
        Geometry geometry = new Geometry();
        geometry.setVertices(array);
        if (computeNormals) {
            geometry.computeVertexNormals();
        }
        return geometry;
    }

    /**
     * A triangle of point indices with its unit outward normal and plane offset. outside holds the
     * points assigned to it, visible marks faces seen from the current eye, removed marks faces
     * replaced by a cone, and group is the id of its merged polygon (−1 while unassigned).
     */
    private final class Face {
        final int[] v;
        final double nx, ny, nz, offset, area;
        final IntList outside = new IntList();
        boolean visible, removed;
        int group = -1;

        Face(int a, int b, int c) {
            v = new int[]{a, b, c};
            double[] p = points;
            double ux = p[b * 3] - p[a * 3], uy = p[b * 3 + 1] - p[a * 3 + 1], uz = p[b * 3 + 2] - p[a * 3 + 2];
            double wx = p[c * 3] - p[a * 3], wy = p[c * 3 + 1] - p[a * 3 + 1], wz = p[c * 3 + 2] - p[a * 3 + 2];
            double x = uy * wz - uz * wy, y = uz * wx - ux * wz, z = ux * wy - uy * wx;
            double length = Math.sqrt(x * x + y * y + z * z);
            // A degenerate triangle gets a zero normal and offset instead of a division by zero,
            // so its distance to every point is 0 and its area is 0.
            double scale = length > 0 ? 1 / length : 0;
            nx = x * scale;
            ny = y * scale;
            nz = z * scale;
            offset = nx * p[a * 3] + ny * p[a * 3 + 1] + nz * p[a * 3 + 2];
            // Half the length of the cross product is the triangle's area, which collectPolygons
            // uses to order its seeds.
            area = length * 0.5;
        }

        double distance(int i) {
            // Signed distance to the face's plane, positive on the side the normal points to,
            // which is the outside.
            return nx * points[i * 3] + ny * points[i * 3 + 1] + nz * points[i * 3 + 2] - offset;
        }

        /**
         * The face on the other side of the edge from v[e] to v[e + 1].
         */
        Face neighbor(int e) {
            // The adjacent face stores the same edge reversed: for face (a, b, c) and e = 0, this
            // looks up (b, a).
            return edges.get(key(v[(e + 1) % 3], v[e]));
        }
    }

    private static long key(int from, int to) {
        // from fills the upper 32 bits and to the lower 32; point indices are non-negative, so to
        // doesn't sign-extend into the upper half.
        return ((long) from << 32) | to;
    }

    private Face newFace(int a, int b, int c) {
        Face face = new Face(a, b, c);
        faces.add(face);
        for (int e = 0; e < 3; e++) {
            // A later put under the same directed edge replaces the earlier face, so addPoint
            // removes the replaced faces' edges before it builds the cone.
            edges.put(key(face.v[e], face.v[(e + 1) % 3]), face);
        }
        return face;
    }

    private void build() {
        faces.clear();
        edges.clear();
        int n = points.length / 3;
        // Fewer than four points can't enclose a volume.
        if (n < 4) {
            throw new IllegalArgumentException("A hull needs at least 4 points");
        }

        // Extreme points on each axis
        int[] min = new int[3], max = new int[3];
        // min and max start at point 0 on every axis and move to smaller or larger coordinates.
        double extent = 0;
        for (int k = 0; k < 3; k++) {
            double abs = 0;
            for (int i = 0; i < n; i++) {
                double value = points[i * 3 + k];
                if (value < points[min[k] * 3 + k]) min[k] = i;
                if (value > points[max[k] * 3 + k]) max[k] = i;
                abs = Math.max(abs, Math.abs(value));
            }
            extent += abs;
        }
        tolerance = RELATIVE_TOLERANCE * extent;

        // Initial tetrahedron: the widest pair on an axis, the point farthest from their line, then from their plane
        int axis = 0;
        for (int k = 1; k < 3; k++) {
            if (spread(min[k], max[k], k) > spread(min[axis], max[axis], axis)) axis = k;
        }
        // The pair with the widest spread on any axis is the first edge of the tetrahedron.
        int v0 = min[axis], v1 = max[axis];
        // If even the widest axis spread is within tolerance, all points are taken as one point.
        if (spread(v0, v1, axis) <= tolerance) {
            throw new IllegalArgumentException("The points coincide");
        }

        int v2 = -1;
        // Starting at the tolerance means only a point clearly off the line is chosen; otherwise
        // v2 stays −1.
        double maxDistance = tolerance;
        for (int i = 0; i < n; i++) {
            double distance = distanceToLine(i, v0, v1);
            if (distance > maxDistance) {
                maxDistance = distance;
                v2 = i;
            }
        }
        if (v2 < 0) {
            throw new IllegalArgumentException("The points are collinear");
        }

        // A temporary face that is never registered in faces or edges; it serves only to measure
        // distances to its plane.
        Face base = new Face(v0, v1, v2);
        int v3 = -1;
        maxDistance = tolerance;
        for (int i = 0; i < n; i++) {
            // Absolute distance, because the fourth point may lie on either side of the base.
            double distance = Math.abs(base.distance(i));
            if (distance > maxDistance) {
                maxDistance = distance;
                v3 = i;
            }
        }
        if (v3 < 0) {
            throw new IllegalArgumentException("The points are coplanar");
        }

        // If v3 lies in front of (v0, v1, v2), the base is reversed so that every normal points
        // away from the tetrahedron; the winding makes each edge appear once in each direction,
        // which keeps neighbor lookups working.
        if (base.distance(v3) > 0) {
            newFace(v0, v2, v1);
            newFace(v0, v1, v3);
            newFace(v1, v2, v3);
            newFace(v2, v0, v3);
        } else {
            newFace(v0, v1, v2);
            newFace(v1, v0, v3);
            newFace(v2, v1, v3);
            newFace(v0, v2, v3);
        }

        ArrayList<Face> initialFaces = new ArrayList<>(faces);
        for (int i = 0; i < n; i++) {
            if (i != v0 && i != v1 && i != v2 && i != v3) {
                // Each remaining point goes to the starting face it is farthest outside of; points
                // inside all four faces are never considered again.
                assign(i, initialFaces);
            }
        }

        // New faces are appended, so one pass reaches all of them
        for (int k = 0; k < faces.size(); k++) {
            Face face = faces.get(k);
            // addPoint either removes this face, moving its points to new cone faces, or drops
            // only its eye point, so the loop ends when the face is gone or has no outside points.
            while (!face.removed && !face.outside.isEmpty()) {
                addPoint(face);
            }
        }

        collectPolygons(n);
    }

    private double spread(int min, int max, int axis) {
        // Never negative, since min and max are the extreme points on that axis.
        return points[max * 3 + axis] - points[min * 3 + axis];
    }

    /**
     * Gives the point to the face it is farthest outside of, if any.
     */
    private void assign(int point, List<Face> candidates) {
        Face best = null;
        // Points no more than tolerance outside every candidate are left inside; on equal
        // distances the first face wins.
        double maxDistance = tolerance;
        for (Face face : candidates) {
            double distance = face.distance(point);
            if (distance > maxDistance) {
                maxDistance = distance;
                best = face;
            }
        }
        if (best != null) {
            best.outside.add(point);
        }
    }

    /**
     * Adds the point of the face's outside set farthest from it: the faces it sees are replaced by a cone
     * from their horizon to the point.
     */
    private void addPoint(Face face) {
        int eye = -1;
        // Starts at negative infinity so that a point is always chosen; the caller ensures outside
        // is not empty.
        double maxDistance = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < face.outside.size(); i++) {
            double distance = face.distance(face.outside.get(i));
            if (distance > maxDistance) {
                maxDistance = distance;
                eye = face.outside.get(i);
            }
        }

        ArrayList<Face> visible = new ArrayList<>();
        face.visible = true;
        visible.add(face);
        // A breadth-first fill: visible grows while it is being read, and only faces the eye lies
        // more than tolerance outside of join.
        for (int i = 0; i < visible.size(); i++) {
            for (int e = 0; e < 3; e++) {
                Face neighbor = visible.get(i).neighbor(e);
                if (!neighbor.visible && neighbor.distance(eye) > tolerance) {
                    neighbor.visible = true;
                    visible.add(neighbor);
                }
            }
        }

        // Within the tolerance the horizon may pinch or split: widen it over faces nearly coplanar with the eye
        IntList horizon = horizon(visible);
        // loop returns null when the horizon edges don't form one simple cycle.
        while (loop(horizon) == null) {
            boolean widened = false;
            for (int h = 0; h < horizon.size(); h += 2) {
                Face neighbor = edges.get(key(horizon.get(h + 1), horizon.get(h)));
                // Takes in a neighbour the eye is only nearly coplanar with, anywhere from
                // −tolerance to tolerance.
                if (!neighbor.visible && neighbor.distance(eye) > -tolerance) {
                    neighbor.visible = true;
                    visible.add(neighbor);
                    widened = true;
                }
            }
            // When no face can be added, the eye is given up: the visible marks are cleared and
            // the point is removed from this face's outside set, leaving the hull as it was.
            if (!widened) {
                for (Face f : visible) f.visible = false;
                face.outside.remove(face.outside.indexOf(eye));
                return;
            }
            horizon = horizon(visible);
        }

        // Points of the removed faces other than the eye are reassigned to the cone; those outside
        // no cone face lie inside the new hull and are dropped.
        IntList orphans = new IntList();
        for (Face f : visible) {
            f.removed = true;
            for (int i = 0; i < f.outside.size(); i++) {
                if (f.outside.get(i) != eye) orphans.add(f.outside.get(i));
            }
            for (int e = 0; e < 3; e++) {
                // Removes the visible faces' edges before newFace registers the cone; the faces
                // beyond the horizon keep their reversed edges.
                edges.remove(key(f.v[e], f.v[(e + 1) % 3]));
            }
        }

        ArrayList<Face> cone = new ArrayList<>();
        for (int h = 0; h < horizon.size(); h += 2) {
            // Horizon edge (a, b) follows the removed face's winding, so cone face (a, b, eye)
            // keeps the orientation, and its edge (a, b) pairs with the outer face's (b, a).
            cone.add(newFace(horizon.get(h), horizon.get(h + 1), eye));
        }
        for (int i = 0; i < orphans.size(); i++) {
            assign(orphans.get(i), cone);
        }
    }

    /**
     * The edges (pairs of point indices) between the visible faces and the others.
     */
    private IntList horizon(List<Face> visible) {
        IntList horizon = new IntList();
        for (Face f : visible) {
            for (int e = 0; e < 3; e++) {
                if (!f.neighbor(e).visible) {
                    // The edge is recorded in the visible face's direction.
                    horizon.add(f.v[e], f.v[(e + 1) % 3]);
                }
            }
        }
        return horizon;
    }

    /**
     * The points of the edges (pairs of point indices) in their order around the loop they form,
     * or null when they don't form a single loop.
     */
    private static IntList loop(IntList edgeList) {
        if (edgeList.isEmpty()) return null;
        // Maps each edge's start to its end; a start that repeats means the edges pinch at that
        // point, so null is returned.
        HashMap<Integer, Integer> next = new HashMap<>();
        for (int h = 0; h < edgeList.size(); h += 2) {
            if (next.put(edgeList.get(h), edgeList.get(h + 1)) != null) return null;
        }
        IntList loop = new IntList();
        Integer vertex = edgeList.get(0);
        do {
            loop.add(vertex);
            vertex = next.get(vertex);
        } while (vertex != null && vertex != edgeList.get(0) && loop.size() <= next.size());
        return vertex != null && loop.size() == next.size() ? loop : null;
    }

    /**
     * Merges the coplanar neighbouring triangles into polygons, drops the points left in the middle of
     * straight polygon edges, and indexes the hull's points.
     */
    private void collectPolygons(int n) {
        // Only faces still on the hull.
        ArrayList<Face> hull = new ArrayList<>();
        for (Face face : faces) {
            if (!face.removed) hull.add(face);
        }
        // The largest faces give the planes
        hull.sort((a, b) -> Double.compare(b.area, a.area));

        ArrayList<IntList> polygonList = new ArrayList<>();
        for (Face seed : hull) {
            // Faces that already belong to a group, or that are degenerate, don't start a new
            // group.
            if (seed.group >= 0 || seed.area == 0) continue;
            int id = polygonList.size();
            ArrayList<Face> group = new ArrayList<>();
            seed.group = id;
            group.add(seed);
            // A fill across neighbours, each tested against the seed's plane rather than the
            // previous face's, so small tilts don't add up across the group.
            for (int i = 0; i < group.size(); i++) {
                for (int e = 0; e < 3; e++) {
                    Face neighbor = group.get(i).neighbor(e);
                    if (neighbor.group < 0 && isCoplanar(seed, neighbor)) {
                        neighbor.group = id;
                        group.add(neighbor);
                    }
                }
            }

            IntList boundary = new IntList();
            for (Face f : group) {
                for (int e = 0; e < 3; e++) {
                    // Keeps the group faces' edges whose neighbour is outside the group, in
                    // winding order, so they chain around the merged polygon.
                    if (f.neighbor(e).group != id) boundary.add(f.v[e], f.v[(e + 1) % 3]);
                }
            }
            IntList loop = loop(boundary);
            if (loop != null) {
                polygonList.add(removeCollinear(loop));
            } else {
                for (Face f : group) {
                    IntList triangle = new IntList();
                    triangle.add(f.v[0], f.v[1], f.v[2]);
                    polygonList.add(triangle);
                }
            }
        }

        // Maps each input point to its hull vertex index, −1 until first used, so every hull point
        // is stored once, in order of first use.
        int[] indices = new int[n];
        Arrays.fill(indices, -1);
        ArrayList<Vector3> hullVertices = new ArrayList<>();
        polygons = new short[polygonList.size()][];
        for (int f = 0; f < polygons.length; f++) {
            IntList polygon = polygonList.get(f);
            polygons[f] = new short[polygon.size()];
            for (int j = 0; j < polygon.size(); j++) {
                int i = polygon.get(j);
                if (indices[i] < 0) {
                    indices[i] = hullVertices.size();
                    hullVertices.add(new Vector3((float) points[i * 3], (float) points[i * 3 + 1],
                            (float) points[i * 3 + 2]));
                }
                // Indices are stored as shorts, which hold values up to 32767.
                polygons[f][j] = (short) indices[i];
            }
        }
        vertices = hullVertices.toArray(new Vector3[0]);
    }

    private boolean isCoplanar(Face seed, Face face) {
        // True when the normals point the same way and all three corners are within tolerance of
        // the seed's plane.
        return seed.nx * face.nx + seed.ny * face.ny + seed.nz * face.nz >= 0
                && Math.abs(seed.distance(face.v[0])) <= tolerance
                && Math.abs(seed.distance(face.v[1])) <= tolerance
                && Math.abs(seed.distance(face.v[2])) <= tolerance;
    }

    private IntList removeCollinear(IntList polygon) {
        // Drops a vertex lying within tolerance of the line through its two neighbours, but never
        // below three vertices. After a removal, j steps back so the previous vertex is checked
        // again with its new neighbour; a square with an extra point in the middle of one side
        // goes from 5 vertices to 4.
        for (int j = 0; j < polygon.size() && polygon.size() > 3; ) {
            int a = polygon.get((j + polygon.size() - 1) % polygon.size());
            int b = polygon.get(j);
            int c = polygon.get((j + 1) % polygon.size());
            if (distanceToLine(b, a, c) <= tolerance) {
                polygon.remove(j);
                j = Math.max(0, j - 1);
            } else {
                j++;
            }
        }
        return polygon;
    }

    private double distanceToLine(int point, int a, int b) {
        double dx = points[b * 3] - points[a * 3], dy = points[b * 3 + 1] - points[a * 3 + 1],
                dz = points[b * 3 + 2] - points[a * 3 + 2];
        double px = points[point * 3] - points[a * 3], py = points[point * 3 + 1] - points[a * 3 + 1],
                pz = points[point * 3 + 2] - points[a * 3 + 2];
        double cx = py * dz - pz * dy, cy = pz * dx - px * dz, cz = px * dy - py * dx;
        // The length of the cross product of p and d, divided by the length of d, is the distance
        // from the point to the line through a and b.
        return Math.sqrt(cx * cx + cy * cy + cz * cz) / Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
