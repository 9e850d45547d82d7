/*
 * Turns a mesh's triangles into convex polygons, combines two solids by building a BSP tree from
 * each and clipping each tree's polygons against the other, then fans the remaining polygons back
 * into triangles. Every operation first deep-copies the polygons of both operands and works only
 * on those copies. Because the trees flip and split the copies in place, the original solids are
 * left unchanged and can be used again. The constructor reads its geometry three vertices at a
 * time as separate triangles.
 */
package com.pelmerio.bricks3dengine.extras.csg;

import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructive solid geometry on closed meshes, with BSP trees (after Evan Wallace's csg.js).
 * Positions, normals and texture coordinates are carried over; a mesh without normals gets flat ones.
 */
public class CSG {
    /**
     * The solid's boundary as convex polygons; subtract and intersect read it only through
     * clonePolygons and never change it.
     */
    private final List<Polygon> polygons;

    public CSG(Geometry geometry) {
        // The loop below reads each run of three consecutive vertices as one triangle, so the
        // geometry is made non-indexed first.
        Geometry g = geometry.toNonIndexed();
        boolean hasNormals = !g.normals.isEmpty();
        boolean hasUVs = !g.uvs.isEmpty();
        polygons = new ArrayList<>();

        // The test i + 2 < count drops one or two trailing vertices that can't form a whole
        // triangle; with a count of 8, only the triangles starting at 0 and 3 are read.
        for (int i = 0; i + 2 < g.vertices.count(); i += 3) {
            ArrayList<Vertex> corners = new ArrayList<>(3);
            for (int k = i; k < i + 3; k++) {
                Vertex vertex = new Vertex(g.vertices.getX(k), g.vertices.getY(k), g.vertices.getZ(k));
                if (hasNormals) vertex.setNormal(g.normals.getX(k), g.normals.getY(k), g.normals.getZ(k));
                if (hasUVs) vertex.uv = new float[]{g.uvs.getX(k), g.uvs.getY(k)};
                corners.add(vertex);
            }
            Plane plane = Plane.fromPoints(corners.get(0), corners.get(1), corners.get(2));
            // Collinear corners give no plane, and splitting needs one, so such a triangle is
            // dropped from the solid.
            if (plane == null) continue;
            if (!hasNormals) {
                // Without source normals, each corner gets the triangle's unit plane normal, which
                // makes the shading flat.
                for (Vertex vertex : corners) vertex.setNormal(plane.nx, plane.ny, plane.nz);
            }
            polygons.add(new Polygon(corners, plane));
        }
    }

    /**
     * Keeps the given list as it is; used only for results built from freshly cloned polygons.
     */
    private CSG(List<Polygon> polygons) {
        this.polygons = polygons;
    }

    /**
     * Returns this solid less the other one.
     */
    public CSG subtract(CSG csg) {
        Node a = new Node(clonePolygons());
        Node b = new Node(csg.clonePolygons());
        // The difference is computed as the complement of (complement of a, united with b): a is
        // inverted here and again at the end, and the steps in between are the union.
        a.invert();
        a.clipTo(b);
        b.clipTo(a);
        // Inverting b, clipping it to a and inverting it back removes those of b's polygons that
        // lie in one of a's planes, so a shared face is not kept twice.
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        a.invert();
        return new CSG(a.allPolygons());
    }

    /**
     * Returns the part common to both solids.
     */
    public CSG intersect(CSG csg) {
        Node a = new Node(clonePolygons());
        Node b = new Node(csg.clonePolygons());
        // The intersection is the complement of the union of the two complements, which is why
        // both trees are inverted before clipping and a is inverted back at the end.
        a.invert();
        b.clipTo(a);
        b.invert();
        a.clipTo(b);
        b.clipTo(a);
        a.build(b.allPolygons());
        a.invert();
        return new CSG(a.allPolygons());
    }

    /**
     * Returns the solid as a non-indexed geometry, each polygon a fan of triangles.
     */
    public Geometry toGeometry() {
        int triangles = 0;
        // Starts false for an empty solid and is cleared by any vertex without texture
        // coordinates, because a UV array has to cover every vertex.
        boolean hasUVs = !polygons.isEmpty();
        for (Polygon polygon : polygons) {
            // A convex polygon with m vertices fans into m − 2 triangles; a quad gives 2
            // triangles, which is 18 position floats.
            triangles += polygon.vertices.size() - 2;
            for (Vertex vertex : polygon.vertices) {
                if (vertex.uv == null) hasUVs = false;
            }
        }

        float[] positions = new float[triangles * 9];
        float[] normals = new float[triangles * 9];
        float[] uvs = hasUVs ? new float[triangles * 6] : null;
        int k = 0;
        for (Polygon polygon : polygons) {
            // Fans from vertex 0: for a pentagon, j = 1..3 gives (0,1,2), (0,2,3) and (0,3,4).
            for (int j = 1; j < polygon.vertices.size() - 1; j++) {
                Vertex[] corners = {polygon.vertices.get(0), polygon.vertices.get(j), polygon.vertices.get(j + 1)};
                for (Vertex vertex : corners) {
                    positions[k * 3] = (float) vertex.x;
                    positions[k * 3 + 1] = (float) vertex.y;
                    positions[k * 3 + 2] = (float) vertex.z;
                    normals[k * 3] = (float) vertex.nx;
                    normals[k * 3 + 1] = (float) vertex.ny;
                    normals[k * 3 + 2] = (float) vertex.nz;
                    if (uvs != null) {
                        uvs[k * 2] = vertex.uv[0];
                        uvs[k * 2 + 1] = vertex.uv[1];
                    }
                    // k counts output vertices; positions and normals take 3 floats per vertex and
                    // uvs take 2.
                    k++;
                }
            }
        }

        Geometry geometry = new Geometry();
        geometry.setVertices(positions);
        geometry.setNormals(normals);
        if (uvs != null) geometry.setUVs(uvs);
        return geometry;
    }

    /**
     * Deep copies, since the BSP steps flip and split polygons and their vertices in place.
     */
    private List<Polygon> clonePolygons() {
        ArrayList<Polygon> copies = new ArrayList<>(polygons.size());
        for (Polygon polygon : polygons) copies.add(polygon.clone());
        return copies;
    }
}
