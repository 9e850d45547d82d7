/*
 * Builds a bevelled cylinder piece with a cylinder collider type.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;

public class RoundPiece extends ScalablePiece {

    public RoundPiece(PieceHelper helper) {
        super(helper);

        this.colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry getGeometry() {
        short bevelSize = 4;
        // The bevel of 4 is taken off the radius, and twice from the extrusion depth. For example,
        // width 20 gives radius 6, and height 20 gives an extrusion depth of 12.
        short cylinderDiameter = (short) (Math.max(width, depth) / 2 - bevelSize);

        Shape cylinderShape = new Shape();
        cylinderShape.ellipse(0, 0, cylinderDiameter, cylinderDiameter);

        ShapeGeometry.Options options = new ShapeGeometry.Options(height - bevelSize * 2, helper.curveSegments);
        options.bevelSize = bevelSize;
        options.bevelSegments = 1;

        // Rotated about X and centered, then indexed with merged vertices and no UVs.
        Geometry geometry = new ShapeGeometry(cylinderShape, options).rotateX((float) (Math.PI / 2)).center();
        geometry.uvs.clear();
        return geometry.toIndexed().mergeVertices(35);
    }
}
