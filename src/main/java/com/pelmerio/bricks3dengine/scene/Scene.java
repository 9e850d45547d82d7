/*
 * Root of the object graph that also holds scene-wide settings: background, override material and
 * fog. Setting fog marks the material of every object in the tree for update through
 * forceMaterialsUpdate. The background and override-material setters only store the reference.
 */
package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class Scene extends Object3D {
    private Background background;
    private Material overrideMaterial;
    private Fog fog;

    public String _lightsHash = "";

    public Fog getFog() {
        return fog;
    }

    public void setFog(Fog fog) {
        this.fog = fog;

        forceMaterialsUpdate();
    }

    public void setOverrideMaterial(Material overrideMaterial) {
        this.overrideMaterial = overrideMaterial;
    }

    public Material getOverrideMaterial() {
        return overrideMaterial;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void forceMaterialsUpdate() {
        // Objects with no material are skipped; the callback returns true for every object it
        // visits.
        this.forEach((Object3D c) -> {
            Material material = c.getMaterial();

            if (material != null) {
                material.setNeedsUpdate(true);
            }

            return true;
        });
    }
}
