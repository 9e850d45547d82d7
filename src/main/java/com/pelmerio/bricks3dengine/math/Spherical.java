/*
 * Spherical coordinates: phi is the polar angle from the +y axis and theta the azimuth, from
 * atan2(x, z). setFromVector3 converts a Cartesian vector, and makeSafe keeps phi strictly inside
 * (0, pi).
 */
package com.pelmerio.bricks3dengine.math;

public class Spherical {
    public float radius = 1;
    public float phi = 0;
    public float theta = 0;

    public Spherical set(float radius, float phi, float theta) {
        this.radius = radius;
        this.phi = phi;
        this.theta = theta;
        return this;
    }

    public Spherical makeSafe() {
        phi = Math.max(0.00001f, Math.min(3.1415827f, phi));
        return this;
    }

    public Spherical setFromVector3(Vector3 v) {
        radius = v.length();
        if (radius == 0) {
            theta = 0;
            phi = 0;
        } else {
            theta = (float) Math.atan2(v.x, v.z);
            // The clamp keeps acos defined when rounding pushes y / radius just past ±1.
            phi = (float) Math.acos(Mathf.clamp(v.y / radius, -1, 1));
        }
        return this;
    }
}
