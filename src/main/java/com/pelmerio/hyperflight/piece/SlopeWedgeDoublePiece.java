/*
 * Double-sided wedge made from two SlopeWedgePiece shapes, one mirrored, placed at opposite ends
 * of the width and joined by a convex hull. "middle_size" sets, in units of 32, how far each half
 * reaches past the center line.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeWedgeDoublePiece extends ScalablePiece {
    public SlopeWedgeDoublePiece(PieceHelper pieceHelper) {
        super(pieceHelper);

        colliderType = ColliderType.POLYHEDRON;

        minScale.set(2, 1, 2);
    }

    @Override
    public Geometry getGeometry() {
        // Half the middle span; each wedge is made this much wider than half the piece.
        short middleSize = (short) ((values.getInt("middle_size") * 32) / 2);
        short halfWidth = (short) (width / 2);

        // Shrinks in steps of 16 until below half the width, e.g. half width 32 with "middle_size"
        // 2 (32) ends at 16.
        while (middleSize >= halfWidth) {
            middleSize -= 16;
        }

        SlopeWedgePiece slopeWedgePiece = new SlopeWedgePiece(helper);
        // Each half is middleSize plus halfWidth wide, e.g. 16 + 64 = 80 for width 128, so the two
        // halves overlap around the center.
        slopeWedgePiece.setDimension((short) (middleSize + halfWidth), height, depth);

        Geometry slopeWedgeGeometry = slopeWedgePiece.getGeometry();
        // The clone keeps the mirroring off the geometry that is then placed on the right side.
        Geometry leftGeometry = slopeWedgeGeometry.clone().mirrorX().alignTo(new Vector3(-halfWidth, 0, 0), Geometry.AlignMode.POSITIVE, null, null);
        Geometry rightGeometry = slopeWedgeGeometry.alignTo(new Vector3(halfWidth, 0, 0), Geometry.AlignMode.NEGATIVE, null, null);

        // Only vertex positions are combined; the hull below rebuilds faces, so overlapping points
        // do not matter.
        float[] vertices = ArrayUtils.addAll(leftGeometry.vertices.array(), rightGeometry.vertices.array());

        QuickHull quickHull = new QuickHull();
        return quickHull.compute(vertices).getGeometry();
    }

    @Override
    public void reset() {
        super.reset();
        values.put("middle_size", 1);
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}
