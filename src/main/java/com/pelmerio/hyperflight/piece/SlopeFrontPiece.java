/*
 * Slope nose piece built as the convex hull of a full-width back slab, a narrower front bottom
 * edge and a top edge set back by an inner offset. "front_size" gives the front edge width and
 * "inner_offset" the set-back, both in units of 32 and both clamped to fit the current size.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class SlopeFrontPiece extends ScalablePiece {
    public SlopeFrontPiece(PieceHelper pieceHelper) {
        super(pieceHelper);

        colliderType = ColliderType.POLYHEDRON;

        // Raises the lower scale bound for this shape to 3 wide, 1 high and 2 deep.
        minScale.set(3, 1, 2);
    }

    @Override
    public Geometry getGeometry() {
        short innerOffset = (short) (values.getFloat("inner_offset") * 32);
        // Half of the front edge width, since vertices are placed symmetrically at plus and minus
        // this value.
        float frontSize = (values.getFloat("front_size") * 32) / 2;

        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);

        // Leaves at least 16 units on each side of the front edge, e.g. width 96 (half 48) with
        // "front_size" 3 (half 48) is cut to 32.
        if (halfWidth - frontSize < 16.0f) {
            frontSize = halfWidth - 16;
        }

        // Z position of the top front edge; the loop below keeps it from going negative.
        int frontOffset = halfDepth - innerOffset;

        // Shrink the inner offset until it fits within the piece depth
        while (frontOffset < 0) {
            // Steps down by 16 until it fits, e.g. half depth 32 with "inner_offset" 2 (64) passes
            // 48, then 32, where frontOffset reaches 0.
            innerOffset -= 16;
            frontOffset = halfDepth - innerOffset;
        }

        // Points whose convex hull forms the piece
        float vertices[] = new float[]{
                halfWidth, -halfHeight, -halfDepth, -halfWidth, -halfHeight, -halfDepth, halfWidth, halfHeight, -halfDepth,
                -halfWidth, halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth + 8, -halfWidth, -halfHeight, -halfDepth + 8,
                halfWidth, halfHeight, -halfDepth + 8, -halfWidth, halfHeight, -halfDepth + 8,
                halfWidth, -halfHeight, -halfDepth + innerOffset + 8, -halfWidth, -halfHeight, -halfDepth + innerOffset + 8,
                halfWidth, -halfHeight, -halfDepth + innerOffset + 8, -halfWidth, -halfHeight, -halfDepth + innerOffset + 8,
                halfWidth, -halfHeight + 8, -halfDepth + innerOffset + 8, -halfWidth, -halfHeight + 8, -halfDepth + innerOffset + 8,
                halfWidth, -halfHeight + 8, -halfDepth + innerOffset + 8, -halfWidth, -halfHeight + 8, -halfDepth + innerOffset + 8,
                -frontSize, -halfHeight, halfDepth, frontSize, -halfHeight, halfDepth,
                -frontSize, -halfHeight, halfDepth, frontSize, -halfHeight, halfDepth,
                -frontSize, -halfHeight + 8, halfDepth, frontSize, -halfHeight + 8, halfDepth,
                -frontSize, -halfHeight + 8, halfDepth, frontSize, -halfHeight + 8, halfDepth,
                -frontSize, halfHeight, frontOffset, frontSize, halfHeight, frontOffset,
                -frontSize, halfHeight, frontOffset, frontSize, halfHeight, frontOffset
        };

        QuickHull quickHull = new QuickHull();

        // The hull of the points becomes the piece geometry, so interior or repeated points do not
        // change the result.
        return quickHull.compute(vertices).getGeometry();
    }

    @Override
    public void reset() {
        super.reset();
        values.put("inner_offset", 1f);
        values.put("front_size", 1f);
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}
