/*
 * A dialog listing developer tools. One shared click listener handles the CustomTextView children
 * of LLMenuList: it launches the piece image generator for that item's id and dismisses the dialog
 * after any click.
 */
package com.pelmerio.hyperflight.menu;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.hyperflight.PieceImageGeneratorActivity;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

public class DevelopmentMenu extends ContentDialog {
    private final VehicleCreatorActivity activity;

    public DevelopmentMenu(VehicleCreatorActivity activity) {
        super(activity, R.layout.development_menu);

        this.activity = activity;

        // Called here because show is not overridden to wire the listeners lazily.
        create();
    }

    @Override
    public void create() {
        final View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.MIPieceImageGenerator:
                    activity.startActivity(new Intent(activity, PieceImageGeneratorActivity.class));
                    break;
            }
            // Runs for every wired item, including ids the switch does not match.
            dismiss();
        };
        LinearLayout LLMenuList = findViewById(R.id.LLMenuList);
        // Only direct children are checked, so views nested deeper get no listener.
        for (int i = 0; i < LLMenuList.getChildCount(); i++) {
            if (LLMenuList.getChildAt(i) instanceof CustomTextView) {
                LLMenuList.getChildAt(i).setOnClickListener(onClickListener);
            }
        }
        created = true;
    }
}
