/*
 * Joins two mirrored curved wedges on either side of a middle section, then hulls their vertices
 * into one convex shape.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CurvedWedgeDoublePiece extends ScalablePiece {
    public CurvedWedgeDoublePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
        minScale.set(2, 1, 2);
    }

    @Override
    public Geometry getGeometry() {
        // middle_size counts steps of 16: the default 1 gives 16, and the loop lowers it by 16
        // until it is under half the width, e.g. width 64 with middle_size 3 goes 48, 32, 16.
        int middleSize = (short) (values.getInt("middle_size") * 32 / 2);
        while (middleSize >= width / 2) middleSize = (short) (middleSize - 16);

        CurvedWedgePiece curvedWedgePiece = new CurvedWedgePiece(helper);
        // Each wedge is half the width plus the middle size wide, e.g. 32 + 16 = 48 for width 64.
        curvedWedgePiece.setDimension((short) (middleSize + width / 2), height, depth);

        Geometry side1Geometry = curvedWedgePiece.getGeometry();
        Geometry side2Geometry = side1Geometry.clone()
                .mirrorX().alignTo(
                        new Vector3(-width / 2, 0, 0),
                        Geometry.AlignMode.POSITIVE, null, null
                );
        side1Geometry = side1Geometry.alignTo(
                new Vector3(width / 2, 0, 0),
                Geometry.AlignMode.NEGATIVE, null, null
        );

        // Only the vertices of both halves are combined; the hull supplies the faces.
        float[] vertices = ArrayUtils.addAll(side2Geometry.vertices.array(), side1Geometry.vertices.array());
        QuickHull quickHull = new QuickHull();
        quickHull.compute(vertices);
        return quickHull.getGeometry();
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
