/*
 * A configurable camera piece that opts into piece settings and declares byte codes for its view
 * filters: none, night vision and telescopic sight.
 */
package com.pelmerio.hyperflight.piece;

/**
 * 摄像头部件
 */
public class CameraPiece extends ConfigurablePiece {
    public static final byte FILTER_NONE = 0; // 无滤镜
    public static final byte FILTER_NIGHT_VISION = 1; // 夜视仪滤镜
    public static final byte FILTER_TELESCOPIC_SIGHT = 2; // 远镜滤镜

    public CameraPiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean isUsePieceSettings() {
        return true;
    }
}
