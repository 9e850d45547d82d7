/*
 * Lists saved vehicle files in a grid and lets the user rename, select or remove one, or return it
 * to the caller. load builds a UserVehiclesAdapter and attaches it to the grid only in the
 * loadData callback, so until that callback runs getAdapter returns null, which the button
 * handlers check. Asset-backed entries, flagged by isAssetFile, can be chosen but never renamed or
 * removed.
 */
package com.pelmerio.hyperflight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.hyperflight.file.FileInfo;
import com.pelmerio.hyperflight.file.FileManager;
import com.pelmerio.hyperflight.widget.UserVehiclesAdapter;

import java.io.File;

public class UserVehiclesActivity extends BaseActivity {
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_vehicles_activity);
        load();
    }

    private void load() {
        gridView = findViewById(R.id.GridView);
        UserVehiclesAdapter adapter = new UserVehiclesAdapter(UserVehiclesActivity.this);
        adapter.loadData(() -> {
            gridView.setEmptyView(findViewById(R.id.TVEmptyGridView));
            gridView.setAdapter(adapter);
        });
        UserVehiclesActivity activity = this;

        // A long press opens a rename prompt prefilled with the item's displayed name; the
        // listener returns false on every path, so the long press is reported as not consumed.
        gridView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            FileInfo selectedItem = adapter.getItem(position);
            if (selectedItem.isAssetFile) {
                AppUtils.showToast(activity, R.string.this_file_cannot_be_renamed);
                return false;
            }
            TextView TVName = itemView.findViewById(R.id.TVName);
            String currentPieceName = TVName.getText().toString();

            // The prompt callback treats an unchanged name as a no-op, and returns false for a
            // name whose .vhc file already exists in the user vehicles directory. Otherwise it
            // renames the file, so a new name of Jet becomes Jet.vhc in that directory.
            EditText editText = (EditText) ContentDialog.show(activity, ContentDialog.Type.PROMPT, R.string.new_name, value -> {
                String newPieceName = value.toString();
                if (!newPieceName.equals(currentPieceName)) {
                    File dir = FileManager.getUserVehiclesDir(activity);
                    File file = new File(dir, newPieceName + ".vhc");
                    if (file.isFile()) {
                        AppUtils.showToast(activity, activity.getString(R.string.there_already_file_with_that_name));
                        return false;
                    }

                    selectedItem.renameTo(file);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }).findViewById(R.id.EditText);
            editText.setText(currentPieceName);

            return false;
        });

        // A tap only marks the position as selected; the vehicle is handed back by
        // onBTConfirmClick.
        gridView.setOnItemClickListener((parent, itemView, position, id) -> {
            adapter.setSelectedPosition(position);
            adapter.setClearImageView(false);
            adapter.notifyDataSetChanged();
            // Re-enable clearing of the image views only after the pending refresh has run
            gridView.post(() -> adapter.setClearImageView(true));
        });
    }

    public void onBTBackClick(View view) {
        finish();
    }

    public void onBTConfirmClick(View view) {
        UserVehiclesAdapter adapter = (UserVehiclesAdapter) gridView.getAdapter();
        if (adapter != null) {
            FileInfo selectedItem = adapter.getSelectedItem();
            if (selectedItem != null) {
                // The result reuses the launching intent, adding the selected path under
                // "filename" and the asset flag under "is_asset_file" for the caller to read.
                Intent intent = getIntent();
                intent.putExtra("filename", selectedItem.getPath());
                intent.putExtra("is_asset_file", selectedItem.isAssetFile);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
        }
        AppUtils.showToast(this, R.string.no_file_selected);
    }

    public void onBTRemoveClick(View view) {
        UserVehiclesAdapter adapter = (UserVehiclesAdapter) gridView.getAdapter();
        FileInfo selectedItem = adapter != null ? adapter.getSelectedItem() : null;
        if (selectedItem == null) {
            AppUtils.showToast(this, R.string.no_file_selected);
        } else {
            if (selectedItem.isAssetFile) {
                AppUtils.showToast(this, R.string.this_file_cannot_be_removed);
            } else {
                // The confirm callback removes the grid entry only when the file deletion
                // succeeds, so a failed delete leaves the list unchanged; it returns true in both
                // cases.
                ContentDialog.show(this, ContentDialog.Type.CONFIRM, R.string.remove_selected_item,
                        value -> {
                            if (selectedItem.delete()) {
                                adapter.removeItem(selectedItem);
                            }
                            return true;
                        });
            }
        }
    }
}
