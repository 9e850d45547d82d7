/*
 * Builds a terrain mesh from a grid of heights, depth rows by width columns, centred on the origin
 * in x and z. Vertices, UVs and normals are stored column by column, so grid cell (x, z) is vertex
 * x * depth + z, and the accessors, the JSON import and the JSON export all use that layout.
 * Indices form one strip across each pair of adjacent columns. Each normal comes from the vertex's
 * four grid neighbours, which lets a single height be changed and its normal redone in place.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.json.JSONArray;
import org.json.JSONException;

public class HeightfieldGeometry extends IndexedGeometry implements HeightfieldHelper.HeightfieldInterface {
    public final HeightfieldHelper helper;
    protected final short width;
    protected final short depth;
    protected final float elementSize;

    public HeightfieldGeometry(JSONArray data, int width, int depth, float elementSize) {
        this(parseData(data, width, depth), elementSize, true);
    }

    public HeightfieldGeometry(float[][] data, float elementSize) {
        this(data, elementSize, true);
    }

    public HeightfieldGeometry(float[][] data, float elementSize, boolean computeVertexNormals) {
        this.elementSize = elementSize;
        // The length of the first row gives the width and the row count gives the depth, so every
        // row is assumed to be as long as the first.
        this.width = (short) data[0].length;
        this.depth = (short) data.length;

        this.vertices.put(new float[this.depth * this.width * 3]);
        this.uvs.put(new float[this.depth * this.width * 2]);

        float hw = (this.width * elementSize) / 2f;
        float hd = (this.depth * elementSize) / 2f;

        for (int z = 0; z < this.depth; z++) {
            for (int x = 0; x < this.width; x++) {
                // For example, with depth 3 the cell x = 2, z = 1 lands in vertex 7.
                int index = x * this.depth + z;
                // This works out to x * elementSize + elementSize / 2 - hw, so with width 4 and
                // size 1 the columns sit at -1.5, -0.5, 0.5 and 1.5.
                this.vertices.setX(index, (x + 1f) * elementSize - hw - 0.5f * elementSize);
                this.vertices.setY(index, data[z][x]);
                this.vertices.setZ(index, (z + 1f) * elementSize - hd - 0.5f * elementSize);
                // UVs run from 0 up to (width - 1) / width, so with width 4 the last column gets
                // 0.75, not 1.
                this.uvs.setX(index, (float) x / (float) this.width);
                this.uvs.setY(index, (float) z / (float) this.depth);
            }
        }

        // The helper is built once positions are set; computeBoundingBox and computeBoundingRadius
        // read its extents and height range.
        this.helper = new HeightfieldHelper(this);

        int index = 0;
        // Each column pair takes 2 * depth indices, and each join between pairs adds 2 more. Width
        // 3 and depth 2 give 8 + 2 = 10, and the sizing assumes a width of at least 2.
        this.indices.put(new short[this.depth * 2 * (this.width - 1) + (this.width - 2) * 2]);
        for (int x = 0; x < this.width - 1; x++) {
            if (x > 0) {
                // This repeats the new pair's first vertex. Together with the repeated last vertex
                // of the previous pair it forms degenerate triangles that join the pairs into one
                // strip.
                this.indices.put(index++, (short) (x * this.depth));
            }
            for (int z = 0; z < this.depth; z++) {
                this.indices.put(index++, (short) (x * this.depth + z));
                this.indices.put(index++, (short) ((x + 1) * this.depth + z));
            }
            if (x < this.width - 2) {
                this.indices.put(index++, (short) ((x + 1) * this.depth + (this.depth - 1)));
            }
        }

        if (computeVertexNormals) {
            this.computeVertexNormals();
        }

        this.vertices.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }

    @Override
    public Geometry computeVertexNormals() {
        normals.put(new float[vertices.length()]);
        return computeVertexNormals(0, depth - 1, 0, width - 1);
    }

    /**
     * Despite their names, x0..x1 pick rows along depth and y0..y1 pick columns along width, both
     * inclusive. Each visited vertex gets the averaged cross products of its neighbour offsets,
     * written to its own column-major slot.
     */
    public Geometry computeVertexNormals(int x0, int x1, int y0, int y1) {
        Vector3 va, vb, vc, vd, ve;
        Vector3 vcb = new Vector3();
        Vector3 vad = new Vector3();
        Vector3 vcd = new Vector3();
        Vector3 vca = new Vector3();
        Vector3 vba = new Vector3();
        Vector3 vf = new Vector3();

        for (int y = x0; y <= x1; y++) {
            for (int x = y0; x <= y1; x++) {
                // a vertex between all adjacent faces.
                va = getVertexAt(y, x);

                // On the border a clamped neighbour is the vertex itself, so its offset is zero
                // and two of the four cross products below vanish.
                vb = getVertexAt(y + 1, x);
                vcb.subVectors(vb, va);

                vc = getVertexAt(y, x + 1);
                vad.subVectors(vc, va);

                vd = getVertexAt(y - 1, x);
                vcd.subVectors(vd, va);

                ve = getVertexAt(y, x - 1);
                vca.subVectors(ve, va);

                // face normal of all the above faces and the
                // average them for smooth normals.
                vf.setZero();
                vf.add(vba.crossVectors(vca, vcb));
                vf.add(vba.crossVectors(vcb, vad));
                vf.add(vba.crossVectors(vad, vcd));
                vf.add(vba.crossVectors(vcd, vca));
                // Dividing by 4 keeps the direction, and normalize then gives unit length.
                vf.divide(4).normalize();
                vf.toArray(normals.array(), (x * depth + y) * 3);
            }
        }

        normals.setNeedsUpdate(true);
        return this;
    }

    /**
     * Only one step past either end is corrected (-1 becomes 0, size becomes size - 1), which is
     * all the one-step neighbour lookups need.
     */
    private static int clampIndex(int i, int size) {
        if (i < 0) {
            return i + 1;
        }
        return i >= size ? i - 1 : i;
    }

    private Vector3 getVertexAt(int x, int y) {
        Vector3 vertex = new Vector3();
        vertex.fromArray(vertices.array(), (clampIndex(x, depth) + clampIndex(y, width) * depth) * 3);
        return vertex;
    }

    /**
     * x is the row along depth and y the column; only this vertex's own normal is recomputed.
     */
    public void setHeightAt(int x, int y, float height) {
        vertices.setY(y * depth + x, height);
        computeVertexNormals(x, x, y, y);
    }

    @Override
    public Box3 computeBoundingBox() {
        if (boundingBox == null) {
            boundingBox = new Box3();
        }
        boundingBox.max.set(helper.halfExtents.x, helper.getMaxHeight(), helper.halfExtents.z);
        boundingBox.min.set(-helper.halfExtents.x, helper.getMinHeight(), -helper.halfExtents.z);
        return boundingBox;
    }

    @Override
    public float computeBoundingRadius() {
        boundingRadius = helper.halfExtents.length();
        return boundingRadius;
    }

    @Override
    public short getWidth() {
        return width;
    }

    @Override
    public short getDepth() {
        return depth;
    }

    @Override
    public float getElementSize() {
        return elementSize;
    }

    @Override
    public float getHeightAt(int x, int y) {
        // Only the upper end is clamped, so one past the last row or column reads the edge value.
        x = Math.min(x, depth - 1);
        y = Math.min(y, width - 1);
        return vertices.getY(x + y * depth);
    }

    public float computeBoxBlur(int x, int y) {
        // Border cells lack a full 3x3 neighbourhood and return NaN; with depth 5 that means x = 0
        // or x = 4.
        if (x < 1 || y < 1 || x + 1 == depth || y + 1 == width) {
            return Float.NaN;
        }

        float height = 0;

        height += getHeightAt(x - 1, y + 1);
        height += getHeightAt(x, y + 1);
        height += getHeightAt(x + 1, y + 1);
        height += getHeightAt(x - 1, y);
        height += getHeightAt(x, y);
        height += getHeightAt(x + 1, y);
        height += getHeightAt(x - 1, y - 1);
        height += getHeightAt(x, y - 1);
        height += getHeightAt(x + 1, y - 1);

        return height / 9;
    }

    private static float[][] parseData(JSONArray data, int width, int depth) {
        try {
            float[][] heights = new float[depth][width];

            // The flat JSON array is read in the same column-major order, taking entry x * depth +
            // z.
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    heights[z][x] = (float) data.getDouble(x * depth + z);
                }
            }

            return heights;
        } catch (JSONException ignored) {

        }

        return null;
    }

    public JSONArray getHeightMapAsJSONArray() {
        try {
            float[] array = vertices.array();
            JSONArray data = new JSONArray();

            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    int index = x * depth + z;
                    // Entries are written out of order: JSONArray.put at an index pads the gap and
                    // later iterations fill it. Each value is the Y component, producing the
                    // layout parseData reads.
                    data.put(index, Float.valueOf(array[index * 3 + 1]));
                }
            }

            return data;
        } catch (JSONException ignored) {

        }

        return null;
    }
}
