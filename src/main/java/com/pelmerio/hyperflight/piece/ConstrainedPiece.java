/*
 * Callbacks through which a piece creates and destroys a constraint for one of its views on a
 * vehicle.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public interface ConstrainedPiece {
    void onCreateConstraint(VehicleControl vehicle, PieceView pieceView);
    void onDestroyConstraint(VehicleControl vehicle, PieceView pieceView);
}
