package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.scene.Scene;

/**
 * A step of the post-processing chain of a {@link PostProcessManager}.
 */
public abstract class Pass implements EventListeners.OnDestroyListener {
    /**
     * The manager the pass was added to.
     */
    protected PostProcessManager manager;

    /**
     * True when the pass is the last one enabled, which renders to the screen.
     */
    protected boolean renderToScreen = false;

    /**
     * Passes start enabled.
     */
    protected boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Renders the pass, reading the manager's read buffer.
     */
    public abstract void render(Scene scene, Camera camera);

    /**
     * Does nothing unless a subclass overrides it.
     */
    @Override
    public void onDestroy() {
    }
}
