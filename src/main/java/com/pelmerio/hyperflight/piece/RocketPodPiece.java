/*
 * Configures a gun piece as a rocket pod with its own launch sound, 7 rounds, palette texturing
 * and 5 damage.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

public class RocketPodPiece extends GunPiece {

    public RocketPodPiece(PieceHelper helper) {
        super(helper);
        this.shootSoundId = "missile_launch";
        this.totalAmmo = 7;
        this.usePaletteTexture = true;
        this.damage = 5;
    }

    @Override
    public Geometry getGeometry() {
        // Callers receive a copy of the gun geometry.
        return super.getGeometry().clone();
    }
}
