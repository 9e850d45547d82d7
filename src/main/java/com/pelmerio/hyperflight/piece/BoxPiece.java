/*
 * A box-shaped piece, scalable up to 16, whose geometry depends on the "corner" setting. Index 0,
 * the reset value, gives a plain box; any higher index gives a rounded-rectangle outline extruded
 * through the depth.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;

/**
 * 方块图形部件
 */
public class BoxPiece extends ScalablePiece {

    public BoxPiece(PieceHelper helper) {
        super(helper);
        maxScale.set(16);
    }

    @Override public Geometry getGeometry() {
        int cornerStyleIndex = values.getInt("corner");
        // Index 0 is NORMAL, so NORMAL takes the plain-box path and never reaches
        // parseCornerRadius. The rounded shape is centred, indexed and has its vertices merged
        // with threshold 35.
        if (cornerStyleIndex > 0) {
            Shape shape = new Shape();
            shape.roundRect(0, 0, width, height, parseCornerRadius(cornerStyleIndex));
            return new ShapeGeometry(shape, depth, helper.curveSegments / 2).center().toIndexed()
                    .mergeVertices(35);
        } else {
            return new BoxGeometry(width, height, depth);
        }
    }

    private float[] parseCornerRadius(int cornerStyleIndex) {
        CornerStyle cornerStyle = CornerStyle.values()[cornerStyleIndex];
        // The radius is a quarter of the shorter side, so width 8 and height 4 give 1. CIRCULAR
        // uses half instead, here 2, which turns the short ends into full semicircles.
        float radius = Math.min(width, height) * 0.25f;
        switch (cornerStyle) {
            case NORMAL: return new float[] { 0, 0, 0, 0 };
            case CURVED: return new float[] { radius, radius, radius, radius };
            // CURVED_TOP gives the radius only to the last two entries, and CURVED_BOTTOM only to
            // the first two.
            case CURVED_TOP: return new float[] { 0, 0, radius, radius };
            case CURVED_BOTTOM: return new float[] { radius, radius, 0, 0 };
            case CIRCULAR:
                radius = Math.min(width, height) * 0.5f;
                return new float[] { radius, radius, radius, radius };
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void reset() {
        super.reset();
        values.put("corner", 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean isUsePieceSettings() {
        return true;
    }

    public enum CornerStyle {
        NORMAL,  // 无圆角
        CURVED,  // 普通
        CURVED_TOP, // 顶部
        CURVED_BOTTOM, // 底部
        CIRCULAR // 圆柱
    }
}
