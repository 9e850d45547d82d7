/*
 * Defines bit-flag debug modes, each a distinct power of two so they can be OR-combined; isEnabled
 * reports false for every mode passed.
 */
package com.pelmerio.hyperflight.app;

public abstract class DebugMode {
    public static final int DISABLED = 0;
    public static final int PIECE_COLLIDER = 1;
    public static final int CHALLENGE = 2;
    public static final int ENEMY_VIEW = 4;
    public static final int VEHICLE_ENGINE = 8;
    public static final int VEHICLE_WHEEL = 16;
    public static final int TOUCH_DISCONNECT_PIECE = 32;

    public static boolean isEnabled(int mode) {
        return false;
    }
}
