/*
 * Paints pieces with the colours currently chosen in the activity. It paints either the tapped
 * piece alone or, when the replace option is checked, every piece whose first colour nearly
 * matches the tapped one. Painting rebuilds the view mesh material from the new colours.
 */
package com.pelmerio.hyperflight.tool;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.ConfigurablePiece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

public class PaintBucketTool extends Tool {

    public PaintBucketTool(VehicleCreatorActivity activity) {
        super(activity);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Activation unchecks the replace option; leaving the tool resets the colour picker.
        if (newTool == this) {
            CheckBox cbReplaceColor = toolOptionsView.findViewById(R.id.CBReplaceColor);
            cbReplaceColor.setChecked(false);
        } else if (oldTool == this) {
            activity.getColorPicker().reset();
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) {
            return;
        }

        PieceView pieceView = (PieceView) hit.object.getTag();

        CheckBox cbReplaceColor = toolOptionsView.findViewById(R.id.CBReplaceColor);

        if (cbReplaceColor.isChecked()) {
            // The tapped piece's first colour is the match key. It is read before any painting, so
            // the tapped piece itself matches and is repainted too.
            int color = pieceView.colors[0];

            for (Object3D object : activity.objects) {
                // Scans every scene object whose tag is a PieceView.
                if (!(object.getTag() instanceof PieceView)) {
                    continue;
                }

                PieceView otherPieceView = (PieceView) object.getTag();
                if (ColorUtils.isAlmostEquals(otherPieceView.colors[0], color)) {
                    paint(otherPieceView);
                }
            }
        } else {
            paint(pieceView);
        }
    }

    private void paint(PieceView pieceView) {
        // The view's colours are replaced with the activity's current colours before the material
        // is built from them.
        pieceView.colors = activity.getColors();

        if (pieceView.piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceView.piece;
            // The piece's state is saved, this view's config is loaded so the material reflects
            // it, and the saved state is restored afterwards, leaving the piece as it was.
            configurablePiece.saveState().load(pieceView.config);
            Material viewMeshMaterial = pieceView.piece.createMaterial(pieceView.colors);
            pieceView.viewMesh.setMaterial(viewMeshMaterial);
            configurablePiece.restoreState();
        } else {
            Material viewMeshMaterial = pieceView.piece.createMaterial(pieceView.colors);
            pieceView.viewMesh.setMaterial(viewMeshMaterial);
        }
    }
}
