/*
 * Builds a new mesh in which regions of adjacent, nearly coplanar triangles are inset and pushed
 * out along their normal. extrude grows each region from a seed triangle. findOuterEdges and
 * sortEdges turn the region's border into one chained loop, makeInnerEdges offsets that loop
 * across the face, and makeDepthEdges offsets it again along the normal. The loops are stitched
 * together with quads for the inset rim and side walls. The region's own triangles are then
 * re-emitted with border vertices snapped onto the last loop and interior vertices scaled and
 * shifted, while triangles cut off by the clip planes are copied through unchanged.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class GeometryExtruder {

    /**
     * Appends one triangle as nine floats. When groups is non-null it also appends the group value
     * once per vertex, so both lists stay aligned. Passing null is how extrude turns face marking
     * off.
     */
    private static void addFace(Vector3 vA, Vector3 vB, Vector3 vC, float group, FloatList vertices, FloatList groups) {
        vertices.add(vA.x, vA.y, vA.z);
        vertices.add(vB.x, vB.y, vB.z);
        vertices.add(vC.x, vC.y, vC.z);

        if (groups != null) {
            groups.add(group);
            groups.add(group);
            groups.add(group);
        }
    }

    /**
     * A face is skipped when its midpoint lies on the negative side of any clip plane; one plane
     * is enough, and a null array clips nothing.
     */
    private static boolean isSkipFace(Triangle tri, Plane[] clipPlanes) {
        if (clipPlanes != null) {
            Vector3 midPoint = tri.midpoint();

            for (Plane plane : clipPlanes) {
                if (plane.distanceToPoint(midPoint) < 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Connectivity test for region growth: true when any edge of tri matches, within tolerance,
     * any edge of a triangle already in the region.
     */
    private static boolean isAdjacent(Triangle tri, ArrayList<Triangle> tris) {
        Line3[] edges = tri.edges();

        for (Triangle other : tris) {
            for (Line3 e2 : other.edges()) {
                for (Line3 e : edges) {
                    if (e.isAlmostEquals(e2)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A border edge is one with no match among the edges of any other triangle in the same region;
     * an edge shared inside the region is dropped for both of its triangles.
     */
    private static ArrayList<Line3> findOuterEdges(ArrayList<Triangle> tris) {
        ArrayList<Line3> result = new ArrayList<>();

        // Find the outer edges of the face.
        for (Triangle tri : tris) {
            Line3[] edges = tri.edges();

            for (byte i = 0; i < 3; i++) {
                boolean isShared = false;

                for (Triangle tri2 : tris) {
                    if (tri == tri2) {
                        continue;
                    }

                    Line3[] edges2 = tri2.edges();
                    for (Line3 e2 : edges2) {
                        if (edges[i].isAlmostEquals(e2)) {
                            isShared = true;
                            break;
                        }
                    }
                }

                if (!isShared) {
                    // The owning triangle's normal is kept as the tag, which makeInnerEdges and
                    // makeDepthEdges read back as a Vector3 to know which way to offset.
                    edges[i].setTag(tri.getNormal());
                    result.add(edges[i]);
                }
            }
        }

        return result;
    }

    private static ArrayList<Line3> makeInnerEdges(ArrayList<Line3> outerEdges, float thickness) {

        ArrayList<Line3> result = new ArrayList<>();

        Plane plane = new Plane();
        Vector3 invertedNormal = new Vector3();

        // Find the inner edges.

        for (Line3 edge : outerEdges) {
            invertedNormal.copy((Vector3) edge.getTag()).negate();

            Line3 inner = edge.clone();

            // plane.normal is only scratch space here: it takes the edge direction crossed with
            // the negated face normal, a vector in the face plane perpendicular to the edge, along
            // which both endpoints move by thickness.
            inner.getDirection(plane.normal).cross(invertedNormal);

            inner.start.multiplyAdd(thickness, plane.normal);
            inner.end.multiplyAdd(thickness, plane.normal);

            result.add(inner);
        }

        // Join the inner edges to a single line.

        for (int i = 0; i < result.size(); i++) {
            // Assumes the edges are in chain order from sortEdges; index 0 pairs with the last
            // edge so the loop closes. Offset neighbours no longer meet, so each corner is moved
            // to where the two lines cross.
            Line3 prevEdge = result.get(i == 0 ? result.size() - 1 : i - 1);
            Line3 currEdge = result.get(i);

            Vector3 point = prevEdge.intersectLine(currEdge);

            if (point != null) {
                currEdge.start.copy(point);
                prevEdge.end.copy(point);
            }

            // When no crossing is found, the corner falls back to the midpoint of the two ends;
            // for example, ends at (0,0,0) and (2,0,0) both become (1,0,0).
            if (!prevEdge.end.isAlmostEquals(currEdge.start)) {
                prevEdge.end.add(currEdge.start).multiply(0.5f);
                currEdge.start.copy(prevEdge.end);
            }
        }

        return result;
    }

    private static ArrayList<Line3> makeDepthEdges(ArrayList<Line3> outerEdges, ArrayList<Line3> innerEdges, float depth) {
        // Null for zero depth tells extrude to build no side walls and to use the inner loop as
        // the hull.
        if (depth == 0) {
            return null;
        }

        ArrayList<Line3> result = new ArrayList<>();

        // Find the depth edges.

        for (int i = 0; i < innerEdges.size(); i++) {
            // Index i of innerEdges is paired with index i of outerEdges, so both lists must keep
            // the same order.
            Vector3 normal = (Vector3) outerEdges.get(i).getTag();

            Line3 dep = innerEdges.get(i).clone();

            dep.start.multiplyAdd(depth, normal);
            dep.end.multiplyAdd(depth, normal);

            result.add(dep);
        }

        // Join the depth edges to a single line.

        for (int i = 0; i < result.size(); i++) {
            Line3 prevEdge = result.get(i == 0 ? result.size() - 1 : i - 1);
            Line3 currEdge = result.get(i);

            // Edges offset along different face normals can split at corners, so they are joined
            // with the same midpoint rule used for the inner loop.
            if (!prevEdge.end.isAlmostEquals(currEdge.start)) {
                prevEdge.end.add(currEdge.start).multiply(0.5f);
                currEdge.start.copy(prevEdge.end);
            }
        }

        return result;
    }

    /**
     * Needs a non-empty list. Starting from the first edge, it looks up an unused edge whose start
     * matches the current end and appends it. The stack never holds more than one edge, so this is
     * a single walk that stops at the first gap, and unreached edges are left out.
     */
    private static ArrayList<Line3> sortEdges(ArrayList<Line3> edges) {

        ArrayList<Line3> result = new ArrayList<>();
        Stack<Line3> stack = new Stack<>();

        Line3 e1 = edges.get(0);
        result.add(e1);
        stack.push(e1);

        // Sort the edges. The edge has a direction, considering this, the end of
        // the previous edge must be equal to the start of the next edge.

        while (!stack.isEmpty()) {
            Line3 e1x = stack.pop();

            Line3 e2x = null;

            Iterator<Line3> iterator = edges.iterator();
            while (iterator.hasNext()) {
                Line3 e = iterator.next();
                if (e1x != e && e1x.end.isAlmostEquals(e.start) && !result.contains(e)) {
                    e2x = e;
                    break;
                }
            }

            if (e2x != null) {
                stack.push(e2x);
                result.add(e2x);
            }

        }

        return result;

    }

    public static Geometry extrude(Geometry geometry, Options options) {
        Geometry nonIndexed = geometry.toNonIndexed();

        FloatList vertices = new FloatList();
        FloatList groups = options.markFaces ? new FloatList() : null;

        Triangle tri1 = new Triangle();
        Triangle tri2 = new Triangle();

        ArrayIntSet visitedVertices = new ArrayIntSet();

        Vector3[] newVertices = new Vector3[] {new Vector3(), new Vector3(), new Vector3()};

        // Normals are compared by dot product against the cosine of the limit. With the default 5
        // degrees the threshold is about 0.9962, so two unit normals join only when they are less
        // than 5 degrees apart.
        float maxAngle = (float) Math.cos(Mathf.toRadians(options.maxAngleInDegrees));

        // Each index taken from the non-indexed copy is used as the start of a triangle.
        // visitedVertices records these indices so that each triangle ends up in only one region
        // or is copied once.
        for (int vertexIndex : nonIndexed) {

            // Skip already visited vertices.
            if (visitedVertices.contains(vertexIndex)) {
                continue;
            }

            ArrayList<Triangle> tris = new ArrayList<>();

            Vector3 normal1 = tri1.getNormal();
            nonIndexed.getVerticesAt(vertexIndex, tri1.vA, tri1.vB, tri1.vC);
            // The triangle's normal is filled from the vertex-normal array at its first vertex,
            // not recomputed from the positions.
            normal1.fromArray(nonIndexed.normals.array(), vertexIndex);

            // Group ids are read per triangle, hence the division by three; without groups the
            // face gets 0.
            float group = !nonIndexed.groups.isEmpty() ? nonIndexed.groups.get(vertexIndex / 3) : 0;

            visitedVertices.put(vertexIndex);

            // Skip clipped triangles.
            if (isSkipFace(tri1, options.clipPlanes)) {
                addFace(tri1.vA, tri1.vB, tri1.vC, group, vertices, groups);
                continue;
            }

            tris.add(tri1.clone());

            boolean added;
            // Full passes repeat until one adds nothing, since a triangle may only become adjacent
            // after a later one in the same pass joins. Every candidate is compared with the
            // seed's normal, so a gently curving surface cannot drift past the limit.
            do {
                added = false;
                for (int vertexIndex2 : nonIndexed) {

                    // Skip already visited vertices.
                    if (visitedVertices.contains(vertexIndex2)) {
                        continue;
                    }

                    Vector3 normal2 = tri2.getNormal();
                    nonIndexed.getVerticesAt(vertexIndex2, tri2.vA, tri2.vB, tri2.vC);
                    normal2.fromArray(nonIndexed.normals.array(), vertexIndex2);

                    // Skip clipped triangles.
                    if (isSkipFace(tri2, options.clipPlanes)) {
                        // Clipped candidates stay unvisited here, so the outer loop later copies
                        // them through with their own group.
                        continue;
                    }

                    // Check the face angle.
                    if (normal1.dot(normal2) > maxAngle && isAdjacent(tri2, tris)) {
                        tris.add(tri2.clone());
                        visitedVertices.put(vertexIndex2);
                        added = true;
                    }

                }
            } while (added);

            ArrayList<Line3> outerEdges = findOuterEdges(tris);
            // Sorting must come before offsetting, because the corner joins and the index pairing
            // of outer, inner and depth edges all assume one continuous chain.
            outerEdges = sortEdges(outerEdges);

            ArrayList<Line3> innerEdges = makeInnerEdges(outerEdges, options.insetThickness);
            ArrayList<Line3> depthEdges = makeDepthEdges(outerEdges, innerEdges, options.extrudeAmount);
            // Cap border vertices land on the depth loop when extruding, otherwise on the inset
            // loop.
            ArrayList<Line3> hullEdges = depthEdges != null ? depthEdges : innerEdges;

            // Create a box with all the vertices so we can get its size and center.
            Box3 outerBox = new Box3(), innerBox = new Box3();

            for (int i = 0; i < outerEdges.size(); i++) {
                Line3 outer = outerEdges.get(i);
                Line3 inner = innerEdges.get(i);

                outerBox.expand(outer.start).expand(outer.end);
                innerBox.expand(inner.start).expand(inner.end);

                // Fill the inset areas.

                if (options.insetThickness != 0) {
                    // Each border edge and its inset copy form a quad split into two triangles,
                    // marked group 0 like the side walls.
                    addFace(outer.start, outer.end, inner.start, 0, vertices, groups);
                    addFace(outer.end, inner.end, inner.start, 0, vertices, groups);
                }

                // Fill the extrude areas.

                if (depthEdges != null) {
                    Line3 depth = depthEdges.get(i);

                    addFace(inner.start, inner.end, depth.end, 0, vertices, groups);
                    addFace(inner.start, depth.end, depth.start, 0, vertices, groups);
                }
            }

            Vector3 outerSize = outerBox.getSize();
            Vector3 hullSize = innerBox.getSize();
            Vector3 hullCenter = innerBox.getCenter();
            Vector3 innerCenter = new Vector3();
            Plane plane = new Plane();

            for (Triangle tri : tris) {

                Vector3 normal = tri.getNormal();

                plane.setFromNormalAndCoplanarPoint(normal, tri.midpoint());
                // innerCenter is the inset box centre projected onto this triangle's plane, so
                // interior vertices are scaled within their own face.
                plane.projectPoint(hullCenter, innerCenter);

                for (int i = 0; i < 3; i++) {
                    Vector3 vertex = tri.get(i);

                    newVertices[i].copy(vertex);

                    boolean onEdge = false;

                    // A vertex matching a border edge's start or end takes the matching endpoint
                    // of the hull edge at the same index; the first match wins.
                    for (int j = 0; j < outerEdges.size(); j++) {
                        Line3 edge = outerEdges.get(j);

                        if (edge.start.isAlmostEquals(vertex)) {
                            Line3 hull = hullEdges.get(j);

                            newVertices[i].copy(hull.start);
                            onEdge = true;
                            break;
                        } else if (edge.end.isAlmostEquals(vertex)) {
                            Line3 hull = hullEdges.get(j);

                            newVertices[i].copy(hull.end);
                            onEdge = true;
                            break;
                        }
                    }

                    // Vertices not on the outer border are scaled towards the center and extruded.
                    if (!onEdge) {
                        // Interior vertices have no loop point to snap to, so
                        // Transform.scaleAround moves them about innerCenter using the outer and
                        // hull box sizes, and they then follow the extrusion along the face
                        // normal.
                        Transform.scaleAround(vertex, innerCenter, outerSize, hullSize, newVertices[i]);

                        if (options.extrudeAmount != 0) {
                            newVertices[i].multiplyAdd(options.extrudeAmount, normal);
                        }
                    }
                }

                // Cap faces get group 1, which sets them apart from group 0 rim and wall faces
                // when markFaces is on.
                addFace(newVertices[0], newVertices[1], newVertices[2], 1, vertices, groups);
            }

        }

        Geometry geom = new Geometry();
        geom.setVertices(vertices.toArray());

        if (groups != null) {
            geom.setGroups(groups.toArray());
        }

        geom.computeVertexNormals();

        return geom;
    }

    /**
     * By default there is no extrusion or inset (both 0), no clipping, a 5 degree grouping angle
     * and no group output.
     */
    public static class Options {
        public float extrudeAmount;
        public float insetThickness;
        public Plane[] clipPlanes;
        public float maxAngleInDegrees = 5;
        public boolean markFaces = false;
    }
}
