/*
 * Builds a corner piece whose diagonal face is a grid of quadratic Bezier curves: two edge curves
 * run from the top and from the side toward the far depth, and cross curves span between them,
 * using fewer segments toward the far end. With useQuickHull the points are wrapped in a convex
 * hull, centered and merged; without it the raw point cloud is returned for a caller to hull, as
 * CurvedConePiece does. The corner radius value and the helper's curve segment count set the
 * shape.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A curved corner Piece is similar to a common corner Piece but with a faceted, rounded diagonal.
 */
public class CurvedCornerPiece extends ScalablePiece {
    /**
     * When false, getGeometry returns only vertices, skips the width/depth swap and uses a bevel
     * of one eighth of the smaller of width and height.
     */
    protected boolean useQuickHull = true;

    public CurvedCornerPiece(PieceHelper helper) {
        super(helper);
        minScale.set(1);
    }

    @Override
    public Geometry getGeometry() {
        boolean rotated = false;

        if (useQuickHull) {
            // The curves are built with width no larger than depth; the fields are swapped here
            // and swapped back after the hull, where a mirror and a quarter turn rotate the result
            // to the original orientation.
            if (width > depth) {
                rotated = true;
                short cacheWidth = this.width;
                this.width = depth;
                depth = cacheWidth;
            }
        }

        // The stored value is inverted: the default 1 gives 0, so the cross curves start at x = y
        // = 0, while 0.5 with width 64 starts them at x = 32.
        float cornerRadius = 1 - values.getFloat("corner_radius");
        float x = width * cornerRadius;
        float y = height * cornerRadius;

        float steppedBevelSize = 0;
        if (useQuickHull) {
            // Bevel only when depth exceeds height; otherwise both edge curves end on the depth
            // axis.
            if (depth > height) steppedBevelSize = helper.getBevelSize(depth, height);
        } else {
            steppedBevelSize = Math.min(width, height) * .125f;
        }

        Vector3 mid = QuadraticBezierCurve3.getSmoothControlPoint(
                0, height, 0,
                0, steppedBevelSize, depth,
                Vector3.right
        );
        QuadraticBezierCurve3 side1Curve = new QuadraticBezierCurve3(
                new Vector3(0, height, 0),
                mid,
                new Vector3(0, steppedBevelSize, depth)
        );
        // The loop below reads index curveSegments from this list, so it relies on getPoints(n)
        // returning n + 1 points.
        ArrayList<Vector3> side1CurvePoints = side1Curve.getPoints(helper.curveSegments);

        mid = QuadraticBezierCurve3.getSmoothControlPoint(
                width, 0, 0,
                steppedBevelSize, 0, depth,
                Vector3.down
        );
        QuadraticBezierCurve3 side2Curve = new QuadraticBezierCurve3(
                new Vector3(width, 0, 0),
                mid,
                new Vector3(steppedBevelSize, 0, depth)
        );
        ArrayList<Vector3> side2CurvePoints = side2Curve.getPoints(helper.curveSegments);

        ArrayList<Vector3> colliderShapePoints = new ArrayList<>();
        // The cloud holds the origin, the far bottom corner and both edge curves.
        ArrayUtils.addAll(colliderShapePoints, new Vector3(), new Vector3(0, 0, depth), side1CurvePoints, side2CurvePoints);

        for (int i = 0; i <= helper.curveSegments; i++) {
            float t = (float) i / helper.curveSegments;
            Vector3 side1Point = side1CurvePoints.get(i);
            Vector3 side2Point = side2CurvePoints.get(i);
            // Cross curve i starts at the inverted corner radius when t = 0 and slides to 0 when t
            // = 1.
            float midX = Mathf.lerp(x, 0, t);
            float midY = Mathf.lerp(y, 0, t);
            mid = QuadraticBezierCurve3.getSmoothControlPoint(
                    midX, side1Point.y, side1Point.z,
                    side2Point.x, midY, side2Point.z,
                    Vector3.back
            );
            side2Curve = new QuadraticBezierCurve3(
                    new Vector3(midX, side1Point.y, side1Point.z),
                    mid,
                    new Vector3(side2Point.x, midY, side2Point.z)
            );
            // Segment count drops from curveSegments to 4 along the depth, truncated, e.g. with 8
            // segments: 8 at t = 0, 6 at t = 0.5, 4 at t = 1.
            colliderShapePoints.addAll(side2Curve.getPoints((int) Mathf.lerp(helper.curveSegments, 4, t)));
        }

        Geometry geometry;

        if (useQuickHull) {
            QuickHull quickHull = new QuickHull();
            quickHull.compute(colliderShapePoints);
            geometry = quickHull.getGeometry(false);
            if (mirrorX) geometry.mirrorX();
            if (rotated) {
                short cacheWidth = this.width;
                this.width = depth;
                depth = cacheWidth;
                geometry.mirrorX().rotateY(Mathf.HALF_PI);
            }
            Plane[] planes = new Plane[]{
                    new Plane(Vector3.right, new Vector3(width / 2, 0, 0)),
                    new Plane(Vector3.forward, new Vector3(0, 0, depth / 2))
            };
            // The planes at x = width / 2 and z = depth / 2 use the restored dimensions and are
            // applied after centering.
            geometry = geometry.center().toIndexed().mergeVertices(35, planes);
        } else {
            geometry = new Geometry();
            // Vertices only, with no faces.
            geometry.vertices.fromList(colliderShapePoints);
            if (mirrorX) geometry.mirrorX();
            geometry = geometry.center();
        }

        return geometry;
    }

    @Override
    public void reset() {
        super.reset();
        values.put("corner_radius", 1f);
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}
