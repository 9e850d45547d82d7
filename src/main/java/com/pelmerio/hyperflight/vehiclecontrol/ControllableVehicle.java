package com.pelmerio.hyperflight.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.hyperflight.piece.CockpitPiece;
import com.pelmerio.hyperflight.piece.PieceView;

import java.util.ArrayList;

/**
 * A vehicle built from pieces, with a main cockpit.
 */
public class ControllableVehicle {
    public final ArrayList<PieceView> pieces = new ArrayList<>();
    public final Box3 aabb = new Box3();
    protected PieceView cockpitPiece;

    public void addPiece(PieceView pieceView) {
        // Snapshots the collider mesh pose at the moment the piece is added, so this must run
        // before the mesh is moved.
        pieceView.originPosition = pieceView.colliderMesh.position.clone();
        pieceView.originQuaternion = pieceView.colliderMesh.quaternion.clone();
        pieces.add(pieceView);
    }

    public void computeAABB() {
        aabb.makeEmpty();
        // One scratch box is reused for every piece; if no piece is connected, aabb stays empty.
        Box3 box3 = new Box3();
        for (PieceView pieceView : pieces) {
            if (pieceView.connected) {
                aabb.union(pieceView.computeBoundingBox(box3));
            }
        }
    }

    /**
     * It represents the total mass of the vehicle, i.e. the sum of the masses of all the connected parts.
     */
    public int getTotalMass() {
        int mass = 0;
        for (PieceView pieceView : pieces) {
            if (pieceView.connected) {
                // The sum is cast to int after every addition, so fractions are dropped along the
                // way: masses 1.5 and 1.5 give (int)1.5 = 1, then (int)2.5 = 2, not 3.
                mass = (int) (mass + pieceView.colliderShape.mass);
            }
        }
        return mass;
    }

    /**
     * Some vehicles may have more than one cockpit, in this case, one of them must be the main one.
     * The main cockpit is the one at the front part of the vehicle (largest z).
     * <p>Returns the piece that is the main cockpit.</p>
     */
    public PieceView getMainCockpitPiece() {
        // Starting below every finite z lets the first cockpit win; strict > keeps the earlier
        // piece on ties. Returns null when no piece is a CockpitPiece.
        float maxZ = -Float.MAX_VALUE;
        PieceView pieceView = null;
        for (PieceView test : pieces) {
            if (test.piece instanceof CockpitPiece && test.colliderMesh.position.z > maxZ) {
                maxZ = test.colliderMesh.position.z;
                pieceView = test;
            }
        }
        return pieceView;
    }

    /**
     * Check and mark all connected parts.
     */
    private void markConnectedPieces(PieceView current) {
        for (PieceView pieceView : pieces) {
            if (pieceView == current) continue; //If it is the same piece, skip it
            if (pieceView.connected) continue;  //If it is already marked, skip it
            // Follows links from the other piece's list back to current. Recursion depth can reach
            // the number of pieces.
            if (pieceView.connectedPieces.contains(current)) {
                pieceView.connected = true;
                markConnectedPieces(pieceView);
            }
        }
    }

    /**
     * Rebuilds the connections between parts and marks all parts connected to the main cockpit.
     * <p>Returns a list with all disconnected parts, or null if there is no cockpit.</p>
     */
    public ArrayList<PieceView> markConnectedPieces() {
        // Get the main cockpit
        cockpitPiece = getMainCockpitPiece();
        if (cockpitPiece == null) return null;
        ArrayList<PieceView> disconnectedPieces = new ArrayList<>();
        // Check all connected parts
        for (PieceView pieceView : pieces) {
            // Every pair is tested, so this is quadratic in the piece count.
            pieceView.connectedPieces.clear();
            pieceView.connected = false;
            for (PieceView otherPieceView : pieces) {
                if (pieceView != otherPieceView && pieceView.isConnectedWith(otherPieceView)) {
                    pieceView.connectedPieces.add(otherPieceView);
                }
            }
        }
        // The cockpit is marked before recursing so the walk never comes back to it.
        cockpitPiece.connected = true;
        markConnectedPieces(cockpitPiece);
        for (PieceView pieceView : pieces) {
            if (!pieceView.connected) {
                disconnectedPieces.add(pieceView);
            }
        }
        return disconnectedPieces;
    }

    /**
     * Checks if the given part is connected to the main cockpit.
     */
    public boolean isConnectedWithMainCockpitPiece(PieceView current) {
        return isConnectedWithMainCockpitPiece(current, new ArrayIntSet());
    }

    /**
     * Checks if the given part is connected to the main cockpit, checks all connected parts.
     */
    private boolean isConnectedWithMainCockpitPiece(PieceView current, ArrayIntSet visited) {
        // Relies on cockpitPiece and connectedPieces as last set by markConnectedPieces(); before
        // that first call, cockpitPiece is null.
        if (current == cockpitPiece) {
            return true;
        }
        // Pieces are tracked by collider mesh id, so two pieces sharing an id would be treated as
        // one.
        visited.put(current.colliderMesh.id);
        if (current.connectedPieces.isEmpty()) {
            return false;
        }
        for (PieceView pieceView : current.connectedPieces) {
            if (pieceView != current && !visited.contains(pieceView.colliderMesh.id)) {
                if (pieceView == cockpitPiece || isConnectedWithMainCockpitPiece(pieceView, visited)) {
                    return true;
                }
            }
        }
        return false;
    }
}
