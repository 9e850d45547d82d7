/*
 * Builds a curved pipe piece whose centerline is the quadratic curve from createElbowPath. That
 * one path drives the hollow view geometry, the tube collider shape and the two snapping points at
 * the path ends. Width and height set the curve's reach, depth sets the tube radius, and scale is
 * kept between (1, 1, 0.5) and (8, 8, 2).
 */
package com.pelmerio.hyperflight.piece;

import android.util.Pair;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TubeShape;

import java.util.ArrayList;

public class PipeElbowPiece extends ScalablePiece implements UpdateColliderShapeListener {

    public PipeElbowPiece(PieceHelper helper) {
        super(helper);
        this.minScale.set(1, 1, 0.5f);
        this.maxScale.set(8, 8, 2);
    }

    /**
     * Builds the path for the given size in local space. With width 20, height 20 and depth 8,
     * diameter is 4 and the curve runs from (0, 4) to (16, 20) around a smooth control point. It
     * is then mirrored through the origin to (0, -4) and (-16, -20), and finally aligned against
     * the point (10, 6).
     */
    private static Path createElbowPath(short width, short height, short depth) {
        short diameter = (short) (depth / 2);

        Path path = new Path();
        path.moveTo(0, diameter);
        float x = width - diameter;
        float y = height;
        Vector2 controlPoint = QuadraticBezierCurve.getSmoothControlPoint(0, diameter, x, y);
        path.quadraticCurveTo(controlPoint.x, controlPoint.y, x, y);
        path.scale(-1, -1);
        path.alignTo(new Vector2(width / 2, height / 2 - diameter),
                Geometry.AlignMode.NEGATIVE, Geometry.AlignMode.NEGATIVE);

        return path;
    }

    @Override
    public Geometry getGeometry() {
        // depth / 2 is passed as the tube radius. The curve gets half the curve segments and the
        // ring gets all of them.
        short diameter = (short) (depth / 2);
        int segments = helper.curveSegments / 2;

        Path path = createElbowPath(width, height, depth);

        Geometry geometry = new TubeGeometry(path, diameter, segments, helper.curveSegments, 0, (float) (Math.PI * 2), false);
        geometry.uvs.clear();

        // At six curve segments or fewer, the solid tube is returned without a bore.
        if (helper.curveSegments <= 6) {
            return geometry;
        }

        // Bore radius starts at 8 and halves until it is below the tube radius. For example,
        // radius 4 gives 8, 4, then 2, while radius 10 keeps 8.
        float innerRadius = 8f;
        while (innerRadius >= diameter) innerRadius *= 0.5f;

        ArrayList<Vector2> innerPoints = path.getPoints(segments);
        ArrayList<Vector3[]> frames = path.computeFrenetFrames(segments);

        // Extends both ends of the inner path so the subtraction cuts through the tube ends.
        Vector3 startNormal = frames.get(0)[0].clone().negate();
        // The start point moves by twice the negated first vector of the first frame, and the end
        // point by twice that vector of the last frame. Frames are indexed 0 to segments.
        innerPoints.get(0).multiplyAdd(2, new Vector2(startNormal.x, startNormal.y));
        Vector3 endNormal = frames.get(segments)[0];
        innerPoints.get(innerPoints.size() - 1).multiplyAdd(2, new Vector2(endNormal.x, endNormal.y));

        Path innerPath = new Path();
        innerPath.setPoints(innerPoints);

        Geometry innerGeometry = new TubeGeometry(innerPath, innerRadius, segments, helper.curveSegments, 0, (float) (Math.PI * 2), false);
        innerGeometry.uvs.clear();

        // Subtracting the bore tube leaves a hollow elbow. Both tubes use the same segment counts.
        CSG csg1 = new CSG(geometry);
        CSG csg2 = new CSG(innerGeometry);
        return csg1.subtract(csg2).toGeometry();
    }

    @Override
    public boolean updateColliderShape(PieceView pieceView) {
        short diameter = (short) (pieceView.depth / 2);

        Path path = createElbowPath(pieceView.width, pieceView.height, pieceView.depth);

        // The collider uses a TubeShape on the same path and radius, with fixed counts of 4 and 3
        // instead of the view's curve segments.
        Shape pipeShape = new TubeShape(path, diameter, 4, 3);

        // The one shape supplies both the collider geometry and the shape list.
        pieceView.colliderShape.setGeometry(pipeShape.toGeometry());
        pieceView.colliderShape.setShapes(new Shape[]{pipeShape});

        return true;
    }

    @Override
    public ArrayList<Pair<Vector3, Vector3>> getSnappingPoints(PieceView pieceView, ArrayList<Class> compatiblePieces) {
        ArrayList<Pair<Vector3, Vector3>> snappingPoints = new ArrayList<>();

        int segments = helper.curveSegments / 2;
        Path path = createElbowPath(pieceView.width, pieceView.height, pieceView.depth);
        ArrayList<Vector2> points = path.getPoints(segments);
        ArrayList<Vector3[]> frames = path.computeFrenetFrames(segments);

        // Path ends are taken in local space and moved to world space by the collider mesh pose.
        // Their directions use the end frames, with the start one negated, matching how
        // getGeometry extends the bore.
        Vector3 start = points.get(0).asVector3().transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        Vector3 startNormal = frames.get(0)[0].clone().negate();
        Vector3 end = points.get(points.size() - 1).asVector3().transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        Vector3 endNormal = frames.get(segments)[0].clone();

        snappingPoints.add(new Pair<>(start, startNormal.applyQuaternion(pieceView.colliderMesh.quaternion)));
        snappingPoints.add(new Pair<>(end, endNormal.applyQuaternion(pieceView.colliderMesh.quaternion)));

        // A null list skips reporting which piece classes may snap here. Classes are appended
        // without deduplication.
        if (compatiblePieces != null) {
            compatiblePieces.add(PipePiece.class);
            compatiblePieces.add(PipeElbowPiece.class);
            compatiblePieces.add(PipeTeePiece.class);
        }

        return snappingPoints;
    }
}
