/*
 * Builds a straight hollow pipe along the local Y axis with a cylinder collider type, and offers
 * snapping points at its two ends.
 */
package com.pelmerio.hyperflight.piece;

import android.util.Pair;

import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class PipePiece extends ScalablePiece {

    public PipePiece(PieceHelper helper) {
        super(helper);
        this.colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry getGeometry() {
        // Outer radius is half the larger of width and depth. The bore radius starts at 8 and
        // halves until it is below that, so radius 6 gives a bore of 4.
        short diameter = (short) (Math.max(width, depth) / 2);
        Shape cylinderShape = new Shape();
        cylinderShape.ellipse(0, 0, diameter, diameter);

        Path holePath = new Path();
        float radius = 8f;
        while (radius >= diameter) radius *= 0.5f;

        holePath.ellipse(0, 0, radius, radius);
        cylinderShape.addHole(holePath);

        // The ring is extruded by height, rotated a quarter turn about X, and centered.
        Geometry geometry = new ShapeGeometry(cylinderShape, height, helper.curveSegments).rotateX((float) (Math.PI / 2)).center();
        geometry.uvs.clear();
        return geometry.center().toIndexed().mergeVertices(35);
    }

    @Override
    public ArrayList<Pair<Vector3, Vector3>> getSnappingPoints(PieceView pieceView, ArrayList<Class> compatiblePieces) {
        ArrayList<Pair<Vector3, Vector3>> snappingPoints = new ArrayList<>();

        // Ends sit at plus and minus half the height, cut to a whole number, so height 15 gives 7.
        // Each point gets the matching Y direction rotated by the collider quaternion.
        int y = (short) (pieceView.height / 2);
        Vector3 top = new Vector3(0, y, 0).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        Vector3 bottom = new Vector3(0, -y, 0).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);

        snappingPoints.add(new Pair<>(top, new Vector3(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion)));
        snappingPoints.add(new Pair<>(bottom, new Vector3(0, -1, 0).applyQuaternion(pieceView.colliderMesh.quaternion)));

        if (compatiblePieces != null) {
            compatiblePieces.add(PipePiece.class);
            compatiblePieces.add(PipeElbowPiece.class);
            compatiblePieces.add(PipeTeePiece.class);
        }

        return snappingPoints;
    }
}
