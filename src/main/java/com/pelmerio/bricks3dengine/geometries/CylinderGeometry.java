package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CylinderGeometry extends IndexedGeometry {

    /**
     * Write cursors: buildTorso resets both to 0, and buildCap continues after it, so buildTorso
     * must run first.
     */
    private int vertexIndex = 0;
    private int indexOffset = 0;

    protected CylinderGeometry() {
        super();
    }

    /**
     * @param radiusTop      Radius of the top of the cylinder.
     * @param radiusBottom   Radius of the bottom of the cylinder.
     * @param height         Height of the cylinder.
     * @param radialSegments Number of segmented faces around the circumference
     *                       of the cylinder. Default is 12.
     * @param capFill        Defines the filling of the upper and lower levels of
     *                       the cylinder. Default is {@link CapFill#BOTH}.
     * @param heightSegments Number of rows of faces along the height of the
     *                       cylinder. Default is 1.
     */
    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments, int heightSegments, CapFill capFill) {
        // Sized from capFill alone, so a cap skipped for a zero radius leaves its slots at zero.
        // With 12 radial segments, 1 height segment and BOTH, this gives 48 vertices and 132
        // indices.
        int vertexCount = calculateVertexCount(radialSegments, heightSegments, capFill);
        int indexCount = calculateIndexCount(radialSegments, heightSegments, capFill);

        vertices.put(new float[vertexCount * 3]);
        normals.put(new float[vertexCount * 3]);
        uvs.put(new float[vertexCount * 2]);
        indices.put(new short[indexCount]);

        buildTorso(radiusTop, radiusBottom, height, radialSegments, heightSegments);

        // A radius of 0 gets no cap, as on a cone apex.
        if ((capFill == CapFill.BOTH || capFill == CapFill.TOP) && radiusTop > 0)
            buildCap(true, radiusTop, height, radialSegments);

        if ((capFill == CapFill.BOTH || capFill == CapFill.BOTTOM) && radiusBottom > 0)
            buildCap(false, radiusBottom, height, radialSegments);

        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }

    /**
     * @param radiusTop    Radius of the top of the cylinder.
     * @param radiusBottom Radius of the bottom of the cylinder.
     * @param height       Height of the cylinder.
     * @see #CylinderGeometry(float, float, float, int, int, CapFill)
     */
    public CylinderGeometry(float radiusTop, float radiusBottom, float height) {
        this(radiusTop, radiusBottom, height, 12, 1, CapFill.BOTH);
    }

    /**
     * @param radiusTop      Radius of the top of the cylinder.
     * @param radiusBottom   Radius of the bottom of the cylinder.
     * @param height         Height of the cylinder.
     * @param radialSegments Number of segmented faces around the circumference
     *                       of the cylinder.
     */
    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments) {
        this(radiusTop, radiusBottom, height, radialSegments, 1, CapFill.BOTH);
    }

    /**
     * @param radius         Radius of the cylinder.
     * @param height         Height of the cylinder.
     * @param radialSegments Number of segmented faces around the circumference
     *                       of the cylinder.
     * @param capFill        Defines the filling of the upper and lower levels
     *                       of the cylinder.
     */
    public CylinderGeometry(float radius, float height, int radialSegments, CapFill capFill) {
        this(radius, radius, height, radialSegments, 1, capFill);
    }

    /**
     * @param radiusTop      Radius of the top of the cylinder.
     * @param radiusBottom   Radius of the bottom of the cylinder.
     * @param height         Height of the cylinder.
     * @param radialSegments Number of segmented faces around the circumference
     *                       of the cylinder.
     * @param capFill        Defines the filling of the upper and lower levels
     *                       of the cylinder.
     */
    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments, CapFill capFill) {
        this(radiusTop, radiusBottom, height, radialSegments, 1, capFill);
    }

    /**
     * Each torso ring has radialSegments vertices with no duplicate seam vertex. Each cap adds its
     * own ring so its normals can point along the axis.
     */
    private static int calculateVertexCount(int radialSegments, int heightSegments, CapFill capFill) {
        int vertexCount = 0;
        vertexCount += (heightSegments + 1) * radialSegments;
        if (capFill == CapFill.TOP || capFill == CapFill.BOTTOM) {
            vertexCount += radialSegments;
        } else if (capFill == CapFill.BOTH) {
            vertexCount += radialSegments * 2;
        }
        return vertexCount;
    }

    private static int calculateIndexCount(int radialSegments, int heightSegments, CapFill capFill) {
        int indexCount = 0;
        indexCount += heightSegments * radialSegments * 6;
        if (capFill == CapFill.TOP || capFill == CapFill.BOTTOM) {
            // Each cap fan has radialSegments - 2 triangles.
            indexCount += (radialSegments - 2) * 3;
        } else if (capFill == CapFill.BOTH) {
            indexCount += (radialSegments - 2) * 6;
        }
        return indexCount;
    }

    private void buildTorso(float radiusTop, float radiusBottom, float height, int radialSegments, int heightSegments) {
        float v;
        float u;
        float delta = radiusBottom - radiusTop;
        // Normal y component is (bottom radius - top radius) / height, so a wider bottom tilts
        // normals upward. A height of 0 skips the division and gives flat normals.
        float slant = height == 0 ? 0 : delta / height;
        double radian;
        float sin;
        float cos;

        // generate the vertices
        Vector3 normal = new Vector3();
        vertexIndex = 0;
        for (int y = 0; y <= heightSegments; y++) {
            // v runs from 0 at the top ring (y = +height/2) to 1 at the bottom ring.
            v = (float) y / heightSegments;
            float segmentRadius = radiusTop + (v * delta);
            for (int x = 0; x < radialSegments; x++) {
                u = (float) x / radialSegments;
                radian = u * Mathf.PI * 2;
                sin = (float) Math.sin(radian);
                cos = (float) Math.cos(radian);
                // Angle is measured from +z toward +x, with sin on x and cos on z.
                vertices.set(vertexIndex, segmentRadius * sin, (-v * height) + (height / 2), segmentRadius * cos);
                normal.set(sin, slant, cos).normalize();
                normals.set(vertexIndex, normal.x, normal.y, normal.z);
                // u stops at (radialSegments - 1) / radialSegments because there is no seam vertex
                // at u = 1.
                uvs.set(vertexIndex, u, 1 - v);
                vertexIndex++;
            }
        }

        // generate the indices
        indexOffset = 0;
        // Here x walks the rows and y walks around each ring.
        for (int x = 0; x < heightSegments; x++) {
            for (int y = 0; y < radialSegments; y++) {
                short a = (short) (y + x * radialSegments);
                short b = (short) (y + (x + 1) * radialSegments);
                // The modulo wraps the last column of quads back to the first vertex of the ring.
                short c = (short) ((y + 1) % radialSegments + (x + 1) * radialSegments);
                short d = (short) ((y + 1) % radialSegments + x * radialSegments);

                // Same pair of triangles (a, b, d) and (b, c, d) as the box faces.
                indices.put(indexOffset, a);
                indices.put(indexOffset + 1, b);
                indices.put(indexOffset + 2, d);
                indices.put(indexOffset + 3, b);
                indices.put(indexOffset + 4, c);
                indices.put(indexOffset + 5, d);

                indexOffset += 6;
            }
        }
    }

    /**
     * Flat ring at the top or bottom with an axial normal. The fan is rooted at the ring's first
     * vertex, not at a centre point.
     */
    private void buildCap(boolean top, float radius, float height, int radialSegments) {
        float u;
        float cos;
        float sin;
        double radian;
        float halfHeight = height / 2;
        int dir = top ? 1 : -1;
        int centerIndexStart = vertexIndex;

        for (int x = 0; x < radialSegments; x++) {
            u = (float) x / radialSegments;
            radian = u * Mathf.PI * 2;
            cos = (float) Math.cos(radian);
            sin = (float) Math.sin(radian);
            vertices.set(vertexIndex, radius * sin, halfHeight * dir, radius * cos);
            normals.set(vertexIndex, 0, dir, 0);
            // v is mirrored on the bottom cap by dir.
            uvs.set(vertexIndex, (cos + 1) * 0.5f, (sin * dir + 1) * 0.5f);
            vertexIndex++;
        }

        for (int i = 1; i < radialSegments - 1; i++) {
            int i1 = centerIndexStart + i;
            // The winding is reversed for the bottom cap so its triangles face -y.
            if (top) {
                indices.put(indexOffset, (short) i1);
                indices.put(indexOffset + 1, (short) (centerIndexStart + i + 1));
                indices.put(indexOffset + 2, (short) centerIndexStart);
            } else {
                indices.put(indexOffset, (short) (centerIndexStart + i + 1));
                indices.put(indexOffset + 1, (short) i1);
                indices.put(indexOffset + 2, (short) centerIndexStart);
            }

            indexOffset += 3;
        }
    }

}
