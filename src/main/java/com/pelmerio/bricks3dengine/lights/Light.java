package com.pelmerio.bricks3dengine.lights;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Base of the lights. A light with a direction shines from its position towards the origin.
 */
public class Light extends Object3D {
    /**
     * 0xRRGGBB, white by default.
     */
    protected int color = 0xffffff;
    protected float intensity = 1f;
    private final Vector3 viewDirection = new Vector3();

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getIntensity() {
        return intensity;
    }

    /**
     * @return The unit vector from the origin towards the light, in world space.
     */
    @Override
    public Vector3 getWorldDirection(Vector3 target) {
        // Refreshes the matrix first so a position set since the last update counts.
        updateMatrix();
        return target.setFromMatrixPosition(matrix).normalize();
    }

    /**
     * @return The unit vector from the origin towards the light, in the view space of the camera
     * (the vector is reused by the next call).
     */
    public Vector3 getWorldDirection(Camera camera) {
        // Uses the matrix as last updated, without refreshing it. camera.inverseMatrix brings the
        // direction into view space.
        return viewDirection.setFromMatrixPosition(matrix).transformDirection(camera.inverseMatrix);
    }
}
