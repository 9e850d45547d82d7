/*
 * A scalable stabilizer whose mesh is borrowed from a temporary WingPiece with the same size and
 * model file. Its allowed sizes depend on a width-to-depth ratio range that the BaseWingPiece
 * setters can change.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * This class contains all the information about the horizontal stabilizer vehicle piece.
 *
 */
public class HorizontalStabilizerPiece extends ScalablePiece implements BaseWingPiece {
    private float minRatio = 1.5f;
    private float maxRatio = 2.4f;

    public HorizontalStabilizerPiece(PieceHelper helper) {
        super(helper);
        maxScale.set(8f);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry getGeometry() {
        WingPiece wingPiece = new WingPiece(helper);
        wingPiece.setDimension(width, height, depth);
        wingPiece.filename = filename;
        return wingPiece.getGeometry();
    }

    @Override
    protected boolean onValidateSize(short width, short height, short depth) {
        // Example: width 144 and depth 64 give 2.25, inside the default range of 1.5 to 2.4. Width
        // must also be at least 96, depth at least 48 and height at most 16.
        float ratio = width / (float) depth;
        return ratio >= minRatio && ratio <= maxRatio && width >= 96 && height <= 16 && depth >= 48;
    }

    @Override
    public void setMinRatio(float minRatio) {
        this.minRatio = minRatio;
    }

    @Override
    public void setMaxRatio(float maxRatio) {
        this.maxRatio = maxRatio;
    }
}
