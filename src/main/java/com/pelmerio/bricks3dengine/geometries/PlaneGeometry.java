package com.pelmerio.bricks3dengine.geometries;

/**
 * A plane in the XY plane, centered on the origin and facing +Z.
 */
public class PlaneGeometry extends IndexedGeometry {

    /**
     * @param width  Width along the X axis.
     * @param height Height along the Y axis.
     */
    public PlaneGeometry(float width, float height) {
        this(width, height, 1, 1);
    }

    /**
     * @param width          Width along the X axis.
     * @param height         Height along the Y axis.
     * @param widthSegments  Number of segments along the width.
     * @param heightSegments Number of segments along the height.
     */
    public PlaneGeometry(float width, float height, int widthSegments, int heightSegments) {
        int gridX1 = widthSegments + 1;
        int gridY1 = heightSegments + 1;
        // Both segment counts must be positive, or the steps are infinite or NaN.
        float segmentWidth = width / widthSegments;
        float segmentHeight = height / heightSegments;

        vertices.put(new float[gridX1 * gridY1 * 3]);
        normals.put(new float[gridX1 * gridY1 * 3]);
        uvs.put(new float[gridX1 * gridY1 * 2]);
        // Two triangles of three indices per cell.
        indices.put(new short[widthSegments * heightSegments * 6]);

        // Rows from the top edge down.
        int index = 0;
        for (int iy = 0; iy < gridY1; iy++) {
            float y = height / 2 - iy * segmentHeight;
            for (int ix = 0; ix < gridX1; ix++) {
                vertices.set(index, ix * segmentWidth - width / 2, y, 0);
                normals.set(index, 0, 0, 1);
                // v is 1 on the top row and 0 on the bottom one.
                uvs.set(index, (float) ix / widthSegments, 1 - (float) iy / heightSegments);
                index++;
            }
        }

        int offset = 0;
        for (int iy = 0; iy < heightSegments; iy++) {
            for (int ix = 0; ix < widthSegments; ix++) {
                // a is the top left of the cell, b below it, c below right, d right. The triangles
                // abd and bcd wind counterclockwise seen from +Z. The indices are shorts, so the
                // grid can have at most 65536 vertices.
                short a = (short) (ix + gridX1 * iy);
                short b = (short) (ix + gridX1 * (iy + 1));
                short c = (short) (ix + 1 + gridX1 * (iy + 1));
                short d = (short) (ix + 1 + gridX1 * iy);
                indices.put(offset++, a);
                indices.put(offset++, b);
                indices.put(offset++, d);
                indices.put(offset++, b);
                indices.put(offset++, c);
                indices.put(offset++, d);
            }
        }

        // Marks the buffers so the new data are uploaded.
        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }
}
