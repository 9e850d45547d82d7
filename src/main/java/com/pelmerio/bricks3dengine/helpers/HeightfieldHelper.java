/*
 * Answers spatial queries on a regular grid of height samples supplied through
 * HeightfieldInterface, centred on the origin in x and z. updateHalfExtents reads every sample
 * once and caches four things: the minimum height, the maximum height, the inverse cell size and
 * the half extents. Every other method maps world x and z to grid rows and columns through these
 * cached values, so updateHalfExtents must run again whenever the samples, grid size or spacing
 * change. Each cell is split into an upper and a lower triangle, built with world-space corners.
 * getTriangleAt picks one of them for a point, and the height, normal and bounding-box queries are
 * built on those triangles.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

public class HeightfieldHelper {
    private final HeightfieldInterface heightfield;
    public final Vector3 halfExtents = new Vector3();
    /**
     * Scratch corners shared by getAABB, getInterpolatedHeightAt and getNormalAt; each of those
     * calls overwrites them.
     */
    private final Vector3 triangleVertexA = new Vector3();
    private final Vector3 triangleVertexB = new Vector3();
    private final Vector3 triangleVertexC = new Vector3();
    /**
     * Holds the cell centre inside the triangle getters and the barycentric weights in
     * getInterpolatedHeightAt.
     */
    private final Vector3 tmpVector = new Vector3();
    /**
     * Sentinels that the first sample replaces; they remain only when the grid has no samples.
     */
    private float minHeight = Float.MAX_VALUE;
    private float maxHeight = -Float.MAX_VALUE;
    /**
     * Multiplying a distance by this gives a count of cells; it becomes infinite when the element
     * size is zero.
     */
    private float invElementSize;

    public HeightfieldHelper(HeightfieldInterface heightfield) {
        this.heightfield = heightfield;
        this.updateHalfExtents();
    }

    /**
     * Rows run over depth and columns over width, matching getHeightAt(row, col). The y half
     * extent is half the largest absolute height, so heights from -6 to 2 give 3. The x and z half
     * extents are half the full grid size, so 10 columns of size 2 give 10.
     */
    public void updateHalfExtents() {
        this.minHeight = Float.MAX_VALUE;
        this.maxHeight = -Float.MAX_VALUE;

        final short width = heightfield.getWidth();
        final short depth = heightfield.getDepth();

        for (short i = 0; i < depth; i++) {
            for (short j = 0; j < width; j++) {
                float h = heightfield.getHeightAt(i, j);
                if (h < minHeight) minHeight = h;
                if (h > maxHeight) maxHeight = h;
            }
        }

        final float elementSize = heightfield.getElementSize();
        this.invElementSize = 1 / elementSize;

        halfExtents.set(width * elementSize, Math.max(Math.abs(maxHeight), Math.abs(minHeight)), depth * elementSize).multiply(0.5f);
    }

    /**
     * Writes the first row, last row, first column and last column covering the x/z rectangle,
     * each clamped to the grid. Adding right or bottom shifts the centred coordinate so sample 0
     * sits at grid coordinate 0: with 10 columns of size 1, right is 4.5 and x = 0 maps to 4.5,
     * giving a start column of 4. The epsilon pushes an end that lands exactly on a sample up one
     * index, so 5.0 becomes 6.
     */
    public void getRegionAt(final float minX, final float minZ, final float maxX, final float maxZ, short[] result) {
        final float elementSize = heightfield.getElementSize();
        final float right = halfExtents.x - elementSize * 0.5f;
        final float bottom = halfExtents.z - elementSize * 0.5f;
        final short width = heightfield.getWidth();
        final short depth = heightfield.getDepth();

        result[0] = (short) Mathf.clamp(Mathf.floor((minZ + bottom) * invElementSize), 0, depth - 1);
        result[1] = (short) Mathf.clamp(Mathf.ceil((maxZ + bottom) * invElementSize + 0.00001f), 0, depth - 1);
        result[2] = (short) Mathf.clamp(Mathf.floor((minX + right) * invElementSize), 0, width - 1);
        result[3] = (short) Mathf.clamp(Mathf.ceil((maxX + right) * invElementSize + 0.00001f), 0, width - 1);
    }

    /**
     * Same mapping as the rectangle overload, applied to the square of side 2 * radius around
     * position; the y of position is ignored.
     */
    public void getRegionAt(Vector3 position, float radius, short[] result) {
        final float elementSize = heightfield.getElementSize();
        final float centerX = position.x + (halfExtents.x - elementSize * 0.5f);
        final float centerZ = position.z + (halfExtents.z - elementSize * 0.5f);
        final short width = heightfield.getWidth();
        final short depth = heightfield.getDepth();

        result[0] = (short) Mathf.clamp(Mathf.floor((centerZ - radius) * invElementSize), 0, depth - 1);
        result[1] = (short) Mathf.clamp(Mathf.ceil((centerZ + radius) * invElementSize + 0.00001f), 0, depth - 1);
        result[2] = (short) Mathf.clamp(Mathf.floor((centerX - radius) * invElementSize), 0, width - 1);
        result[3] = (short) Mathf.clamp(Mathf.ceil((centerX + radius) * invElementSize + 0.00001f), 0, width - 1);
    }

    /**
     * Writes the row, then the column, of the cell containing the point, clamped like getRegionAt;
     * unlike the region ends, both values are floored.
     */
    public void getIndexAt(float x, float z, short[] result) {
        final float elementSize = heightfield.getElementSize();
        final float right = halfExtents.x - elementSize * 0.5f;
        final float bottom = halfExtents.z - elementSize * 0.5f;

        result[0] = (short) Mathf.clamp(Mathf.floor((z + bottom) * invElementSize), 0, heightfield.getDepth() - 1);
        result[1] = (short) Mathf.clamp(Mathf.floor((x + right) * invElementSize), 0, heightfield.getWidth() - 1);
    }

    /**
     * Maps the point to a cell, fills a, b and c with one of its two triangles, and returns true
     * for the upper one.
     */
    public boolean getTriangleAt(float x, float z, Vector3 a, Vector3 b, Vector3 c) {
        final float elementSize = heightfield.getElementSize();
        final float px = x + (halfExtents.x - elementSize * 0.5f);
        final float pz = z + (halfExtents.z - elementSize * 0.5f);

        // Clamped to the last sample; the triangle getters then cap at the last full cell, so
        // points past the far edge reuse the border cell.
        final int row = Mathf.clamp(Mathf.floor(pz * invElementSize), 0, heightfield.getDepth() - 1);
        final int col = Mathf.clamp(Mathf.floor(px * invElementSize), 0, heightfield.getWidth() - 1);

        // Upper triangle unless the point lies closer to the opposite corner of the cell
        final boolean positiveTriangle = !((float) (Math.pow(invElementSize * px - col, 2.0) + Math.pow(invElementSize * pz - row, 2.0))
                > (float) (Math.pow(px * invElementSize - (col + 1), 2.0) + Math.pow(pz * invElementSize - (row + 1), 2.0)));

        // With local offsets u along x and v along z inside the cell, the distance test reduces to
        // u + v <= 1. That is the diagonal from (row, col + 1) to (row + 1, col), which both
        // triangles share, and a tie goes to the upper triangle. For example u = 0.3, v = 0.4 sums
        // to 0.7 and selects the upper triangle.
        if (positiveTriangle) {
            getUpperTriangleAt(row, col, a, b, c);
        } else {
            getLowerTriangleAt(row, col, a, b, c);
        }
        return positiveTriangle;
    }


    /**
     * Fills the triangle with corners (row, col + 1), (row + 1, col) and (row + 1, col + 1), in
     * that order. Row and column are first capped at the second-to-last sample so that row + 1 and
     * col + 1 stay inside the grid, which needs at least two samples each way.
     */
    public void getLowerTriangleAt(int row, int col, Vector3 a, Vector3 b, Vector3 c) {
        row = Math.min(row, heightfield.getDepth() - 2);
        col = Math.min(col, heightfield.getWidth() - 2);

        final float elementSize = heightfield.getElementSize();
        final float h0 = heightfield.getHeightAt(row, col);
        final float h1 = heightfield.getHeightAt(row + 1, col);
        final float h2 = heightfield.getHeightAt(row, col + 1);
        final float h3 = heightfield.getHeightAt(row + 1, col + 1);

        final float minh = Mathf.min(h0, h1, h2, h3);
        // offset lies halfway between the global minimum and this cell's lowest sample. It is
        // subtracted from each height and added back through tmpVector, so every corner ends with
        // its sample height as y.
        final float offset = (minh - minHeight) * 0.5f + minHeight;

        // tmpVector is the cell centre in x and z: (col + 1) * elementSize - halfExtents.x equals
        // col * elementSize - right + elementSize / 2. The ±elementSize / 2 offsets below move
        // from this centre out to the corners.
        tmpVector.set((col + 1) * elementSize - halfExtents.x, offset, (row + 1) * elementSize - halfExtents.z);

        a.set(elementSize * 0.5f, h2 - offset, -elementSize * 0.5f).add(tmpVector);
        b.set(-elementSize * 0.5f, h1 - offset, elementSize * 0.5f).add(tmpVector);
        c.set(elementSize * 0.5f, h3 - offset, elementSize * 0.5f).add(tmpVector);
    }

    /**
     * Upper counterpart of getLowerTriangleAt, with corners (row, col), (row + 1, col) and (row,
     * col + 1), built the same way.
     */
    public void getUpperTriangleAt(int row, int col, Vector3 a, Vector3 b, Vector3 c) {
        row = Math.min(row, heightfield.getDepth() - 2);
        col = Math.min(col, heightfield.getWidth() - 2);

        final float elementSize = heightfield.getElementSize();
        final float h0 = heightfield.getHeightAt(row, col);
        final float h1 = heightfield.getHeightAt(row + 1, col);
        final float h2 = heightfield.getHeightAt(row, col + 1);
        final float h3 = heightfield.getHeightAt(row + 1, col + 1);

        final float minh = Mathf.min(h0, h1, h2, h3);
        final float offset = (minh - minHeight) * 0.5f + minHeight;

        tmpVector.set((col + 1) * elementSize - halfExtents.x, offset, (row + 1) * elementSize - halfExtents.z);

        a.set(-elementSize * 0.5f, h0 - offset, -elementSize * 0.5f).add(tmpVector);
        b.set(-elementSize * 0.5f, h1 - offset, elementSize * 0.5f).add(tmpVector);
        c.set(elementSize * 0.5f, h2 - offset, -elementSize * 0.5f).add(tmpVector);
    }

    /**
     * Bounds of the single cell at row, col; end indices are exclusive, so the clamp uses depth
     * and width rather than the last index.
     */
    public Box3 getAABB(int row, int col, Box3 target) {
        final short width = heightfield.getWidth();
        final short depth = heightfield.getDepth();
        return getAABB(
                Mathf.clamp(row, 0, depth),
                Mathf.clamp(row + 1, 0, depth),
                Mathf.clamp(col, 0, width),
                Mathf.clamp(col + 1, 0, width),
                target);
    }

    /**
     * Grows target over both triangles of every cell in the half-open row and column ranges.
     * Because the triangle getters cap indices at the last full cell, a range ending at depth or
     * width repeats that cell instead of reading past the grid.
     */
    public Box3 getAABB(int rowStart, int rowEnd, int colStart, int colEnd, Box3 target) {
        final short width = heightfield.getWidth();
        final short depth = heightfield.getDepth();

        rowStart = Mathf.clamp(rowStart, 0, depth);
        rowEnd = Mathf.clamp(rowEnd, 0, depth);
        colStart = Mathf.clamp(colStart, 0, width);
        colEnd = Mathf.clamp(colEnd, 0, width);

        target.makeEmpty();

        for (short i = (short) rowStart; i < rowEnd; i++) {
            for (short j = (short) colStart; j < colEnd; j++) {
                getLowerTriangleAt(i, j, triangleVertexA, triangleVertexB, triangleVertexC);
                target.expand(triangleVertexA);
                target.expand(triangleVertexB);
                target.expand(triangleVertexC);
                getUpperTriangleAt(i, j, triangleVertexA, triangleVertexB, triangleVertexC);
                target.expand(triangleVertexA);
                target.expand(triangleVertexB);
                target.expand(triangleVertexC);
            }
        }

        // The bottom is forced to zero or the global minimum, whichever is lower, regardless of
        // the cells' own heights. For an empty range, this is the only value written after
        // makeEmpty.
        target.min.y = Math.min(0, minHeight);

        return target;
    }

    /**
     * The weights come back in tmpVector, replacing the cell centre the triangle getter left
     * there; its x, y and z weight the heights of A, B and C.
     */
    public float getInterpolatedHeightAt(float x, float z) {
        getTriangleAt(x, z, triangleVertexA, triangleVertexB, triangleVertexC);
        Triangle.barycentricWeights(x, z,
                triangleVertexA.x, triangleVertexA.z,
                triangleVertexB.x, triangleVertexB.z,
                triangleVertexC.x, triangleVertexC.z, tmpVector);

        return triangleVertexA.y * tmpVector.x + triangleVertexB.y * tmpVector.y + triangleVertexC.y * tmpVector.z;
    }

    /**
     * The normal depends on the chosen triangle's corner order A, B, C, as set by the triangle
     * getters.
     */
    public void getNormalAt(float x, float z, Vector3 normal) {
        getTriangleAt(x, z, triangleVertexA, triangleVertexB, triangleVertexC);
        Triangle.computeNormal(triangleVertexA, triangleVertexB, triangleVertexC, normal);
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public float getMinHeight() {
        return minHeight;
    }

    /**
     * Source of the samples. getHeightAt takes a row below getDepth and a column below getWidth,
     * and getElementSize is the spacing between neighbouring samples.
     */
    public interface HeightfieldInterface {
        short getWidth();

        short getDepth();

        float getHeightAt(int row, int col);

        float getElementSize();
    }
}
