/*
 * Cuts a triangle mesh with a plane and keeps only the part at positive distance from it. slice
 * walks each triangle's edges, collecting vertices above or on the plane plus edge crossings, and
 * fan-triangulates that clipped polygon into a fresh non-indexed Geometry. Each crossing or
 * on-plane point is also paired into cut segments in newEdges. When capping is requested,
 * closeHoles runs after all faces are processed: it groups those segments into connected loops and
 * appends one triangulated cap per loop to the result.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class GeometrySlicer {
    /**
     * Pairs a position with its normal. The normal is null when the source geometry has no
     * normals, and the helpers below check for that before using it.
     */
    private static class Vertex {
        private final Vector3 position;
        private final Vector3 normal;

        private Vertex(Vector3 position, Vector3 normal) {
            this.position = position;
            this.normal = normal;
        }
    }

    /**
     * Appends nine position floats, and nine normal floats only when a normals list is given, so
     * both lists stay aligned vertex by vertex. The values are copied, which lets callers reuse
     * the same Vertex objects for the next face.
     */
    private static void addFace(Vertex a, Vertex b, Vertex c, FloatList positions, FloatList normals) {
        positions.addAll(
                a.position.x, a.position.y, a.position.z,
                b.position.x, b.position.y, b.position.z,
                c.position.x, c.position.y, c.position.z);
        if (normals != null) {
            normals.addAll(
                    a.normal.x, a.normal.y, a.normal.z,
                    b.normal.x, b.normal.y, b.normal.z,
                    c.normal.x, c.normal.y, c.normal.z);
        }
    }

    private static Vertex getIntersectionPoint(Vertex v1, Vertex v2, float d1, float d2) {
        // Gives the fraction along v1→v2 where the signed distance reaches zero. For example, d1 =
        // -1 and d2 = 3 give s = 0.25. Callers only pass distances of opposite sign beyond the
        // 1e-5 tolerance, so the denominator is never zero.
        final float s = Math.abs(d1) / (Math.abs(d1) + Math.abs(d2));

        // Builds new vectors rather than reusing the scratch triangle's. The interpolated normal
        // is renormalized because lerping between two unit vectors shortens the result.
        return new Vertex(
                v1.position.clone().lerp(v2.position, s),
                v1.normal != null ? v1.normal.clone().lerp(v2.normal, s).normalize() : null);
    }

    /**
     * Close holes.
     *
     * @param newEdges List of new edges
     * @param plane    The sectioning plane
     * @param geometry Geometry
     */
    private static void closeHoles(ArrayList<Vector3[]> newEdges, Plane plane, Geometry geometry) {
        // Cap vertices get normals only if the result geometry carries them, which keeps the
        // position and normal buffers the same length.
        final boolean hasNormals = !geometry.normals.isEmpty();

        // Caps face opposite to the plane normal, toward the removed side, because slice keeps the
        // geometry at positive distance.
        final Vector3 normal = plane.normal.clone().negate();
        final Quaternion lookRotation = new Quaternion();
        final Quaternion inverseLookRotation = new Quaternion();
        final Vector3 startEdge = new Vector3();
        final Vector3 p = new Vector3();
        final ArrayList<Vector3> hole = new ArrayList<>();
        final ArrayList<Object> newHoles = new ArrayList<>();
        final Stack<Vector3[]> stack = new Stack<>();

        // Each pass removes at least its seed edge, so the loop ends. One pass gathers one
        // connected set of segments.
        while (!newEdges.isEmpty()) {
            stack.clear();
            hole.clear();
            newHoles.clear();

            stack.push(newEdges.get(0));
            newHoles.add(newEdges.get(0));

            // This is a depth-first walk: any other edge sharing an almost-equal endpoint with the
            // popped edge joins the group, and newHoles records visited edges so none is pushed
            // twice. A shared point is added to hole on every match, so a point can appear more
            // than once.
            while (!stack.isEmpty()) {
                final Vector3[] edge1 = stack.pop();

                for (Vector3[] edge2 : newEdges) {
                    if (edge1 == edge2) continue;
                    for (Vector3 startEdge1 : edge1) {
                        for (Vector3 startEdge2 : edge2) {
                            if (startEdge1.isAlmostEquals(startEdge2)) {
                                // Cloned because the points are shifted and rotated in place
                                // further down.
                                hole.add(startEdge2.clone());
                                if (!newHoles.contains(edge2)) {
                                    stack.push(edge2);
                                    newHoles.add(edge2);
                                }
                            }
                        }
                    }
                }
            }

            // Arrays don't override equals, so removal matches by identity.
            for (Object holeEdgeObj : newHoles) {
                //noinspection SuspiciousMethodCalls
                newEdges.remove(holeEdgeObj);
            }

            // An edge with no neighbour produces no points and is dropped without a cap.
            if (hole.isEmpty()) continue;

            // Order points for earcut, must be coplanar
            inverseLookRotation.copy(lookRotation.lookAt(normal)).conjugate();

            // The loop's centroid becomes the local origin, so the rotated points sit around zero.
            startEdge.setZero();
            for (Vector3 holePoint : hole) {
                startEdge.add(holePoint);
            }
            startEdge.multiply(1f / hole.size());

            for (Vector3 holePoint : hole) {
                holePoint.sub(startEdge).applyQuaternion(inverseLookRotation);
            }

            ShapeUtils.sortPoints(hole);

            final FloatList holeVertices = new FloatList();
            final FloatList holeNormals = hasNormals ? new FloatList() : null;

            // Each returned int array indexes into hole. transform is given the centroid and the
            // forward rotation to carry each point back to world space.
            for (int[] faceVertexIndices : Earcut.triangulate(hole, null)) {
                for (int vertexIndex : faceVertexIndices) {
                    final Vector3 holePoint = hole.get(vertexIndex);
                    p.copy(holePoint).transform(startEdge, lookRotation);

                    holeVertices.add(p.x, p.y, p.z);

                    if (hasNormals) {
                        holeNormals.add(normal.x, normal.y, normal.z);
                    }
                }
            }

            geometry.vertices.addAll(holeVertices.toArray());

            if (hasNormals) {
                geometry.normals.addAll(holeNormals.toArray());
            }
        }
    }

    /**
     * Add intersection segment between non coplanar plane and hull to the new edges array
     *
     * @param point    Point
     * @param newEdges New edges
     */
    private static void updateNewEdges(Vector3 point, ArrayList<Vector3[]> newEdges) {
        // Pairs points in arrival order: a lone trailing point is completed into a two-point
        // segment, and otherwise a new one-point entry starts. For example, points A, B, C give
        // [A, B] and [C].
        if (newEdges.isEmpty()) {
            newEdges.add(new Vector3[]{point});
        } else {
            final int index = newEdges.size() - 1;
            final Vector3[] lastEdge = newEdges.get(index);
            if (lastEdge.length < 2) {
                newEdges.set(index, ArrayUtils.addAll(lastEdge, point));
            } else {
                newEdges.add(new Vector3[]{point});
            }
        }
    }

    public static Geometry slice(Geometry geometry, Plane plane) {
        return slice(geometry, plane, false);
    }

    public static Geometry slice(Geometry geometry, Plane plane, boolean closeHoles) {
        // Returns null, not an empty geometry, when there are no vertices.
        if (geometry.vertices.isEmpty()) return null;

        if (geometry instanceof IndexedGeometry) {
            geometry = geometry.toNonIndexed();
        }

        final boolean hasNormals = !geometry.normals.isEmpty();

        final FloatList vertices = new FloatList();
        final FloatList normals = hasNormals ? new FloatList() : null;

        // This scratch triangle is reused for every face and overwritten each iteration. Any point
        // that must outlive the face is therefore cloned.
        final Vertex[] triangle = {
                new Vertex(new Vector3(), hasNormals ? new Vector3() : null),
                new Vertex(new Vector3(), hasNormals ? new Vector3() : null),
                new Vertex(new Vector3(), hasNormals ? new Vector3() : null),
        };

        final ArrayList<Vertex> triArray = new ArrayList<>();
        final ArrayList<Vector3[]> newEdges = new ArrayList<>();

        // iterate over all faces
        for (int faceIndex : geometry) {
            geometry.getVerticesAt(faceIndex, triangle[0].position, triangle[1].position, triangle[2].position);
            if (hasNormals) {
                geometry.getNormalsAt(faceIndex, triangle[0].normal, triangle[1].normal, triangle[2].normal);
            }

            triArray.clear();

            // assess each line of the triangle against the plane, to check for intersections
            Vertex v1 = triangle[2];
            // Starting from the last vertex makes the first edge checked the closing edge 2→0, so
            // all three edges are visited in winding order.
            float d1 = plane.distanceToPoint(v1.position);
            // Example: distances (+1, -1, +1) for vertices 0..2 give triArray = v0, the cut on
            // edge 0→1, the cut on edge 1→2, then v2. That four-point polygon becomes two
            // triangles.
            for (int i = 0; i < 3; i++) {
                final Vertex v2 = triangle[i];
                final float d2 = plane.distanceToPoint(v2.position);
                if (d2 > 1e-5f) { // v2 is 'above the plane'
                    if (d1 < -1e-5f) { // v1 is 'below the plane'
                        final Vertex intersectionPoint = getIntersectionPoint(v1, v2, d1, d2);
                        triArray.add(intersectionPoint);

                        updateNewEdges(intersectionPoint.position, newEdges);
                    }
                    triArray.add(v2);
                }

                // if vertex lies directly on plane, add only once
                if (d2 >= -1e-5f && d2 <= 1e-5f) {
                    triArray.add(v2);

                    // Cloned because the scratch position is overwritten by the next face.
                    updateNewEdges(v2.position.clone(), newEdges);
                }

                if (d2 < -1e-5f && d1 > 1e-5f) { // v2 is 'below the plane' and v1 is 'above the plane'
                    final Vertex intersectionPoint = getIntersectionPoint(v1, v2, d1, d2);
                    triArray.add(intersectionPoint);

                    updateNewEdges(intersectionPoint.position, newEdges);
                }

                v1 = v2;
                d1 = d2;
            }

            // build a set of faces
            for (int i = 2; i < triArray.size(); i++) {
                // Fans from the first point: n points give n-2 triangles. A triangle wholly below
                // the plane leaves fewer than three points and gives none.
                addFace(triArray.get(0), triArray.get(i - 1), triArray.get(i), vertices, normals);
            }
        }

        // construct a new solid from the needed vertices and construct it
        final Geometry result = new Geometry();
        result.setVertices(vertices.toArray());
        if (hasNormals) {
            result.setNormals(normals.toArray());
        }

        if (closeHoles) {
            GeometrySlicer.closeHoles(newEdges, plane, result);
        }

        return result;
    }
}
