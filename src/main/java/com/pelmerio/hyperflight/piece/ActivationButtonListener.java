package com.pelmerio.hyperflight.piece;

import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

/**
 * 激活按钮事件监听器
 */
public interface ActivationButtonListener {

    /**
     * 返回是否启用激活按钮
     * @return 是否启用激活按钮
     */
    boolean isUseActivationButton();

    /**
     * 在真正使用带激活按钮的部件类时，调用激活按钮的事件处理方法
     */
    void onButtonPress(VehicleControl vehicleControl, PieceView view, boolean outside, boolean pressed);
}
