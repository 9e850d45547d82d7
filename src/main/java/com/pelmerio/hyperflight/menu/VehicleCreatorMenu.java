/*
 * The editor's main menu dialog. One click listener is attached to the items of both the menu list
 * and the quick menu and routes each id to an activity action: undo and redo, resetting the view,
 * opening a vehicle picked in UserVehiclesActivity, an asynchronous save, a confirmed clear,
 * sharing, the about dialog, the development menu, and moving or mirroring the vehicle. Every
 * click then dismisses the menu. show refreshes whether undo and redo are enabled from the history
 * manager each time it opens.
 */
package com.pelmerio.hyperflight.menu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.UserVehiclesActivity;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

public class VehicleCreatorMenu extends ContentDialog {
    private final VehicleCreatorActivity activity;

    public VehicleCreatorMenu(VehicleCreatorActivity activity) {
        super(activity, R.layout.vehicle_creator_menu, true);

        this.activity = activity;

        create();
    }

    @Override
    public void create() {
        // The development menu item is forced visible here, whatever the layout sets.
        findViewById(R.id.MIDevelopmentMenu).setVisibility(View.VISIBLE);

        final View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.BTUndo:
                    activity.historyManager.undo();
                    break;
                case R.id.BTRedo:
                    activity.historyManager.redo();
                    break;
                case R.id.BTResetView:
                    activity.getOrbitControls().reset();
                    activity.render();
                    break;
                case R.id.MIOpen:
                    Intent intent = new Intent(activity, UserVehiclesActivity.class);
                    // The picker's result data is handed straight to activity.openFile.
                    AppUtils.startActivityForResult(activity, "OPEN_FILE", intent, data -> {
                        activity.openFile(data);
                        return true;
                    });
                    break;
                case R.id.MISave:
                    activity.setDefaultToolSelected();
                    // The callback closes the preloader that FileActionTask showed before running,
                    // and shows a toast only on success, so a failed save just closes the
                    // preloader.
                    activity.fileManager.saveAsync(result -> {
                        activity.preloaderDialog.close();
                        if (result) {
                            AppUtils.showToast(activity, R.string.successfully_saved_file);
                        }
                    });
                    break;
                case R.id.MIClear:
                    ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_clear_all_pieces, confirmed -> {
                        activity.setDefaultToolSelected();
                        activity.clear();
                        return true;
                    });
                    break;
                case R.id.MIExit:
                    activity.onBackPressed();
                    break;
                case R.id.MIShare:
                    activity.fileManager.share();
                    break;
                case R.id.MIAbout:
                    // A NameNotFoundException is only printed; no about dialog appears and the
                    // menu is still dismissed.
                    try {
                        ContentDialog dialog = new ContentDialog(activity, R.layout.about_dialog);
                        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        ((TextView) dialog.findViewById(R.id.TVVersion)).setText(activity.getString(R.string.version) + " " + pInfo.versionName);
                        dialog.show();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.MIDevelopmentMenu:
                    new DevelopmentMenu(activity).show();
                    break;
                case R.id.MIMoveVehicle:
                    activity.initMoveVehicle();
                    break;
                case R.id.MIMirrorVehicle:
                    activity.initMirrorVehicle();
                    break;
            }
            // Runs after every handled click, including undo and redo, so the menu closes each
            // time and reopens with refreshed button states.
            dismiss();
        };
        setViewsOnClickListener(findViewById(R.id.LLMenuList), onClickListener);
        setViewsOnClickListener(findViewById(R.id.LLQuickMenu), onClickListener);

        this.created = true;
    }

    /**
     * Wires only the direct children that are CustomTextView or ImageButton. A view that is not a
     * ViewGroup, including null from a missing id, is ignored because instanceof is false.
     */
    private static void setViewsOnClickListener(View view, View.OnClickListener onClickListener) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof CustomTextView || v instanceof ImageButton) {
                v.setOnClickListener(onClickListener);
            }
        }
    }

    @Override
    public void show() {
        // Re-checked on every show because the history can change while the menu is closed.
        AppUtils.setButtonEnabled(findViewById(R.id.BTUndo), activity.historyManager.canUndo());
        AppUtils.setButtonEnabled(findViewById(R.id.BTRedo), activity.historyManager.canRedo());
        super.show();
    }
}
