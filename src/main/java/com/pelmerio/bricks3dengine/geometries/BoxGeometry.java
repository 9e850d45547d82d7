package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A geometry class for a rectangular cuboid.
 */
public class BoxGeometry extends IndexedGeometry {

    /**
     * Write cursors shared by all six buildPlane calls; each face continues where the previous one
     * stopped, and they are never reset.
     */
    private int vertexIndex = 0;
    private int indexOffset = 0;

    /**
     * @param width          Width; that is, in the x-direction.
     * @param height         Height; that is, in the y-direction.
     * @param depth          Depth; that is, in the z-direction.
     * @param widthSegments  Number of segmented rectangular faces along the
     *                       width of the sides. Default is 1.
     * @param heightSegments Number of segmented rectangular faces along the
     *                       height of the sides. Default is 1.
     * @param depthSegments  Number of segmented rectangular faces along the depth
     *                       of the sides. Default is 1.
     */
    public BoxGeometry(float width, float height, float depth, int widthSegments, int heightSegments, int depthSegments) {
        int vertexCount = calculateVertexCount(widthSegments, heightSegments, depthSegments);
        // vertexCount / 4 is the quad count, and each quad takes two triangles of three indices.
        // The default 1x1x1 box gets 24 vertices and 36 indices.
        int indexCount = vertexCount / 4 * 6;

        vertices.put(new float[vertexCount * 3]);
        normals.put(new float[vertexCount * 3]);
        uvs.put(new float[vertexCount * 2]);
        indices.put(new short[indexCount]);

        // The u and v signs flip the in-plane axes per face so every face winds outward. The
        // signed last float places the face at half of it along its normal.
        buildPlane(Vector3.right, -1, -1, depth, height, width, depthSegments, heightSegments); // px
        buildPlane(Vector3.left, 1, -1, depth, height, -width, depthSegments, heightSegments); // nx
        buildPlane(Vector3.up, 1, 1, width, depth, height, widthSegments, depthSegments);     // py
        buildPlane(Vector3.down, 1, -1, width, depth, -height, widthSegments, depthSegments); // ny
        buildPlane(Vector3.forward, 1, -1, width, height, depth, widthSegments, heightSegments); // pz
        buildPlane(Vector3.back, -1, -1, width, height, -depth, widthSegments, heightSegments); // nz

        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }

    /**
     * @param width  Width; that is, in the x-direction.
     * @param height Height; that is, in the y-direction.
     * @param depth  Depth; that is, in the z-direction.
     */
    public BoxGeometry(float width, float height, float depth) {
        this(width, height, depth, 1, 1, 1);
    }

    /**
     * Builds one face as gridX by gridY quads. width and height span the face, and depth / 2 is
     * its offset along the face axis.
     */
    private void buildPlane(Vector3 direction, int u, int v, float width, float height, float depth, int gridX, int gridY) {
        float segmentWidth = width / gridX;
        float segmentHeight = height / gridY;

        float widthHalf = width / 2;
        float heightHalf = height / 2;
        float depthHalf = depth / 2;

        int gridX1 = gridX + 1;
        int gridY1 = gridY + 1;

        // select the order of the coordinates
        // depending on the direction of rotation
        int[] dimensions = new int[3];
        // For a face on the x axis, plane x goes to z, plane y to y and the offset to x. Comparing
        // with 0.5 lets near-unit directions still pick their axis.
        if (Math.abs(direction.x) > 0.5f) {
            dimensions[0] = 2;
            dimensions[1] = 1;
            dimensions[2] = 0;
        } else if (Math.abs(direction.y) > 0.5f) {
            dimensions[0] = 0;
            dimensions[1] = 2;
            dimensions[2] = 1;
        } else {
            dimensions[0] = 0;
            dimensions[1] = 1;
            dimensions[2] = 2;
        }

        // generate the vertices
        Vector3 vertex = new Vector3();
        // First vertex of this face, so the quad indices below address only this face's block.
        int index0 = vertexIndex;
        for (int iy = 0; iy < gridY1; iy++) {
            float y = iy * segmentHeight - heightHalf;
            for (int ix = 0; ix < gridX1; ix++) {
                float x = ix * segmentWidth - widthHalf;

                // rotates the vertex using the direction coordinates
                vertex.setValueAt(dimensions[0], x * u);
                vertex.setValueAt(dimensions[1], y * v);
                vertex.setValueAt(dimensions[2], depthHalf);

                vertices.set(vertexIndex, vertex.x, vertex.y, vertex.z);
                normals.set(vertexIndex, direction.x, direction.y, direction.z);

                // v is 1 on the first row and 0 on the last.
                uvs.set(vertexIndex, (float) ix / gridX, 1 - (float) iy / gridY);

                vertexIndex++;
            }
        }

        // generate the indices
        for (int iy = 0; iy < gridY; iy++) {
            for (int ix = 0; ix < gridX; ix++) {
                // Corners: a at (ix, iy), b at (ix, iy+1), c at (ix+1, iy+1), d at (ix+1, iy).
                // Vertex indices above 32767 wrap negative in the short cast.
                short a = (short) (index0 + ix + gridX1 * iy);
                short b = (short) (index0 + ix + gridX1 * (iy + 1));
                short c = (short) (index0 + (ix + 1) + gridX1 * (iy + 1));
                short d = (short) (index0 + (ix + 1) + gridX1 * iy);

                // Two triangles (a, b, d) and (b, c, d); this order sets the winding.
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
     * Opposite faces are counted twice, with 4 vertices for every segment.
     */
    private static int calculateVertexCount(float wSegments, float hSegments, float dSegments) {
        int vertexCount = 0;
        vertexCount += (wSegments * hSegments * 2);
        vertexCount += (wSegments * dSegments * 2);
        vertexCount += (dSegments * hSegments * 2);
        vertexCount *= 4; // 4 vertices for face
        return vertexCount;
    }

}
