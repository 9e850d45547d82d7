/*
 * Tracks one pointer gesture in a single reusable object. Each update turns an Android MotionEvent
 * action into a type and a current position, and returns the same instance. A down action records
 * the start position and start time, which isTap and getTotalTime measure against, so a down must
 * come before the move or up that is compared to it. Other actions leave every field unchanged.
 */
package com.pelmerio.bricks3dengine.widget;

import android.os.SystemClock;
import android.view.MotionEvent;

public class TouchEvent<T> {
    public Type type;
    public float startX;
    public float startY;
    public float x;
    public float y;

    protected T target;
    protected float localX;
    protected float localY;

    private long startTime;

    public TouchEvent<T> update(MotionEvent event) {
        return update(event.getAction(), event.getX(), event.getY());
    }

    public TouchEvent<T> update(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                type = Type.TOUCH_DOWN;
                startX = x;
                startY = y;
                this.x = x;
                this.y = y;
                startTime = SystemClock.elapsedRealtime();
                break;
            }
            case MotionEvent.ACTION_UP: {
                type = Type.TOUCH_UP;
                this.x = x;
                this.y = y;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                type = Type.TOUCH_MOVE;
                this.x = x;
                this.y = y;
                break;
            }
        }
        return this;
    }

    public boolean isTap() {
        // A gesture counts as a tap when it ends within 10 units of its start point, however long
        // it took.
        return Math.hypot(x - startX, y - startY) <= 10;
    }

    public T getTarget() {
        return target;
    }

    public float getLocalX() {
        return localX;
    }

    public float getLocalY() {
        return localY;
    }

    public long getTotalTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public enum Type {
        TOUCH_DOWN, TOUCH_MOVE, TOUCH_UP
    }
}
