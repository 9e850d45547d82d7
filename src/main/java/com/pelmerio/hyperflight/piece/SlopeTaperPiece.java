/*
 * Tapered slope built as the convex hull of a full-height back slab and a narrower, 8-high front
 * edge at the bottom, so it narrows in width and drops in height toward the front. "front_size"
 * sets the front edge width in units of 32.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class SlopeTaperPiece extends ScalablePiece {
    public SlopeTaperPiece(PieceHelper pieceHelper) {
        super(pieceHelper);

        colliderType = ColliderType.POLYHEDRON;

        // Lower scale bound of 2 wide, 1 high and 2 deep.
        minScale.set(2, 1, 2);
    }

    @Override
    public Geometry getGeometry() {
        // Half the front edge width; the edge runs from minus to plus this value.
        short frontSize = (short) ((values.getInt("front_size") * 32) / 2);

        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);

        // Shrinks in steps of 16 until the edge is narrower than the piece, e.g. half width 48
        // with "front_size" 3 (48) ends at 32.
        while (frontSize >= halfWidth) {
            frontSize -= 16;
        }

        // Points whose convex hull forms the piece
        float vertices[] = new float[]{
                halfWidth, -halfHeight, -halfDepth, -halfWidth, -halfHeight, -halfDepth,
                halfWidth, halfHeight, -halfDepth, -halfWidth, halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth + 8, -halfWidth, -halfHeight, -halfDepth + 8,
                halfWidth, halfHeight, -halfDepth + 8, -halfWidth, halfHeight, -halfDepth + 8,
                -frontSize, -halfHeight, halfDepth, frontSize, -halfHeight, halfDepth,
                -frontSize, -halfHeight + 8, halfDepth, frontSize, -halfHeight + 8, halfDepth
        };

        QuickHull quickHull = new QuickHull();

        return quickHull.compute(vertices).getGeometry();
    }

    @Override
    public void reset() {
        super.reset();
        values.put("front_size", 1);
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}
