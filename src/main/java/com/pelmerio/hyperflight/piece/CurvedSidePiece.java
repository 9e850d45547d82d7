/*
 * Intersects two curved profiles taken at right angles, so the piece is rounded in two views at
 * once.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;

public class CurvedSidePiece extends ScalablePiece {
    public CurvedSidePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry getGeometry() {
        CurvedPiece curvedPiece = new CurvedPiece(helper);
        // The same CurvedPiece is reused, so each geometry must be built before the next
        // setDimension changes its size.
        curvedPiece.setDimension(depth, height, width);
        CSG csg1 = new CSG(curvedPiece.getGeometry().rotateY(-Mathf.HALF_PI));

        curvedPiece.setDimension(depth, width, height);
        CSG csg2 = new CSG(curvedPiece.getGeometry().rotateY(-Mathf.HALF_PI).rotateZ(-Mathf.HALF_PI));

        csg1 = csg1.intersect(csg2);
        Geometry geometry = csg1.toGeometry();
        if (mirrorX) geometry.mirrorX();
        return geometry;
    }
}
