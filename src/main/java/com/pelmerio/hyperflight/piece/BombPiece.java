/*
 * A gun piece set up as a bomb: detach sound, no ammo, eight per vehicle, damage 15.
 */
package com.pelmerio.hyperflight.piece;

/**
 * 炸弹部件
 */
public class BombPiece extends GunPiece {

    public BombPiece(PieceHelper helper) {
        super(helper);
        shootSoundId = "bomb_detach";
        totalAmmo = 0;
        maxNumberPerVehicle = 8;
        damage = 15;
    }
}
