/*
 * Box with recessed stripes on both sides: a profile in the X-Y plane climbs the left edge band by
 * band, comes back down the right edge in reverse order, then is extruded over the depth and
 * centered. "stripes" sets the number of bands.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;

public class StripedBoxPiece extends ScalablePiece {
    public StripedBoxPiece(PieceHelper pieceHelper) {
        super(pieceHelper);

        // Scales in whole steps instead of the default 0.5.
        step = 1.0f;

        minScale.set(1, 0.5f, 1);
    }

    @Override
    public Geometry getGeometry() {
        // Band height is the piece height divided by the stripe count, with 4 as the fallback
        // argument, e.g. height 64 and 4 stripes give 16.
        float piecesHeight = (float) height / values.getInt("stripes", 4);
        // Number of bands drawn, found again from the band height.
        int pieces = Mathf.floor((float) height / piecesHeight);

        Shape shape = new Shape();

        for (int i = 0; i < pieces; i++) {
            float y = i * piecesHeight;

            // Each band starts where the previous one ended at (0, y), so the left edge stays one
            // continuous outline.
            shape.moveTo(0, y);
            // Notch 4 units deep in the middle half of each band, e.g. for band height 16 it runs
            // from y+4 to y+12.
            shape.lineTo(0, (piecesHeight / 4) + y);
            shape.lineTo(4, (piecesHeight / 4) + y);
            shape.lineTo(4, ((piecesHeight / 4) * 3) + y);
            shape.lineTo(0, ((piecesHeight / 4) * 3) + y);
            shape.lineTo(0, piecesHeight + y);
        }

        // Walks back down the right edge top to bottom so the outline closes without crossing
        // itself.
        for (int i = pieces - 1; i >= 0; i--) {
            float y = i * piecesHeight;

            shape.lineTo(width, piecesHeight + y);
            shape.lineTo(width, ((piecesHeight / 4) * 3) + y);
            shape.lineTo(width - 4, ((piecesHeight / 4) * 3) + y);
            shape.lineTo(width - 4, (piecesHeight / 4) + y);
            shape.lineTo(width, (piecesHeight / 4) + y);
            shape.lineTo(width, y);
        }

        shape.lineTo(0, 0);

        return new ShapeGeometry(shape, depth, helper.curveSegments).center();
    }

    @Override
    public void reset() {
        super.reset();

        values.put("stripes", 4);
    }

    @Override
    public boolean isUsePieceSettings() {
        return true;
    }
}
