package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class CurvedSidePiece extends ScalablePiece {
    public CurvedSidePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry getGeometry() {
        CurvedPiece curvedPiece = new CurvedPiece(helper);
        curvedPiece.setDimension((short) depth, (short) height, (short) width);
        CSG csg1 = new CSG(curvedPiece.getGeometry().rotateY(-1.5707964f));

        curvedPiece.setDimension((short) depth, (short) width, (short) height);
        CSG csg2 = new CSG(curvedPiece.getGeometry().rotateY(-1.5707964f).rotateZ(-1.5707964f));

        csg1 = csg1.intersect(csg2);
        Geometry geometry = csg1.toGeometry();
        if (mirrorX) geometry.mirrorX();
        return geometry;
    }
}
