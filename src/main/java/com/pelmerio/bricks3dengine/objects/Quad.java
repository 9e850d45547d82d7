package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * A 2x2 plane facing the camera, which covers the whole view of an orthographic camera
 * with left -1, right 1, top 1 and bottom -1: the screen quad of backgrounds and post-processing.
 */
public class Quad extends Mesh {

    public Quad() {
        this(null);
    }

    public Quad(Material material) {
        super(new PlaneGeometry(2, 2), material);
        // Culling is disabled so the screen quad is never dropped by a frustum test against its
        // bounds.
        setFrustumCulling(FrustumCulling.DISABLED);
    }
}
