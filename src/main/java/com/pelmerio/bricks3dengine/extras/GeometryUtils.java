/*
 * Builds and extends mesh geometry: it tiles a mesh along a direction, triangulates a planar
 * polygon, caps a mesh with a polygon on a plane, and extrudes the white regions of a pattern
 * image into a relief. The polygon paths share one routine. They center the points on their
 * centroid, rotate them into the plane's frame with the conjugate of a look-at rotation, sort
 * them, triangulate with Earcut, and map each corner back. generateFromPatternImage feeds the
 * vector-list makeFace with contour corners and side-wall quads, then appends the returned
 * positions.
 */
package com.pelmerio.bricks3dengine.extras;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class GeometryUtils {
    /**
     * Appends count translated copies of the original, each placed using the bounding box of
     * everything merged so far. A zero count returns a plain clone.
     */
    public static Geometry repeat(Geometry geometry, int count, Vector3 repeatDirection) {
        final Geometry targetGeometry = geometry.clone();
        final Box3 originalBox = geometry.computeBoundingBox();
        for (int i = 0; i < count; i++) {
            // Move geometry to edge
            final Box3 box = targetGeometry.computeBoundingBox();
            // Example: an original x range of [0, 2] with direction x = 1 shifts the first copy by
            // 2 to [2, 4] and the next by 4 to [4, 6]. With x = -1, the first shift is (2 - 0) *
            // -1 = -2, giving [-2, 0]. A zero component leaves that axis unshifted.
            final float distanceX = repeatDirection.x < 0f
                    ? (originalBox.max.x - box.min.x) * repeatDirection.x
                    : (box.max.x - originalBox.min.x) * repeatDirection.x;
            final float distanceY = repeatDirection.y < 0f
                    ? (originalBox.max.y - box.min.y) * repeatDirection.y
                    : (box.max.y - originalBox.min.y) * repeatDirection.y;
            final float distanceZ = repeatDirection.z < 0f
                    ? (originalBox.max.z - box.min.z) * repeatDirection.z
                    : (box.max.z - originalBox.min.z) * repeatDirection.z;
            // Always translates a fresh clone of the untouched input, so copies don't accumulate
            // earlier shifts.
            final Geometry repeatGeometry = geometry.clone().translate(distanceX, distanceY, distanceZ);
            // Merge with target geometry
            targetGeometry.merge(repeatGeometry);
        }
        return targetGeometry;
    }

    /**
     * Triangulates one planar polygon and returns flat xyz triples, three per triangle. Points are
     * cloned before being moved, so the caller's vectors stay unchanged. A null normal is computed
     * from the first three points.
     */
    public static FloatList makeFace(ArrayList<Vector3> vertices, Vector3 normal) {
        if (normal == null) {
            normal = Triangle.computeNormal(vertices.get(0), vertices.get(1), vertices.get(2));
        }

        final Quaternion lookRotation = new Quaternion();
        final Quaternion inverseLookRotation = new Quaternion();
        // The conjugate inverts the look-at rotation and takes points into the plane's frame.
        // lookRotation later takes them back.
        inverseLookRotation.copy(lookRotation.lookAt(normal)).conjugate();

        // Order points for earcut, must be coplanar
        final Vector3 boxCenter = new Vector3();
        for (Vector3 v : vertices) {
            boxCenter.add(v);
        }
        boxCenter.multiply(1f / vertices.size());

        final ArrayList<Vector3> holeVertices = new ArrayList<>();
        for (Vector3 v : vertices) {
            holeVertices.add(v.clone().sub(boxCenter).applyQuaternion(inverseLookRotation));
        }

        ShapeUtils.sortPoints(holeVertices);

        final FloatList vertexPositions = new FloatList();
        final Vector3 p = new Vector3();
        // Each int array holds indices into holeVertices. transform receives the centroid and the
        // forward rotation to restore world coordinates.
        for (int[] faceVertexIndices : Earcut.triangulate(holeVertices, null)) {
            for (int vertexIndex : faceVertexIndices) {
                final Vector3 v = holeVertices.get(vertexIndex);
                p.copy(v).transform(boxCenter, lookRotation);
                vertexPositions.add(p.x, p.y, p.z);
            }
        }

        return vertexPositions;
    }

    public static Geometry makeFace(Geometry geometry, Plane plane) {
        return makeFace(geometry, plane, null);
    }

    /**
     * Caps a mesh: every vertex on or above the plane, plus any extra points given, is
     * triangulated as one polygon and appended with plane.normal as its normal. The geometry comes
     * back unchanged when no point qualifies.
     */
    public static Geometry makeFace(Geometry geometry, Plane plane, ArrayList<Vector3> vertices) {
        geometry = geometry.toNonIndexed();

        final Vector3 vertex = new Vector3();
        final ArrayList<Vector3> holeVertices = new ArrayList<>();
        for (int i = 0; i < geometry.vertices.count(); i++) {
            // vertex is scratch storage, so only clones are kept. In non-indexed data, a corner
            // shared by several triangles is read once per triangle.
            vertex.fromArrayBuffer(geometry.vertices, i);
            if (plane.distanceToPoint(vertex) >= -1e-5f) {
                holeVertices.add(vertex.clone());
            }
        }

        if (vertices != null) {
            for (Vector3 v : vertices) {
                holeVertices.add(v.clone());
            }
        }

        if (holeVertices.isEmpty()) return geometry;

        final Quaternion lookRotation = new Quaternion();
        final Quaternion inverseLookRotation = new Quaternion();
        inverseLookRotation.copy(lookRotation.lookAt(plane.normal)).conjugate();

        // Order points for earcut, must be coplanar
        final Vector3 holeCenter = new Vector3();
        for (Vector3 holeVertex : holeVertices) {
            holeCenter.add(holeVertex);
        }
        holeCenter.multiply(1f / holeVertices.size());

        for (Vector3 holeVertex : holeVertices) {
            holeVertex.sub(holeCenter).applyQuaternion(inverseLookRotation);
        }

        ShapeUtils.sortPoints(holeVertices);

        // Normals are written only when the mesh already has them, which keeps both buffers the
        // same length.
        final boolean hasNormals = !geometry.normals.isEmpty();

        final FloatList holeVertexPositions = new FloatList();
        final FloatList vertexNormals = hasNormals ? new FloatList() : null;

        for (int[] faceVertexIndices : Earcut.triangulate(holeVertices, null)) {
            for (int vertexIndex : faceVertexIndices) {
                final Vector3 holeVertex = holeVertices.get(vertexIndex);
                vertex.copy(holeVertex).transform(holeCenter, lookRotation);

                holeVertexPositions.add(vertex.x, vertex.y, vertex.z);

                if (hasNormals) {
                    vertexNormals.add(plane.normal.x, plane.normal.y, plane.normal.z);
                }
            }
        }

        geometry.vertices.addAll(holeVertexPositions.toArray());
        if (hasNormals) {
            geometry.normals.addAll(vertexNormals.toArray());
        }

        return geometry;
    }

    /**
     * Counts runs of almost-black pixels leading away from (x, y) along its row and its column,
     * then halves each run, rounding up. It returns a signed {dx, dy}: the right or lower run if
     * it is non-zero, otherwise the negated left or upper run.
     */
    private static int[] getContourOffset(Bitmap image, int x, int y) {
        final Rect rect = new Rect();

        int i = x + 1;
        while (i < image.getWidth()) {
            if (ColorUtils.isAlmostEquals(image.getPixel(i, y), Color.BLACK)) {
                rect.right++;
                i++;
            } else break;
        }

        i = x - 1;
        while (i >= 0) {
            if (ColorUtils.isAlmostEquals(image.getPixel(i, y), Color.BLACK)) {
                rect.left++;
                i--;
            } else break;
        }

        i = y + 1;
        while (i < image.getHeight()) {
            if (ColorUtils.isAlmostEquals(image.getPixel(x, i), Color.BLACK)) {
                rect.bottom++;
                i++;
            } else break;
        }

        i = y - 1;
        while (i >= 0) {
            if (ColorUtils.isAlmostEquals(image.getPixel(x, i), Color.BLACK)) {
                rect.top++;
                i--;
            } else break;
        }

        // A pixel in the last column with no black neighbour in its row counts as one step right.
        // The last row likewise counts one step down.
        if (rect.left == 0 && rect.right == 0 && x + 1 == image.getWidth()) {
            rect.right++;
        }
        if (rect.top == 0 && rect.bottom == 0 && y + 1 == image.getHeight()) {
            rect.bottom++;
        }

        // Halving rounds up, so runs of 1, 2 and 3 become 1, 1 and 2. Example: three black pixels
        // to the right and none to the left give dx = 2, while none to the right and two to the
        // left give dx = -1.
        rect.left = (int) Math.ceil(rect.left * 0.5f);
        rect.right = (int) Math.ceil(rect.right * 0.5f);
        rect.bottom = (int) Math.ceil(rect.bottom * 0.5f);
        rect.top = (int) Math.ceil(rect.top * 0.5f);

        return new int[]{
                rect.right > 0 ? rect.right : -rect.left,
                rect.bottom > 0 ? rect.bottom : -rect.top};
    }

    /**
     * Extrudes each connected white area of the image. Its flood-fill corners become a front face
     * at z = 0 plus wall quads rising to z = height, with pixel positions multiplied by scale.
     * Only positions are produced, not normals.
     */
    public static Geometry generateFromPatternImage(Bitmap image, float scale, float height) {
        final Geometry geometry = new Geometry();

        // Indexed [x][y] and shared with the flood fill, so a pixel already marked there starts no
        // new region.
        final boolean[][] used = new boolean[image.getWidth()][image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (!used[x][y] && ColorUtils.isAlmostEquals(image.getPixel(x, y), Color.WHITE)) {
                    final ArrayList<int[]> corners = new ArrayList<>();
                    ImageUtils.getFloodFillCorners(image, x, y, used, corners);

                    // Front face contour
                    final ArrayList<Vector3> holeVertices = new ArrayList<>();
                    final FloatList sideVertices = new FloatList();
                    Vector3 prevVertex0 = null;
                    Vector3 prevVertex = null;
                    // Runs one step past the end and wraps to corner 0, so the wall between the
                    // last and first corners is built too.
                    for (int i = 0; i <= corners.size(); i++) {
                        final int[] corner = corners.get(i % corners.size());

                        final int[] offset = getContourOffset(image, corner[0], corner[1]);

                        final Vector3 vertex = new Vector3();
                        // Front contour points move only by positive offsets; negative offsets
                        // affect only the wall's far edge.
                        vertex.x = (corner[0] + Math.max(0, offset[0])) * scale;
                        vertex.y = (corner[1] + Math.max(0, offset[1])) * scale;
                        holeVertices.add(vertex);

                        // Side face
                        final Vector3 vertex0 = new Vector3();
                        // The wall's far edge is the corner shifted by the full signed offset,
                        // clamped to the image bounds.
                        vertex0.x = Mathf.clamp(vertex.x + offset[0] * scale, 0, image.getWidth() * scale);
                        vertex0.y = Mathf.clamp(vertex.y + offset[1] * scale, 0, image.getHeight() * scale);
                        vertex0.z = height;

                        if (prevVertex0 != null) {
                            final ArrayList<Vector3> faceVertices = new ArrayList<>();
                            // The quad runs in the order previous far, far, near, previous near,
                            // and its normal comes from the first three points.
                            faceVertices.add(new Vector3(prevVertex0.x, prevVertex0.y, prevVertex0.z));
                            faceVertices.add(new Vector3(vertex0.x, vertex0.y, vertex0.z));
                            faceVertices.add(new Vector3(vertex.x, vertex.y, vertex.z));
                            faceVertices.add(new Vector3(prevVertex.x, prevVertex.y, prevVertex.z));

                            final Vector3 faceNormal = Triangle.computeNormal(
                                    faceVertices.get(0),
                                    faceVertices.get(1),
                                    faceVertices.get(2));
                            // Walls whose normal is almost ±X are skipped.
                            if (!faceNormal.isAlmostEquals(Vector3.left) && !faceNormal.isAlmostEquals(Vector3.right)) {
                                final FloatList faceVertexPositions = makeFace(faceVertices, faceNormal);
                                sideVertices.addAll(faceVertexPositions.toArray());
                            }
                        }

                        prevVertex0 = vertex0;
                        prevVertex = vertex;
                    }

                    // Front face
                    final FloatList frontVertexPositions = makeFace(holeVertices, Vector3.forward);
                    geometry.vertices.addAll(frontVertexPositions.toArray());

                    geometry.vertices.addAll(sideVertices.toArray());
                }
            }
        }

        // Refresh
        geometry.vertices.setNeedsUpdate(true);

        return geometry.mirrorY();
    }
}
