/*
 * Wedge whose back and one side are both sloped: two thin SlopePiece slabs, one along the back
 * edge and one turned a quarter to lie along the side edge, are joined by a convex hull.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;

/**
 * Slope has a bevel on its sides.
 */
public class SlopeWedgePiece extends ScalablePiece {
    public SlopeWedgePiece(PieceHelper pieceHelper) {
        super(pieceHelper);

        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry getGeometry() {
        SlopePiece slopePiece = new SlopePiece(helper);
        // Slab thickness; pieces 16 high or less use a fixed thickness of 4.
        short bevelSide = helper.getBevelSize(width, depth);

        if (height <= 16) {
            bevelSide = 4;
        }

        slopePiece.setDimension(width, height, bevelSide);

        // Moves the slab flush with the back edge, e.g. depth 64 and thickness 8 give a shift of
        // -32 + 4 = -28.
        float[] slopeVertices = slopePiece.getGeometry().translateZ((-depth / 2) + (bevelSide / 2)).vertices.array();

        // Reuses the same temporary piece with depth as its width so the second slab spans the
        // side.
        slopePiece.setDimension(depth, height, bevelSide);

        // The quarter turn about Y lays the slab along the depth before it is shifted flush with
        // the negative X edge.
        float[] slopeSideVertices = slopePiece.getGeometry().rotateY(-Mathf.HALF_PI).translateX((-width / 2) + (bevelSide / 2)).vertices.array();

        float[] vertices = ArrayUtils.addAll(slopeVertices, slopeSideVertices);

        QuickHull quickHull = new QuickHull();

        return quickHull.compute(vertices).getGeometry();
    }
}
