/*
 * Gun piece with the missile_launch sound, zero ammunition, at most eight per vehicle and damage
 * 10.
 */
package com.pelmerio.hyperflight.piece;

public class MissilePiece extends GunPiece {

    public MissilePiece(PieceHelper helper) {
        super(helper);
        this.shootSoundId = "missile_launch";
        this.totalAmmo = 0;
        this.maxNumberPerVehicle = 8;
        this.damage = 10;
    }

}
