/*
 * Builds a triangle-mesh collision shape by turning each triangle into a one-face PolyhedronShape.
 * Each triangle is kept in a list and inserted into an Octree under its own box. The octree's root
 * box spans every vertex and serves the world AABB and the inertia; the bounding radius comes from
 * the triangles. Point and box queries are delegated to the octree, which returns the candidate
 * triangles.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Octree;

import java.util.ArrayList;

/**
 * A triangle mesh shape.
 */
public class TrimeshShape extends Shape implements ConcaveShape {

    /**
     * One shared face over indices 0, 1 and 2, used by every triangle since each has exactly three
     * vertices.
     */
    protected static final short[][] faces = {{0, 1, 2}};
    private final ArrayList<PolyhedronShape> triangles = new ArrayList<>();
    private final Octree tree;

    /**
     * Create a triangle mesh shape from vertices and indices.
     */
    public TrimeshShape(float[] vertices, short[] indices) {
        super(TRIMESH);

        Vector3 vA = new Vector3();
        Vector3 vB = new Vector3();
        Vector3 vC = new Vector3();

        tree = new Octree();
        // The root box is set from every vertex in the array, including any that no index
        // references.
        tree.aabb.setFromArray(vertices);

        if (indices != null) { // indexed
            // Indices are read three at a time, and each is multiplied by 3 to reach its x in the
            // flat array; index 4 reads floats 12, 13 and 14.
            for (int i = 0; i < indices.length; i += 3) {
                vA.fromArray(vertices, indices[i] * 3);
                vB.fromArray(vertices, indices[i + 1] * 3);
                vC.fromArray(vertices, indices[i + 2] * 3);

                // Clones are needed because vA, vB and vC are reused scratch vectors.
                addTriangle(vA.clone(), vB.clone(), vC.clone());
            }

        } else { // non-indexed
            // Without indices, every nine floats form one triangle.
            for (int i = 0; i < vertices.length; i += 9) {
                vA.fromArray(vertices, i);
                vB.fromArray(vertices, i + 3);
                vC.fromArray(vertices, i + 6);

                addTriangle(vA.clone(), vB.clone(), vC.clone());
            }
        }

        // Pruning runs once, after all insertions.
        tree.removeEmptyChildren();
        computeBoundingRadius();
    }

    /**
     * Create a triangle mesh shape from geometry.
     */
    public TrimeshShape(Geometry geometry) {
        this(geometry.vertices.array(), geometry instanceof IndexedGeometry ? ((IndexedGeometry) geometry).indices.array() : null);
    }

    /**
     * Create a triangle mesh shape with a given vertices.
     */
    @SuppressWarnings("unused")
    public TrimeshShape(float[] vertices) {
        this(vertices, null);
    }

    /**
     * Add a triangle to the mesh.
     */
    private void addTriangle(Vector3 a, Vector3 b, Vector3 c) {
        // Each triangle computes its own normals, edges and center through the polyhedron
        // constructor.
        PolyhedronShape triangle = new PolyhedronShape(new Vector3[]{a, b, c}, faces);
        Box3 aabb = new Box3().setFromPoints(a, b, c);

        tree.insert(aabb, triangle);
        triangles.add(triangle);
    }

    /**
     * Get all triangles.
     */
    public ArrayList<PolyhedronShape> getTriangles() {
        return triangles;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 out) {
        // The local root box is moved to world space with the body's position and rotation.
        out.copy(tree.aabb).transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        float radius = 0;

        for (PolyhedronShape triangle : triangles) {

            for (Vector3 vertex : triangle.vertices) {
                radius = Math.max(radius, vertex.lengthSq());
            }
        }

        boundingRadius = (float) Math.sqrt(radius);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 out) {
        // The whole mesh's box size gives the half extents for a box inertia approximation.
        Vector3 halfExtents = tree.aabb.getSize().multiply(.5f);
        BoxShape.computeLocalInertia(halfExtents, mass, out);
    }

    @Override
    public Geometry toGeometry() {
        Geometry geometry = new Geometry();

        // Nine floats are allocated per triangle and filled below.
        geometry.vertices.put(new float[triangles.size() * 9]);

        Vector3 vA = new Vector3();
        Vector3 vB = new Vector3();
        Vector3 vC = new Vector3();

        for (int i = 0, l = triangles.size(); i < l; i++) {
            PolyhedronShape triangle = triangles.get(i);

            // Triangle i writes its three vertices to offsets i*9, i*9+3 and i*9+6.
            vA.copy(triangle.vertices[0]).toArray(geometry.vertices.array(), i * 9);
            vB.copy(triangle.vertices[1]).toArray(geometry.vertices.array(), i * 9 + 3);
            vC.copy(triangle.vertices[2]).toArray(geometry.vertices.array(), i * 9 + 6);
        }

        geometry.vertices.setNeedsUpdate(true);
        // Normals are derived from the written positions.
        geometry.computeVertexNormals();

        return geometry;
    }

    @SuppressWarnings("unused")
    public Octree getTree() {
        return tree;
    }

    @Override
    public void query(Vector3 point, float distance, ArrayList<PolyhedronShape> out) {
        tree.query(point, distance, out);
    }

    @Override
    public void query(Box3 box, ArrayList<PolyhedronShape> out) {
        tree.query(box, out);
    }
}
