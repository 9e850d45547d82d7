package com.pelmerio.hyperflight.piece;

/**
 * Interface for dynamically changing the collider shape of a piece.
 */
public interface UpdateColliderShapeListener {
    /**
     * @param pieceView A PieceView of a Piece that has a dynamic collider shape.
     * @return True if the collider shape has been changed.
     */
    boolean updateColliderShape(PieceView pieceView);
}
