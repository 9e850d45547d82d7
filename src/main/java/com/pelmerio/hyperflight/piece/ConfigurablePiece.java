/*
 * Gives a piece a set of named values that drive its geometry: they are loaded from a view's
 * config, saved and restored around temporary loads, and cleared by reset, which subclasses
 * override to put their defaults back.
 */
package com.pelmerio.hyperflight.piece;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.StringUtils;

public class ConfigurablePiece extends Piece {
    protected View pieceSettingsView;
    protected final ContentValues values = new ContentValues();

    public ConfigurablePiece(PieceHelper helper) {
        super(helper);
        reset();
    }

    public void onSelect(PieceView pieceView) {
        reset();
        // Starts from the defaults of reset, then the view's config overrides them.
        values.putAll(pieceView.config);
    }

    public void load(ContentValues values) {
        if (values == null) return;
        reset();
        this.values.putAll(values);
    }

    private ContentValues savedValues;

    /**
     * Pair each call with restoreState; a second save before a restore overwrites the first
     * snapshot.
     */
    public ConfigurablePiece saveState() {
        savedValues = values.clone();
        return this;
    }

    public ConfigurablePiece restoreState() {
        if (savedValues != null) {
            // Saved values are written back over the current ones and the snapshot is dropped, so
            // a second call does nothing.
            values.putAll(savedValues);
            savedValues = null;
        }
        return this;
    }

    @Override
    public void reset() {
        values.clear();
    }

    public ContentValues getValues() {
        return values;
    }

    public boolean isUsePieceSettings() {
        return false;
    }

    public View createPieceSettingsView(ViewGroup parent) {
        if (pieceSettingsView == null) {
            // The layout name is "piece_settings_" plus the class name with "Piece" removed and
            // passed through toLowerUnderscoreCase; the view is inflated once and then cached.
            int resid = helper.context.getResources().getIdentifier(
                    "piece_settings_" + StringUtils.toLowerUnderscoreCase(getClass().getSimpleName().replace("Piece", "")),
                    "layout", helper.context.getPackageName()
            );

            pieceSettingsView = LayoutInflater.from(helper.context).inflate(resid, parent, false);
        }
        return pieceSettingsView;
    }
}
