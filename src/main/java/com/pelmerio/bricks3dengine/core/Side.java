/*
 * Names the six axis-aligned directions, maps each to the matching Vector3 constant through clone
 * and to a fixed order value, and checks whether a vector nearly equals any of the six.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

public enum Side {
    FORWARD,
    BACK,
    LEFT,
    RIGHT,
    UP,
    DOWN;

    public Vector3 getDirection() {
        switch (this) {
            case FORWARD:
                return Vector3.forward.clone();
            case BACK:
                return Vector3.back.clone();
            case RIGHT:
                return Vector3.right.clone();
            case LEFT:
                return Vector3.left.clone();
            case UP:
                return Vector3.up.clone();
            case DOWN:
                return Vector3.down.clone();
            default:
                return new Vector3();
        }
    }

    /**
     * Order values run from 1 to 6, with DOWN first and UP last; the default branch is never
     * reached by these six constants.
     */
    public byte getOrder() {
        switch (this) {
            case FORWARD:
                return 2;
            case BACK:
                return 3;
            case RIGHT:
                return 4;
            case LEFT:
                return 5;
            case UP:
                return 6;
            case DOWN:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * True when direction nearly equals any one of the six Vector3 constants, as judged by
     * isAlmostEquals.
     */
    public static boolean compare(Vector3 direction) {
        return direction.isAlmostEquals(Vector3.right)
                || direction.isAlmostEquals(Vector3.left)
                || direction.isAlmostEquals(Vector3.up)
                || direction.isAlmostEquals(Vector3.down)
                || direction.isAlmostEquals(Vector3.forward)
                || direction.isAlmostEquals(Vector3.back);
    }
}
