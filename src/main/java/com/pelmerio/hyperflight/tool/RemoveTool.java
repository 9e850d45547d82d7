/*
 * Removes a tapped piece from the scene, then saves history and refreshes the piece inventory.
 */
package com.pelmerio.hyperflight.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

public class RemoveTool extends Tool {

    public RemoveTool(VehicleCreatorActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) {
            return;
        }

        PieceView pieceView = (PieceView) hit.object.getTag();
        remove(pieceView);
        activity.historyManager.save();
        activity.updatePieceInventory();
    }

    /**
     * Detaches the collider from the scene list and from its parent, removes the view mesh, clears
     * the collider tag, lets the piece clean up and re-renders. It saves no history, so a caller
     * that needs undo must save it.
     */
    public void remove(PieceView pieceView) {
        activity.objects.remove(pieceView.colliderMesh);
        pieceView.viewMesh.remove();
        pieceView.colliderMesh.setParent(null);
        pieceView.colliderMesh.setTag(null);
        pieceView.piece.onDestroy(pieceView);
        activity.render();
    }

}
