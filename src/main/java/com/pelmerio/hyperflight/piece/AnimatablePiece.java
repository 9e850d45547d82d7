package com.pelmerio.hyperflight.piece;

import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

/**
 * 可动画效果的部件类
 */
public interface AnimatablePiece {

    /**
     * 创建动画效果时调用
     * @param vehicleControl 载具控制器对象
     * @param view 部件视图（添加动画到该对象）
     * @return 是否创建了动画效果
     */
    default boolean onCreateAnimation(VehicleControl vehicleControl, PieceView view) {
        // Returning false means no animation was created; pieces with animation state override
        // this and return true, as BeaconLightPiece does.
        return false;
    }

    /**
     * 播放动画效果时调用
     * @param delta 每帧间隔秒数
     * @param vehicleControl 载具控制器对象
     * @param view 部件视图
     */
    void animate(float delta, VehicleControl vehicleControl, PieceView view);

    /**
     * 销毁动画效果时调用
     * @param vehicleControl 载具控制器对象
     * @param view 部件视图
     */
    default void onDestroyAnimation(VehicleControl vehicleControl, PieceView view) { }
}
