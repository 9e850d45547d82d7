/*
 * Gun piece with the gun_shoot_1 sound, 200 ammunition and damage 1.
 */
package com.pelmerio.hyperflight.piece;

public class MachineGunPiece extends GunPiece {

    public MachineGunPiece(PieceHelper helper) {
        super(helper);
        this.shootSoundId = "gun_shoot_1";
        totalAmmo = 200;
        damage = 1;
    }

}
