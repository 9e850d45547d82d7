/*
 * Keeps undo/redo history as a stack of full vehicle JSON snapshots with a cursor, currentIndex,
 * that points at the current state. save drops any redo entries above the cursor, trims old
 * entries and pushes a new snapshot. undo and redo move the cursor and reload that snapshot
 * through the activity's file manager on a background thread while a preloader dialog is shown.
 */
package com.pelmerio.hyperflight.app;

import com.pelmerio.hyperflight.VehicleCreatorActivity;

import java.util.Stack;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HistoryManager {
    private final VehicleCreatorActivity activity;
    private final PreloaderDialog preloaderDialog;
    private final Stack<JSONObject> stack = new Stack<>();
    /**
     * -1 means no snapshot yet; otherwise it is the index of the snapshot that matches what is on
     * screen.
     */
    private int currentIndex = -1;
    private int limit = 20;

    public HistoryManager(VehicleCreatorActivity activity) {
        this.activity = activity;
        this.preloaderDialog = new PreloaderDialog(activity, true);
    }

    public boolean canUndo() {
        // Index 0 is the oldest state kept, so undo needs the cursor above it; with snapshots 0..2
        // and cursor 2, undo loads index 1.
        return !stack.isEmpty() && currentIndex > 0;
    }

    public boolean canRedo() {
        return !stack.isEmpty() && currentIndex >= 0 && currentIndex < stack.size() - 1;
    }

    public void clear() {
        currentIndex = -1;
        stack.clear();
    }

    public void save() {
        try {
            // A save after one or more undos discards the redo branch; with 5 snapshots and cursor
            // 2, indices 3 and 4 are removed before the push.
            if (stack.size() > currentIndex + 1) {
                stack.subList(currentIndex + 1, stack.size()).clear();
            }

            trimToLimit();

            JSONObject file = activity.fileManager.generateJSONObject(false);
            file.put("__history__", true);
            stack.push(file);

            currentIndex = stack.size() - 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trimToLimit() {
        // A limit of 0 turns trimming off; otherwise the oldest snapshots are dropped from the
        // bottom of the stack until at most limit remain.
        if (limit != 0 && stack.size() >= limit) {
            while (stack.size() > limit) {
                stack.removeElementAt(0);
            }
        }
    }

    public void undo() {
        if (!canUndo()) {
            return;
        }

        // The scene is cleared and the default tool selected on the calling thread before the
        // snapshot is loaded in the background.
        preloaderDialog.show();
        activity.clear(false);
        activity.setDefaultToolSelected();

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // The cursor only moves inside the background task, and the finally block closes
                // the dialog even if opening the snapshot throws.
                activity.fileManager.open(stack.get(--currentIndex));
            } finally {
                preloaderDialog.closeOnUiThread();
            }
        });
    }

    public void redo() {
        if (!canRedo()) {
            return;
        }

        preloaderDialog.show();
        activity.clear(false);
        activity.setDefaultToolSelected();

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                activity.fileManager.open(stack.get(++currentIndex));
            } finally {
                preloaderDialog.closeOnUiThread();
            }
        });
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
