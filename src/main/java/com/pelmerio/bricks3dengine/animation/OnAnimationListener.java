/*
 * Callback base whose empty defaults let subclasses override only the events they need.
 */
package com.pelmerio.bricks3dengine.animation;

public abstract class OnAnimationListener {

    public void onAnimationStart() {

    }

    public void onAnimationUpdate(float timeStamp) {

    }

    public void onAnimationEnd() {

    }

}
