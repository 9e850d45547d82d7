/*
 * Builds a wedge with a curved diagonal from two thin curved slabs, one along the back edge and
 * one along the left edge, each cut by a 45 degree plane through the back-left corner. The convex
 * hull of both slabs is then split at a low height, merged back, and its vertices merged against
 * three planes.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A curved wedge Piece is similar to a Wedge Piece, but with a faceted, rounded diagonal.
 */
public class CurvedWedgePiece extends ScalablePiece {
    public CurvedWedgePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        CurvedPiece curvedPiece = new CurvedPiece(helper);

        short halfWidth = (short) (width / 2);
        short halfDepth = (short) (depth / 2);
        short halfHeight = (short) (height / 2);
        // Slab thickness is the helper's bevel size for width and depth, or 4 when the height is
        // 16 or less.
        short steppedBevelSize = helper.getBevelSize(width, depth);
        if (this.height <= 16) steppedBevelSize = 4;

        // Plane through the back-left corner (-halfWidth, 0, -halfDepth), turned 45 degrees, used
        // to cut where the two slabs meet.
        Plane plane = new Plane(Vector3.up, Mathf.toRadians(-45), new Vector3(-halfWidth, 0, -halfDepth));

        curvedPiece.setDimension(width, height, steppedBevelSize);
        // Slab along the back edge: full width and steppedBevelSize thick, moved so its back face
        // lies at z = -halfDepth.
        Geometry side1Geometry = curvedPiece.getGeometry().translateZ(-halfDepth + steppedBevelSize / 2);

        curvedPiece.setDimension(depth, height, steppedBevelSize);
        // The second slab takes depth as its length and is turned a quarter turn so it runs along
        // the left edge, with its outer face at x = -halfWidth.
        Geometry side2Geometry = curvedPiece.getGeometry()
                .rotateY(-Mathf.HALF_PI).translateX(steppedBevelSize / 2 + -halfWidth);

        side1Geometry = GeometrySlicer.slice(side1Geometry, plane.flip());
        side2Geometry = GeometrySlicer.slice(side2Geometry, plane.flip());

        float[] vertices = ArrayUtils.addAll(side1Geometry.vertices.array(), side2Geometry.vertices.array());
        QuickHull quickHull = new QuickHull();
        quickHull.compute(vertices);
        Geometry colliderGeometry = quickHull.getGeometry(false);

        // Split height above the bottom: 8 for heights of 32 or more, otherwise 4.
        int level = this.height >= 32 ? 8 : 4;
        Plane[] planes = new Plane[]{
                new Plane(Vector3.up, -Mathf.HALF_PI, new Vector3(-halfWidth + steppedBevelSize, 0, 0)),
                new Plane(Vector3.up, new Vector3(0, -halfHeight + level, 0)),
                new Plane(Vector3.forward, new Vector3(0, 0, -halfDepth + steppedBevelSize))
        };

        plane.setFromNormalAndCoplanarPoint(Vector3.up, new Vector3(0, -halfHeight + level, 0));
        Geometry sliceGeometry1 = GeometrySlicer.slice(colliderGeometry, plane);
        Geometry sliceGeometry2 = GeometrySlicer.slice(colliderGeometry, plane.flip());
        // Both results of the split are merged back into one geometry.
        colliderGeometry = sliceGeometry1.merge(sliceGeometry2);

        return colliderGeometry.toIndexed().mergeVertices(35, planes);
    }
}
