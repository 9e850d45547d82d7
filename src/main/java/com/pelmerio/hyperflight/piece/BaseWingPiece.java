package com.pelmerio.hyperflight.piece;

/**
 * 基础机翼部件
 */
public interface BaseWingPiece {

    /**
     * 设置最大比例
     */
    void setMaxRatio(float val);

    /**
     * 设置最小比例
     */
    void setMinRatio(float val);
}
