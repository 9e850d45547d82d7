/*
 * Base scene background that draws nothing. render runs init once, lazily, and subclasses override
 * both methods and call super so the initialized flag gets set. Both methods are synchronized, so
 * subclass setters that clear the flag cannot overlap a frame.
 */
package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class Background implements EventListeners.OnDestroyListener {
    protected boolean initialized = false;

    protected synchronized void init() {
        this.initialized = true;
    }

    public synchronized void render(GLRenderer renderer, Scene scene, Camera camera) {
        if (!this.initialized) {
            init();
        }
    }

    @Override
    public void onDestroy() {
    }
}
