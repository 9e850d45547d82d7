/*
 * Base activity for screens that keep a GL view, renderer, camera and scene in protected fields
 * for subclasses to fill, and that keep the navigation bar hidden. Volume keys are routed to the
 * music stream.
 */
package com.pelmerio.hyperflight;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;

public class BaseActivity extends AppCompatActivity {

    protected GLView glView;

    protected GLRenderer renderer;

    protected Camera camera;

    protected Scene scene;

    public GLRenderer getRenderer() {
        return this.renderer;
    }

    public GLView getGLView() {
        return this.glView;
    }

    public Scene getScene() {
        return this.scene;
    }

    public Camera getActiveCamera() {
        // Prefers the renderer's camera once a renderer is set and falls back to the camera field
        // otherwise.
        return this.renderer != null ? this.renderer.getCamera() : this.camera;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AppUtils.hideNavigationBar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.hideNavigationBar(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bar again whenever the window regains focus, such as after a dialog closes.
        if (hasFocus) {
            AppUtils.hideNavigationBar(this);
        }
    }
}
