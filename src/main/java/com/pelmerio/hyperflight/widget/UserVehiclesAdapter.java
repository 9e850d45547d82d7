/*
 * Lists saved user vehicle files followed by built-in template vehicles, and binds each row with a
 * thumbnail, name, piece count and an icon marking built-in entries. loadData shows a progress
 * dialog, scans the user directory and reads the template list on a background thread, then swaps
 * in the data and runs the callback on the UI thread. Each bind starts a FileImageLoadTask and
 * keeps it in the image view's tag, so a recycled row cancels its earlier task first. The
 * selection is a position index, where -1 means none.
 */
package com.pelmerio.hyperflight.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.app.PreloaderDialog;
import com.pelmerio.hyperflight.file.FileImageLoadTask;
import com.pelmerio.hyperflight.file.FileInfo;
import com.pelmerio.hyperflight.file.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class UserVehiclesAdapter extends BaseAdapter {
    private final ArrayList<FileInfo> data = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * -1 means nothing is selected; getSelectedItem then returns null.
     */
    private int selectedPosition = -1;
    private AppCompatActivity activity;
    /**
     * When true, every bind resets the thumbnail to the placeholder before the new load. When
     * false, the previous image stays until the task replaces it.
     */
    private boolean clearImageView = true;

    public UserVehiclesAdapter(AppCompatActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public void loadData(Runnable callback) {
        final PreloaderDialog progress = new PreloaderDialog(activity, true);
        progress.show();

        // Each call makes a new single-thread executor, keeping the directory scan and JSON
        // reading off the UI thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            final File dir = FileManager.getUserVehiclesDir(activity);
            // listFiles returns null when the directory cannot be listed, which leaves only the
            // templates.
            final File[] files = dir.listFiles();

            final ArrayList<FileInfo> loaded = new ArrayList<>();

            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".vhc")) {
                        loaded.add(new FileInfo(file));
                    }
                }

                // Comparing o2 with o1 puts the newest files first. Only user files are sorted;
                // templates are appended after them in JSON order.
                Collections.sort(loaded, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
            }

            try {
                // Each name in the raw JSON array becomes the asset path "vehicles/<name>.vhc". A
                // JSON error stops further templates but keeps the entries already loaded.
                final JSONArray templateData = new JSONArray(FileUtils.readString(activity, R.raw.vehicles));

                for (int i = 0; i < templateData.length(); i++) {
                    loaded.add(new FileInfo(activity, "vehicles/" + templateData.getString(i) + ".vhc"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The list is replaced only on the UI thread, so getCount and getView never see a
            // half-filled list. The dialog closes after the callback has run.
            activity.runOnUiThread(() -> {
                data.clear();
                data.addAll(loaded);
                notifyDataSetChanged();
                callback.run();
                progress.close();
            });
        });
    }

    public void setClearImageView(boolean clear) {
        this.clearImageView = clear;
    }

    /**
     * replace removes ".vhc" anywhere in the name, so "Jet.vhc" becomes "Jet".
     */
    private String parseDisplayName(String fileName) {
        String result = fileName.replace(".vhc", "");

        // Names shaped like dddd-dd-dd_dd-dd-dd, all digits, show the "untitled" string instead of
        // the raw name.
        if (!result.matches("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}")) {
            return result;
        }

        return activity.getString(R.string.untitled);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_vehicles_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // Cancels the task left from this row's previous binding before a new task is tagged on
        // the view.
        if (holder.imageView.getTag() != null) {
            ((FileImageLoadTask) holder.imageView.getTag()).cancel(true);
            holder.imageView.setTag(null);
        }

        if (clearImageView) {
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imageView.setImageResource(R.drawable.unknown);
        }

        final FileInfo fileInfo = data.get(position);
        final FileImageLoadTask imageLoadTask = new FileImageLoadTask(holder.imageView);

        holder.imageView.setTag(imageLoadTask);
        // Asset entries pass their path string and disk entries pass the FileInfo, so the task
        // receives two kinds of argument.
        imageLoadTask.execute(fileInfo.isAssetFile ? fileInfo.getPath() : fileInfo);
        holder.appIcon.setVisibility(fileInfo.isAssetFile ? View.VISIBLE : View.GONE);

        // The selected state of the container drives the highlight of the selected row.
        holder.container.setSelected(selectedPosition == position);
        holder.name.setText(parseDisplayName(fileInfo.getName()));
        holder.pieceCount.setText(fileInfo.pieceCount + " " + activity.getString(R.string.pieces));

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Does not notify observers, so the caller has to refresh the list to move the highlight.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public FileInfo getSelectedItem() {
        return selectedPosition != -1 ? data.get(selectedPosition) : null;
    }

    /**
     * The selection is reset because the positions after the removed item shift down by one.
     */
    public void removeItem(FileInfo fileInfo) {
        data.remove(fileInfo);
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FileInfo getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private static class ViewHolder {
        private final FrameLayout container;
        private final ImageView imageView;
        private final TextView name;
        private final TextView pieceCount;
        private final ImageView appIcon;

        private ViewHolder(View view) {
            this.container = view.findViewById(R.id.FLContainer);
            this.imageView = view.findViewById(R.id.ImageView);
            this.name = view.findViewById(R.id.TVName);
            this.pieceCount = view.findViewById(R.id.TVPieceCount);
            this.appIcon = view.findViewById(R.id.IVAppIcon);
        }
    }
}
