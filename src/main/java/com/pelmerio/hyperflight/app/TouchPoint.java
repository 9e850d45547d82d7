/*
 * Tracks a touch's offset from where it went down: onActionDown stores the start and zeros x and
 * y, update sets the current offset, and isChanged reports a move beyond 10 pixels.
 */
package com.pelmerio.hyperflight.app;

import android.view.MotionEvent;

public class TouchPoint {
    private float startX;
    private float startY;
    public float x;
    public float y;

    public void onActionDown(MotionEvent event) {
        this.startX = event.getX();
        this.startY = event.getY();
        this.x = 0f;
        this.y = 0f;
    }

    public void update(MotionEvent event) {
        this.x = event.getX() - this.startX;
        this.y = event.getY() - this.startY;
    }

    public boolean isChanged() {
        return Math.sqrt((this.x * this.x) + (this.y * this.y)) > 10;
    }
}
