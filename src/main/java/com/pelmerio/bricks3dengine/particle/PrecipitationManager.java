/*
 * Drives one particle emitter that draws falling rain or snow around the viewer. The constructor
 * builds the system and its emitter once, from the chosen type. Each render call advances the
 * particles by the frame delta and eases a horizontal drift, taken from the scene camera's facing,
 * into the system's external forces. It then copies that camera's aspect and rotation into a
 * private camera and queues this object on the renderer, so that run draws the mesh at the end of
 * the frame. run relies on the renderer stored by render, so render must come first.
 */
package com.pelmerio.bricks3dengine.particle;

import android.content.Context;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;

/**
 * Rain and snow.
 */
public class PrecipitationManager implements Runnable {

    /**
     * The type of precipitation.
     */
    public enum Type {
        SNOW, RAIN
    }

    private final Type type;

    private final Vector3 direction = new Vector3();
    /**
     * Private viewing camera whose field of view 45, near 1 and far 1000 stay fixed; only the
     * aspect and rotation are taken from the scene camera.
     */
    private final PerspectiveCamera camera = new PerspectiveCamera(45, 1, 1, 1000);

    private final ParticleSystem particleSystem;
    /**
     * Passed to renderObject in place of the scene being drawn.
     */
    private final Scene emptyScene = new Scene();

    private GLRenderer renderer;

    /**
     * Starts true, so the first render sets the aspect whatever the camera id is; renderCameraId
     * starts at 0.
     */
    private boolean cameraProjectionNeedsUpdate = true;
    private int renderCameraId;

    public PrecipitationManager(Context context, Type type) {
        this.type = type;

        particleSystem = new ParticleSystem(context, type == Type.RAIN);
        particleSystem.addEmitter(createEmitter());
    }

    /**
     * Create the particle emitter.
     * 
     * @return particle emitter.
     */
    private ParticleEmitter createEmitter() {
        ParticleEmitter emitter = new ParticleEmitter();

        if (type == Type.RAIN) {
            emitter.setSprite(ParticleSystem.Sprite.RAINDROP);
            emitter.setPositionDistribution(ParticleEmitter.Distribution.DISC);

            // Rain starts at height 50, spread 250 by 250 on the ground plane, and falls at 100
            // units per second for 1.2 seconds, so a drop travels roughly 120 units before it
            // expires.
            emitter.position.set(0, 50, 0);
            emitter.positionSpread.set(250, 0, 250);
            emitter.velocity.set(0, -100, 0);
            emitter.velocitySpread.set(1, 0, 1);
            emitter.acceleration.set(0, -1, 0);

            emitter.setSize(.35f);
            emitter.setSizeSpread(1);
            emitter.setOpacity(.6f);

            emitter.setParticleCount(1000);
            emitter.setMaxAge(1.2f);
        } else if (type == Type.SNOW) {
            emitter.setSprite(ParticleSystem.Sprite.SNOWFLAKE);
            emitter.setPositionDistribution(ParticleEmitter.Distribution.DISC);

            emitter.position.set(0, 50, 0);
            emitter.positionSpread.set(250, 0, 250);
            // Snow falls at only 5 units per second for 5.5 seconds, about 27.5 units, with a
            // wider sideways velocity spread of 10.
            emitter.velocity.set(0, -5, 0);
            emitter.velocitySpread.set(10, 0, 10);
            emitter.acceleration.set(0, -1, 0);

            emitter.setSize(.5f, 1.0f);
            emitter.setColor(0xCCFFFF);
            emitter.setAngle((float) Math.PI * 0.5f);
            emitter.setAngleSpread((float) Math.PI * 0.5f);
            emitter.setOpacity(0.7f, 0.2f);

            emitter.setParticleCount(1000);
            emitter.setMaxAge(5.5f);
        }

        return emitter;
    }

    /**
     * Updates the internal camera.
     * 
     * @param camera the camera source.
     */
    protected void updateCameraMatrix(Camera camera) {
        // The cast makes a PerspectiveCamera a precondition; any other camera type throws
        // ClassCastException on the first frame and after every camera change.
        if (cameraProjectionNeedsUpdate) {
            // Match the aspect ratio of the source camera.
            this.camera.setAspect(((PerspectiveCamera) camera).getAspect());
            this.camera.updateProjectionMatrix();
            cameraProjectionNeedsUpdate = false;
        }

        // Extracts the rotation from the source camera and apply in
        // our internal camera.
        Matrix4.extractRotation(this.camera.matrix, camera.matrix);
        // Recomputed every frame because the copied rotation changes whenever the scene camera
        // turns.
        Matrix4.inverse(this.camera.inverseMatrix, this.camera.matrix);
    }

    /**
     * Renders the particle system.
     * 
     * @param renderer the renderer that executes the render.
     */
    public void render(GLRenderer renderer) {
        Camera camera = renderer.getCamera();
        // With no camera nothing is updated or queued, so the particles freeze for that frame.
        if (camera == null) {
            return;
        }

        // Checks if the camera has changed.
        if (camera.id != renderCameraId) {
            renderCameraId = camera.id;
            cameraProjectionNeedsUpdate = true; // Projection needs to be updated.
        }

        Object3D particleMesh = particleSystem.getObject();
        particleMesh.setFrustumCulling(Object3D.FrustumCulling.DISABLED);

        camera.getWorldDirection(direction);
        // Dropping y flattens the facing onto the ground plane without renormalising it, so a
        // steep downward look yields a weaker drift. For example a facing of (0.6, -0.8, 0)
        // becomes (3, 0, 0) after the scale by 5.
        direction.y = 0;

        direction.multiply(5);

        float dt = renderer.clock.getDeltaTime();
        // The blend factor is half the frame delta, about 0.008 at 60 frames per second, so the
        // wind turns gradually toward where the camera faces.
        particleSystem.externalForces.lerp(direction, dt * 0.5f);

        particleSystem.update(dt);

        particleMesh.updateMatrix();

        // Runs after the id check above, so a new camera's aspect is applied in this same frame.
        updateCameraMatrix(camera);

        // The mesh is rendered at the end of the frame.
        this.renderer = renderer;
        // The renderer is stored before queueing because run reads this field, not a parameter.
        renderer.runOnEndDrawFrame(this);
    }

    /**
     * Renders the particle mesh.
     */
    @Override
    public void run() {
        Object3D particleMesh = particleSystem.getObject();
        renderer.renderObject(emptyScene, camera, particleMesh, particleMesh.getMaterial());
    }

}
