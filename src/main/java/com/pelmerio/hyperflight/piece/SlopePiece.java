/*
 * Builds a right-angled slope profile in the X-Y plane, with an optional flat bevel strip along
 * the bottom of the sloped face, then extrudes it over the piece depth.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;

/**
 * Slope.
 */
public class SlopePiece extends ScalablePiece {
    public SlopePiece(PieceHelper pieceHelper) {
        super(pieceHelper);

        colliderType = ColliderType.POLYHEDRON;

        // Allows scaling up to 16 on each axis, beyond the default of 8.
        maxScale.set(16.0f);
    }

    @Override
    public Geometry getGeometry() {
        // The bevel can never exceed the depth.
        short bevelSize = (short) Math.min(helper.getBevelSize(width, height), depth);

        Shape shape = new Shape();
        shape.moveTo(0, 0);
        // With "bevel" off the bottom point is the corner itself; e.g. width 64, height 32, bevel
        // 4 gives points (0,0), (4,0), (64,28), (64,32), (0,32).
        shape.lineTo(values.getBoolean("bevel", true) ? bevelSize : 0, 0);
        shape.lineTo(width, height - bevelSize);
        shape.lineTo(width, height);
        shape.lineTo(0, height);
        shape.lineTo(0, 0);

        Geometry shapeGeometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        shapeGeometry.uvs.clear();
        // Centering before the rotation by pi about X makes the flip happen around the middle of
        // the piece, so it stays centered on the origin.
        shapeGeometry.center().rotateX((float) Math.PI);

        return shapeGeometry;
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}
