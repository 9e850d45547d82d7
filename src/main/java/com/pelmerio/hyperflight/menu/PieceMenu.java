/*
 * A grid dialog for choosing the piece to place. create, run lazily by the first show, binds the
 * helper's adapter. Tapping an item selects the default tool, makes that piece current and closes
 * the dialog, while a long press shows the piece's class name in a toast. Each show marks the
 * activity's current piece as the selected item.
 */
package com.pelmerio.hyperflight.menu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceAdapter;

public class PieceMenu extends ContentDialog implements AdapterView.OnItemLongClickListener {
    private final VehicleCreatorActivity activity;

    private PieceAdapter pieceAdapter;

    public PieceMenu(VehicleCreatorActivity activity) {
        super(activity, R.layout.piece_menu);

        this.activity = activity;
    }

    @Override
    public void create() {
        // The adapter comes from the piece helper, so the grid lists whatever pieces that adapter
        // holds.
        this.pieceAdapter = activity.getPieceHelper().getAdapter();

        GridView gridView = findViewById(R.id.GVPieces);
        gridView.setAdapter(this.pieceAdapter);
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            Piece piece = this.pieceAdapter.getItem(position);

            activity.setDefaultToolSelected();
            activity.setCurrentPiece(piece);
            activity.updateCurrentPiece();
            dismiss();

            this.pieceAdapter.notifyDataSetChanged();
        });
        gridView.setOnItemLongClickListener(this);

        this.created = true;
    }

    /**
     * The constructor does not call create, so this guard is what sets pieceAdapter before it is
     * used below.
     */
    @Override
    public void show() {
        if (!this.created) this.create();
        Piece piece = activity.getCurrentPiece();
        this.pieceAdapter.setSelectedItem(piece);
        this.pieceAdapter.notifyDataSetChanged();
        super.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Piece piece = (Piece) parent.getItemAtPosition(position);
        if (piece != null) {
            AppUtils.showToast(activity, piece.getClass().getSimpleName());
        }
        // Returning true consumes the long press, so the item click listener does not also fire.
        return true;
    }
}
