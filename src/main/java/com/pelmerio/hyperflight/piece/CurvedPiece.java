/*
 * Builds a piece whose profile rises along a quadratic curve from one bottom corner to the top of
 * the far side, extruded through the depth.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A curved Piece is similar to a normal Piece, but with a quadratic curve on one side.
 */
public class CurvedPiece extends ScalablePiece {
    public CurvedPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry getGeometry() {
        // A vertical step of bevel size is kept at the curve's end only when width exceeds height,
        // and it is never taller than depth.
        int bevelSize = width > height ? (int) helper.getBevelSize(width, height) : 0;
        bevelSize = Math.min(bevelSize, depth);

        Shape shape = new Shape();
        shape.moveTo(0, 0);
        Vector2 control = QuadraticBezierCurve.getSmoothControlPoint(0, 0, width, height - bevelSize);
        shape.quadraticCurveTo(control.x, control.y, width, height - bevelSize);
        // Without a bevel the curve ends at (width, height) and the top edge starts there.
        if (bevelSize > 0) shape.lineTo(width, height);
        shape.lineTo(0, height);
        shape.lineTo(0, 0);

        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        geometry.uvs.clear();

        Plane[] planes = new Plane[]{
                new Plane(Vector3.right, new Vector3(width / 2, 0, 0))
        };

        // Centered, flipped a half turn about X, then indexed and merged with the plane at x =
        // width / 2 passed along.
        return geometry.center().rotateX((float) Math.PI).toIndexed().mergeVertices(35, planes);
    }
}
