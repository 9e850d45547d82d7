/*
 * Builds a rounded cone-like piece from four mirrored quarters of a curved corner, then wraps all
 * their points in one convex hull.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CurvedConePiece extends ScalablePiece {
    public CurvedConePiece(PieceHelper helper) {
        super(helper);
        minScale.set(2);
    }

    @Override
    public Geometry getGeometry() {
        // The quarter is a raw point cloud at half width and half height with full depth, using
        // this piece's corner radius.
        CurvedCornerPiece curvedCornerPiece = new CurvedCornerPiece(helper);
        curvedCornerPiece.useQuickHull = false;
        curvedCornerPiece.setDimension((short) (width / 2), (short) (height / 2), depth);
        curvedCornerPiece.values.put("corner_radius", values.getFloat("corner_radius"));

        Geometry quarterGeometry = curvedCornerPiece.getGeometry();
        Geometry geometry = new Geometry();
        geometry.merge(quarterGeometry);
        // Each mirrored copy is aligned against the quarter on the NEGATIVE side of the mirrored
        // axes, so the four copies fill the four quadrants.
        geometry.merge(quarterGeometry.clone().mirrorX().alignTo(quarterGeometry, Geometry.AlignMode.NEGATIVE, null, null));
        geometry.merge(quarterGeometry.clone().mirrorY().alignTo(quarterGeometry, null, Geometry.AlignMode.NEGATIVE, null));
        geometry.merge(quarterGeometry.clone().mirrorX().mirrorY().alignTo(quarterGeometry, Geometry.AlignMode.NEGATIVE, Geometry.AlignMode.NEGATIVE, null));

        QuickHull quickHull = new QuickHull();
        quickHull.compute(geometry.vertices.array());
        // The hull supplies the faces; it is centered so the back plane at z = depth / 2 lies on
        // the piece's back face.
        Geometry colliderGeometry = quickHull.getGeometry(false).center();

        Plane[] planes = new Plane[]{
                new Plane(Vector3.back, new Vector3(0, 0, depth / 2))
        };

        return colliderGeometry.toIndexed().mergeVertices(35, planes);
    }

    @Override
    public void reset() {
        super.reset();
        // Default corner radius is 0.5 here, while CurvedCornerPiece defaults to 1.
        values.put("corner_radius", 0.5f);
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}
