/*
 * Corner slope formed by intersecting two temporary SlopePiece solids that slope along different
 * axes, so the result slopes both ways; mirrorX flips it for the other side.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;

public class SlopeSidePiece extends ScalablePiece {
    public SlopeSidePiece(PieceHelper pieceHelper) {
        super(pieceHelper);

        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry getGeometry() {
        SlopePiece slopePiece = new SlopePiece(helper);
        // Width and depth are swapped so that after the quarter turn about Y the slope runs along
        // this piece's depth and its extrusion spans the width.
        slopePiece.setDimension(depth, height, width);

        CSG csg1 = new CSG(slopePiece.getGeometry().rotateY(-Mathf.HALF_PI));

        // Second solid swaps height and width as well, and the extra Z rotation turns its slope
        // toward the side.
        slopePiece.setDimension(depth, width, height);

        CSG csg2 = new CSG(slopePiece.getGeometry().rotateY(-Mathf.HALF_PI).rotateZ(-Mathf.HALF_PI));

        // The intersection keeps only volume inside both slopes.
        Geometry result = csg1.intersect(csg2).toGeometry();

        if (mirrorX) {
            result.mirrorX();
        }

        return result;
    }
}
