package com.pelmerio.hyperflight.piece;

/**
 * This class contains all the information about the gun vehicle pieces
 **/
public class GunPiece extends Piece {
    protected String shootSoundId;
    protected int totalAmmo;
    protected byte damage;

    public GunPiece(PieceHelper helper) {
        super(helper);
        // At most four guns per vehicle.
        maxNumberPerVehicle = 4;
    }

    public String getShootSoundId() {
        return shootSoundId;
    }

    public int getTotalAmmo() {
        return totalAmmo;
    }

    public byte getDamage() {
        return damage;
    }
}
