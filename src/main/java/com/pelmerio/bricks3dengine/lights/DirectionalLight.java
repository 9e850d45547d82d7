/*
 * Directional light whose color-taking constructors also place the inherited position at (0, 1,
 * 0); the no-argument constructor leaves position as Light sets it.
 */
package com.pelmerio.bricks3dengine.lights;

public class DirectionalLight extends Light {
    public DirectionalLight() {
        super();
    }

    public DirectionalLight(int color) {
        super();
        this.color = color;
        position.set(0, 1, 0);
    }

    public DirectionalLight(int color, float intensity) {
        super();
        this.color = color;
        this.intensity = intensity;
        position.set(0, 1, 0);
    }
}
