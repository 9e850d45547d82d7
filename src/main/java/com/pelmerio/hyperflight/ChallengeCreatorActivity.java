package com.pelmerio.hyperflight;

import android.os.Bundle;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.hyperflight.app.SceneUtils;
import com.pelmerio.hyperflight.vehiclecontrol.StageManager;

/**
 * Challenge creator: shows the stage, which StageManager loads apart for it (fog only, ground at
 * water height), lit as the flight lights it, from the start position the way the vehicle starts.
 */
public class ChallengeCreatorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.glView = new GLView(this);
        setContentView(this.glView);
        this.renderer = this.glView.getRenderer();
        this.scene = this.renderer.getScene();

        SceneUtils.setupLights(this.scene);
        StageManager stageManager = new StageManager(this);
        this.scene.addChild(stageManager.load());

        // The camera is made here because it needs the viewport's aspect. Each surface change
        // makes a new one, reset to the start pose.
        this.renderer.setOnSurfaceChangedListener(viewport -> {
            // The far plane is the fog end: past it, fog covers everything.
            this.camera = new PerspectiveCamera(45, viewport.aspect(), 1, StageManager.FOG_END);
            this.camera.position.copy(stageManager.getStartPosition());
            this.camera.quaternion.copy(stageManager.getStartQuaternion());
            // A half turn about Y makes the camera face the way the vehicle starts.
            this.camera.rotateY(Mathf.PI);
            this.renderer.setCamera(this.camera);
        });
        // Called after the listener is set, so the first surface change finds it.
        this.glView.init();
    }
}
