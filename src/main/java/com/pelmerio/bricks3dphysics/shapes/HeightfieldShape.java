/*
 * Serves a grid of heights as a concave collision surface. It answers area queries with the
 * per-cell triangles that lie near a sphere or box. HeightfieldHelper does the grid geometry: it
 * finds the cells under a region and builds each cell's lower and upper triangle. It reads the
 * grid back through the getters this class implements. Triangle shapes are built lazily and cached
 * in two arrays, each with its bounding box stored as the shape's tag for the query tests.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;

public class HeightfieldShape extends Shape implements HeightfieldHelper.HeightfieldInterface, ConcaveShape {
    /**
     * The helper is built from this object and shares its data, so it must not be replaced.
     */
    public final HeightfieldHelper helper;

    private final float[][] data;
    private final float elementSize;
    /**
     * width is the column count, data[0].length, and depth is the row count; both are cast to
     * short, so each must fit in 32767.
     */
    private final short width;
    private final short depth;
    /**
     * This is a scratch buffer shared by both query methods and overwritten on each call. The
     * loops read it as row start, row end (exclusive), column start and column end (exclusive).
     */
    private final short[] region = new short[4];

    /**
     * The cache holds one slot per grid point, indexed width*row + column; a slot stays null until
     * that triangle is first requested.
     */
    private final PolyhedronShape[] lowerTriangles;
    private final PolyhedronShape[] upperTriangles;

    /**
     * An empty outer array fails at data[0], and rows are assumed to be as long as the first.
     */
    public HeightfieldShape(float[][] data, float elementSize) {
        super(HEIGHTFIELD);
        this.width = (short) data[0].length;
        this.depth = (short) data.length;
        this.data = data;
        this.elementSize = elementSize;

        // The fields above are set before the helper is built, and computeBoundingRadius must come
        // after, because it reads helper.halfExtents.
        helper = new HeightfieldHelper(this);

        lowerTriangles = new PolyhedronShape[depth * width];
        upperTriangles = new PolyhedronShape[depth * width];

        computeBoundingRadius();
    }

    /**
     * Collects the heightfield triangles whose bounds intersect the given sphere.
     *
     * @param sphereWorldPosition sphere world position.
     * @param sphereRadius        sphere radius.
     * @param result              the list to store the result.
     */
    @Override
    public void query(Vector3 sphereWorldPosition, float sphereRadius, ArrayList<PolyhedronShape> result) {
        // Matches are appended to result without clearing it, so a cell can add zero, one or two
        // triangles.
        helper.getRegionAt(sphereWorldPosition, sphereRadius, region);

        for (int z = region[0]; z < region[1]; z++) {
            for (int x = region[2]; x < region[3]; x++) {
                PolyhedronShape lowerTriangle = getLowerTriangleAt(z, x);
                // The tag is always the Box3 set by getLowerTriangleAt, so this cast holds for
                // cached triangles.
                if (((Box3) lowerTriangle.getTag()).intersects(sphereWorldPosition, sphereRadius)) {
                    result.add(lowerTriangle);
                }

                PolyhedronShape upperTriangle = getUpperTriangleAt(z, x);
                if (((Box3) upperTriangle.getTag()).intersects(sphereWorldPosition, sphereRadius)) {
                    result.add(upperTriangle);
                }
            }
        }
    }

    /**
     * Collects the heightfield triangles whose bounds intersect the given AABB.
     *
     * @param boxWorldAABB an AABB to test.
     * @param result       the list to store the result.
     */
    @Override
    public void query(Box3 boxWorldAABB, ArrayList<PolyhedronShape> result) {
        // Only the x and z extents narrow the cell range; the per-triangle box test below then
        // uses the full box, including y.
        helper.getRegionAt(boxWorldAABB.min.x, boxWorldAABB.min.z, boxWorldAABB.max.x, boxWorldAABB.max.z, region);

        for (int z = region[0]; z < region[1]; z++) {
            for (int x = region[2]; x < region[3]; x++) {
                PolyhedronShape lowerTriangle = getLowerTriangleAt(z, x);
                if (((Box3) lowerTriangle.getTag()).intersects(boxWorldAABB)) {
                    result.add(lowerTriangle);
                }

                PolyhedronShape upperTriangle = getUpperTriangleAt(z, x);
                if (((Box3) upperTriangle.getTag()).intersects(boxWorldAABB)) {
                    result.add(upperTriangle);
                }
            }
        }
    }

    public PolyhedronShape getLowerTriangleAt(int rowIndex, int columnIndex) {
        // For example, with width 4, row 2 and column 1 map to slot 9.
        int i = width * rowIndex + columnIndex;
        PolyhedronShape cache = lowerTriangles[i];
        if (cache != null) return cache;

        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();

        helper.getLowerTriangleAt(rowIndex, columnIndex, a, b, c);

        // Every triangle shares the same face table from TrimeshShape and differs only in its
        // three vertices.
        PolyhedronShape triangle = new PolyhedronShape(new Vector3[]{a, b, c}, TrimeshShape.faces);

        // The box is built once per triangle and kept as its tag; both query methods cast the tag
        // back to Box3.
        Box3 boundingBox = new Box3().setFromPoints(triangle.vertices);
        triangle.setTag(boundingBox);
        lowerTriangles[i] = triangle;

        return triangle;
    }

    public PolyhedronShape getUpperTriangleAt(int rowIndex, int columnIndex) {
        int i = width * rowIndex + columnIndex;
        PolyhedronShape cache = upperTriangles[i];
        if (cache != null) return cache;

        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();

        helper.getUpperTriangleAt(rowIndex, columnIndex, a, b, c);

        PolyhedronShape triangle = new PolyhedronShape(new Vector3[]{a, b, c}, TrimeshShape.faces);

        Box3 boundingBox = new Box3().setFromPoints(triangle.vertices);
        triangle.setTag(boundingBox);
        upperTriangles[i] = triangle;

        return triangle;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion rotation, Box3 boundingBox) {
        // The local box spans the grid's half extents in x and z and the helper's height range in
        // y, and is then moved by position and rotation.
        boundingBox.max.set(helper.halfExtents.x, helper.getMaxHeight(), helper.halfExtents.z);
        boundingBox.min.set(-helper.halfExtents.x, helper.getMinHeight(), -helper.halfExtents.z);

        boundingBox.transform(position, rotation);
    }

    @Override
    public void computeBoundingRadius() {
        // This is the distance to a corner of the half-extent box, measured from the shape's
        // origin.
        boundingRadius = helper.halfExtents.length();
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 inertia) {
        // The inertia is zero for any mass.
        inertia.setZero();
    }

    @Override
    public Geometry toGeometry() {
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        ArrayList<Vector3> vertices = new ArrayList<>();

        // An R-by-C grid has (R-1)*(C-1) cells with two triangles each; 3x3 data gives 8 triangles
        // and 24 vertices.
        for (int z = 0; z < depth - 1; z++) {
            for (int x = 0; x < width - 1; x++) {
                helper.getLowerTriangleAt(z, x, a, b, c);
                // a, b and c are reused for each triangle, so they are cloned before being stored.
                Collections.addAll(vertices, a.clone(), b.clone(), c.clone());

                helper.getUpperTriangleAt(z, x, a, b, c);
                Collections.addAll(vertices, a.clone(), b.clone(), c.clone());
            }
        }

        Geometry geometry = new Geometry();
        geometry.vertices.fromList(vertices);
        geometry.computeVertexNormals();
        return geometry;
    }

    /**
     * Returns the heightfield width.
     */
    @Override
    public short getWidth() {
        return width;
    }

    /**
     * Returns the heightfield depth.
     */
    @Override
    public short getDepth() {
        return depth;
    }

    /**
     * Returns the heightfield element size.
     */
    @Override
    public float getElementSize() {
        return elementSize;
    }

    /**
     * Returns the heightfield height at the given row and column.
     */
    @Override
    public float getHeightAt(int rowIndex, int columnIndex) {
        // The first index is the row, which runs along depth; the second is the column, which runs
        // along width.
        return data[rowIndex][columnIndex];
    }
}
