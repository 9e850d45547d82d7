/*
 * Represents a convex polyhedron as an array of vertices plus faces given as index lists. At
 * construction it derives per-face normals, deduplicated edge directions, deduplicated face axes,
 * an area-weighted center and a bounding radius. Normals are computed first because the axis step
 * reads them. The Geometry and point-list constructors feed QuickHull output through an anonymous
 * Builder whose getters build lazily. Support points, the world AABB and the triangulated mesh
 * from toGeometry all read the same vertex, face and normal arrays.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.extras.Earcut;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A polyhedron shape.
 */
public class PolyhedronShape extends Shape implements ConvexShape {

    /**
     * Area-weighted center of the face triangles, written by computeLocalCenter; the instance is
     * final, so it is reset and overwritten in place.
     */
    public final Vector3 localCenter = new Vector3();
    public final Vector3[] vertices;
    /**
     * Each entry lists the vertex indices of one face in order around it; computeNormals reads
     * face[0..2], so every face needs at least three indices.
     */
    public final short[][] faces;
    public final Vector3[] normals;
    /**
     * Normalized edge directions, where an edge and its reverse are kept once.
     */
    public final Vector3[] uniqueEdges;
    /**
     * Null when no two face normals share an axis; see computeUniqueAxes.
     */
    public final Vector3[] uniqueAxes;

    public PolyhedronShape(Vector3[] vertices, short[][] faces) {
        super(POLYHEDRON);

        this.vertices = vertices;
        this.faces = faces;

        // Order matters: computeUniqueAxes iterates the normals field, which must already be
        // assigned here.
        normals = computeNormals();
        uniqueEdges = computeUniqueEdges();
        uniqueAxes = computeUniqueAxes();

        computeLocalCenter();
        computeBoundingRadius();
    }

    public PolyhedronShape(Geometry geometry) {
        // The Builder is created before the delegating constructor runs, and the hull is only
        // computed when its getVertices is first called.
        this(new Builder() {
            @Override
            void build() {
                // QuickHull reduces the geometry's vertex positions to their convex hull.
                QuickHull quickHull = new QuickHull().compute(geometry.vertices.array());

                vertices = quickHull.getVertices();
                faces = quickHull.getFaces(false);
            }
        });
    }

    public PolyhedronShape(ArrayList<Vector3> points) {
        this(new Builder() {
            @Override
            void build() {
                QuickHull quickHull = new QuickHull().compute(points);

                this.vertices = quickHull.getVertices();
                this.faces = quickHull.getFaces(false);
            }
        });
    }

    public PolyhedronShape(Builder builder) {
        // getVertices triggers build, which sets both arrays, so getFaces returns the already
        // built faces without building again.
        this(builder.getVertices(), builder.getFaces());
    }

    /**
     * Compute all unique edge directions (an edge and its reverse count as one).
     */
    private Vector3[] computeUniqueEdges() {
        ArrayList<Vector3> result = new ArrayList<>();

        Vector3 diff = new Vector3();
        Vector3 sum = new Vector3();

        for (short[] face : faces) {
            for (int j = 0, l = face.length; j < l; j++) {
                // k wraps to 0 on the last vertex so the closing edge is included; a triangle
                // gives edges 0→1, 1→2 and 2→0.
                int k = (j + 1) % l;

                Vector3 edge = new Vector3();
                // A fresh vector per edge is needed because it may be stored in the result list.
                vertices[face[j]].sub(vertices[face[k]], edge);
                edge.normalize();

                boolean exists = false;
                for (Vector3 resultEdge : result) {
                    resultEdge.sub(edge, diff);
                    resultEdge.add(edge, sum);

                    // A near-zero difference means the same direction, and a near-zero sum means
                    // the opposite one. An edge shared by two faces is usually walked in reverse
                    // by its neighbour, so it is stored only once.
                    if (diff.isAlmostZero() || sum.isAlmostZero()) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    result.add(edge);
                }
            }
        }

        return result.toArray(new Vector3[0]);
    }

    /**
     * Compute unique axes (the direction of all the normals).
     */
    private Vector3[] computeUniqueAxes() {
        ArrayList<Vector3> result = new ArrayList<>();

        Vector3 diff = new Vector3();
        Vector3 sum = new Vector3();

        // Example: a cube's six normals pair up as opposites and give three axes; a regular
        // tetrahedron's four normals match none, so the list equals normals.length and null is
        // returned.
        for (Vector3 normal : normals) {
            boolean exists = false;
            for (Vector3 resultNormal : result) {
                resultNormal.sub(normal, diff);
                resultNormal.add(normal, sum);

                if (diff.isAlmostZero() || sum.isAlmostZero()) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                // The normal object itself is stored, not a copy, so axes share instances with
                // normals.
                result.add(normal);
            }
        }

        // Returns null unless some normals share an axis, so the normals themselves are used instead.
        return !result.isEmpty() && result.size() < normals.length ? result.toArray(new Vector3[0]) : null;
    }

    /**
     * Compute the center of the shape.
     */
    private void computeLocalCenter() {
        // Reset first because the field is reused.
        localCenter.setZero();

        float totalArea = 0;
        short[][] faces = this.faces;

        for (short[] face : faces) {
            int length = face.length;

            Vector3 a = vertices[face[0]];
            // Fan triangulation from face[0] gives n-2 triangles (0,j,j+1); k never wraps because
            // j+1 ≤ n-1. A quad 0,1,2,3 gives (0,1,2) and (0,2,3).
            for (int j = 1; j <= length - 2; j++) {
                int k = (j + 1) % length;
                Vector3 b = vertices[face[j]];
                Vector3 c = vertices[face[k]];

                float area = Triangle.area(a, b, c);

                // Each triangle's midpoint is weighted by its area, so the result is the mean over
                // the surface, not the volume centroid.
                localCenter.add(Triangle.midpoint(a, b, c).multiply(area));
                totalArea += area;
            }
        }

        // If every face has zero area, totalArea is 0 and the float division yields non-finite
        // components.
        localCenter.divide(totalArea);
    }

    /**
     * Compute the normals of the shape.
     */
    private Vector3[] computeNormals() {
        Vector3[] normals = new Vector3[faces.length];

        for (int i = 0; i < normals.length; i++) {
            Vector3[] vertices = this.vertices;
            short[] face = faces[i];

            // Only the first three vertices of each face are used, so larger faces are taken as
            // planar, and the normal's direction follows their winding order.
            normals[i] = Triangle.computeNormal(
                    vertices[face[0]],
                    vertices[face[1]],
                    vertices[face[2]]);
        }

        return normals;
    }

    @Override
    public void computeBoundingRadius() {
        Vector3[] vertices = this.vertices;

        float radius = 0;

        for (Vector3 vertex : vertices) {
            // Squared lengths are compared, and a single sqrt is taken at the end; the radius is
            // measured from the local origin, not localCenter. For vertices (1,0,0) and (0,2,0)
            // the maximum is 4, giving a radius of 2.
            radius = Math.max(radius, vertex.lengthSq());
        }

        boundingRadius = (float) Math.sqrt(radius);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 out) {
        // Inertia is approximated by the box spanning the vertices; only its size is used. An x
        // range of -1..3 gives a half extent of 2.
        Vector3 halfExtents = new Box3()
                .setFromPoints(vertices)
                .getSize()
                .multiply(.5f);

        BoxShape.computeLocalInertia(halfExtents, mass, out);
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 out) {
        // This pooled temporary must be returned by the free call below.
        Vector3 worldVertex = Vector3Pool.get();

        // The extremes start inverted so that the first vertex sets both bounds.
        float minX = Float.MAX_VALUE,
                maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE,
                maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE,
                maxZ = -Float.MAX_VALUE;

        for (Vector3 vertex : vertices) {
            // Each local vertex is rotated and moved into world space before it is compared.
            vertex.transform(position, quaternion, worldVertex);

            if (worldVertex.x < minX) minX = worldVertex.x;
            if (worldVertex.x > maxX) maxX = worldVertex.x;

            if (worldVertex.y < minY) minY = worldVertex.y;
            if (worldVertex.y > maxY) maxY = worldVertex.y;

            if (worldVertex.z < minZ) minZ = worldVertex.z;
            if (worldVertex.z > maxZ) maxZ = worldVertex.z;
        }

        out.min.set(minX, minY, minZ);
        out.max.set(maxX, maxY, maxZ);

        Vector3Pool.free(worldVertex);
    }

    @Override
    public Geometry toGeometry() {
        Geometry geometry = new Geometry();

        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Vector3> normals = new ArrayList<>();

        Quaternion quaternion = new Quaternion();
        Quaternion inverseQuaternion = new Quaternion();

        ArrayList<Vector3> triangle = new ArrayList<>();
        Vector3 offset = new Vector3();
        // The center of the vertices' box becomes the pivot for rotating faces flat.
        Box3.getCenter(this.vertices, offset);

        for (int i = 0; i < faces.length; i++) {
            short[] face = faces[i];
            Vector3 normal = this.normals[i];

            // Triangles go straight into the output with the face normal repeated; faces with
            // fewer than three indices are skipped.
            if (face.length == 3) {
                Vector3 a = this.vertices[face[0]];
                Vector3 b = this.vertices[face[1]];
                Vector3 c = this.vertices[face[2]];

                Collections.addAll(vertices, a, b, c);
                Collections.addAll(normals, normal, normal, normal);

            } else if (face.length > 3) {
                // The conjugate undoes the look-at rotation toward the normal, which turns the
                // face into the frame that Earcut triangulates.
                inverseQuaternion.copy(quaternion.lookAt(normal)).conjugate();

                triangle.clear();
                for (short vertex : face) {
                    // Clones keep the shape's vertices untouched; subtracting the offset makes the
                    // rotation pivot around the center.
                    triangle.add(this.vertices[vertex].clone().sub(offset).applyQuaternion(inverseQuaternion));
                }

                // Each result entry holds indices into the rotated face list.
                int[][] result = Earcut.triangulate(triangle, null);

                for (int[] indices : result) {
                    for (int index : indices) {
                        // This maps the vertex back: it applies the forward rotation and then adds
                        // the offset.
                        vertices.add(triangle.get(index).clone().transform(offset, quaternion));
                        normals.add(normal);
                    }
                }
            }
        }

        geometry.vertices.fromList(vertices);
        geometry.normals.fromList(normals);

        return geometry;
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 storeOut) {
        // The vertex with the largest dot product wins; on a tie the first is kept, and with no
        // vertices storeOut is left unchanged. For direction (1,0,0) it is the vertex with the
        // greatest x.
        float maxDot = -Float.MAX_VALUE;

        for (Vector3 vertex : vertices) {
            float dot = vertex.dot(direction);
            if (dot > maxDot) {
                storeOut.copy(vertex);
                maxDot = dot;
            }
        }
    }

    /**
     * Returns if a point is in the polygon.
     */
    public static boolean isPointInPolygon(Vector3 point, Vector3[] vertices, short[] face, Vector3 normal) {
        for (int j = 0; j < face.length; j++) {
            Vector3 a = vertices[face[j]];
            Vector3 b = vertices[face[(j + 1) % face.length]];

            // The triple product (p−a)·((b−a)×n) gives the side of each edge; any positive value
            // puts the point outside. Points on an edge (0) count as inside, and the sign depends
            // on the face winding.
            float side = (point.x - a.x) * ((b.y - a.y) * normal.z - (b.z - a.z) * normal.y) +
                    (point.y - a.y) * ((b.z - a.z) * normal.x - (b.x - a.x) * normal.z) +
                    (point.z - a.z) * ((b.x - a.x) * normal.y - (b.y - a.y) * normal.x);

            if (side > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * This class defines the basic methods of a polyhedron shape builder.
     */
    public static abstract class Builder {

        /**
         * Both fields are filled by build; a getter calls build again whenever its own field is
         * still null.
         */
        protected short[][] faces;
        protected Vector3[] vertices;

        /**
         * Returns the vertices array.
         */
        public Vector3[] getVertices() {
            if (vertices == null) {
                build();
            }

            return vertices;
        }

        /**
         * Returns the faces array.
         */
        public short[][] getFaces() {
            if (faces == null) {
                build();
            }

            return faces;
        }

        /**
         * Build the vertices and the faces.
         */
        abstract void build();
    }
}
