/*
 * A list adapter that shows each Piece as its asset image. It highlights the selected piece by id
 * and, for pieces with a per-vehicle limit, shows the owned count and dims the row when none are
 * owned. Item views are recycled, and a View[] holder is stored in each view's tag.
 */
package com.pelmerio.hyperflight.piece;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.hyperflight.R;

import java.util.ArrayList;

public class PieceAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Piece> data;
    private Piece selectedItem;

    public PieceAdapter(Context context, ArrayList<Piece> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.piece_list_item, viewGroup, false);
            // The holder keeps the image and count views so recycled rows skip findViewById.
            view.setTag(new View[] {
                view.findViewById(R.id.ImageView),
                view.findViewById(R.id.TVPieceCount)
            });
        }
        Piece piece = data.get(position);
        View[] viewHolder = (View[]) view.getTag();
        ImageView imageView = (ImageView) viewHolder[0];
        // Matches by id, so a different Piece object with the same id also shows as selected.
        imageView.setSelected(selectedItem != null && piece.getId() == selectedItem.getId());
        imageView.setImageBitmap(piece.getImage());
        // Alpha and count visibility are reset first because a recycled view may keep them from
        // another piece.
        view.setAlpha(1);
        viewHolder[1].setVisibility(View.GONE);
        // A limit below Short.MAX_VALUE marks a limited piece whose owned count is shown.
        if (piece.maxNumberPerVehicle < Short.MAX_VALUE) {
            if (piece.numberOwned == 0) view.setAlpha(0.6f);
            ((TextView) viewHolder[1]).setText(String.valueOf(piece.numberOwned));
            viewHolder[1].setVisibility(View.VISIBLE);
        }
        return view;
    }

    public Piece getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Piece selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Piece getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position.
        return position;
    }
}
