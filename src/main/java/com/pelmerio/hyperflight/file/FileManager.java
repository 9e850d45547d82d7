/*
 * Saves and loads vehicle builds as JSON and shares a screenshot of the scene. Loading reads a
 * "pieces" array and rebuilds a PieceView for each entry, adding its view mesh to the scene and
 * its collider mesh to the activity's object list. Saving walks that same list back into the same
 * keys, and when full it adds metadata and a base64 WEBP preview. currentFile is shared state:
 * opening a disk file sets it, and saving writes to it or, when it is null, creates a timestamped
 * file under the vehicles directory; both paths record the name under the "last_working_file"
 * preference. The private open and save run in FileActionTask's background step, and its listener
 * receives the boolean result.
 */
package com.pelmerio.hyperflight.file;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.app.DecalUtils;
import com.pelmerio.hyperflight.piece.ConfigurablePiece;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
    /**
     * Written into the metadata "version" key on a full save; open(JSONObject) never reads it
     * back.
     */
    public static final short VERSION = 1;

    /**
     * Target of the next save, where null makes save generate a new file name. It is set by
     * opening a disk file or by setCurrentFile; opening an asset leaves it unchanged.
     */
    protected File currentFile;

    protected VehicleCreatorActivity activity;

    public FileManager(VehicleCreatorActivity activity) {
        this.activity = activity;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(File file) {
        currentFile = file;
    }

    /**
     * Adds the described pieces to the current scene without clearing it, so callers that replace
     * the scene clear it first, as the private open does. Entries whose id resolves to no piece
     * are skipped. Any exception, such as a missing "pos" key, is printed and stops the loop:
     * pieces already added stay in place, and updatePieceInventory and render are skipped.
     */
    public void open(JSONObject json) {
        try {
            // The same two objects are refilled for every entry before being passed to PieceView.
            Vector3 position = new Vector3();
            Quaternion quaternion = new Quaternion();

            JSONArray pieces = json.getJSONArray("pieces");

            PieceHelper pieceHelper = this.activity.getPieceHelper();

            for (int i = 0, l = pieces.length(); i < l; i++) {
                JSONObject pieceJSON = pieces.getJSONObject(i);
                Piece piece = pieceHelper.getPieceById(pieceJSON.getInt("id"));
                if (piece != null) {
                    ContentValues config = null;

                    if (pieceJSON.has("config")) {
                        config = JSONUtils.jsonObjectToContentValues(pieceJSON.getJSONObject("config"));
                    }

                    position.fromJSONArray(pieceJSON.getJSONArray("pos"));
                    quaternion.fromJSONArray(pieceJSON.getJSONArray("rot"));

                    int[] colors;

                    // Mirrors generateJSONObject, which writes "color2" only when a piece has more
                    // than one color, so the rebuilt array has the same length as the saved one.
                    if (pieceJSON.has("color2")) {
                        colors = new int[]{pieceJSON.getInt("color"), pieceJSON.getInt("color2")};
                    } else {
                        colors = new int[]{pieceJSON.getInt("color")};
                    }

                    PieceView pieceView = new PieceView(piece, colors, position, quaternion, config);

                    if (pieceJSON.has("decals")) {
                        DecalUtils.fromJSONArray(pieceView, pieceJSON.getJSONArray("decals"));
                    }

                    // The view mesh goes into the scene for drawing, while the collider mesh goes
                    // into activity.objects, the list that generateJSONObject and
                    // generateAttachedImage later walk.
                    this.activity.getScene().addChild(pieceView.viewMesh);
                    this.activity.objects.add(pieceView.colliderMesh);
                    piece.reset();
                }
            }
            this.activity.updatePieceInventory();
            this.activity.render();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects which private operation FileActionTask runs.
     */
    private enum FileAction {
        SAVE,
        OPEN
    }

    private void open(String file, boolean assets) {
        try {
            SharedPreferences.Editor editor = this.activity.getPreferences().edit();

            JSONObject json;

            if (assets) {
                this.activity.clear();
                json = new JSONObject(FileUtils.readString(this.activity, file));
                open(json);
                editor.putString("last_working_file", "assets://" + file);
            } else {
                File newFile = new File(file);
                if (!newFile.isFile()) {
                    throw new IllegalStateException("File not found: " + file);
                }
                this.activity.clear();
                json = new JSONObject(FileUtils.readString(newFile));
                open(json);
                this.currentFile = newFile;
                editor.putString("last_working_file", newFile.getName());
            }

            // Reached only when the text parsed as JSON, so a file that fails to parse does not
            // replace the remembered last working file.
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns false without writing anything when there are no pieces. Otherwise it returns the
     * result of writeString, and any exception is printed and yields false. currentFile is
     * assigned before the write, so a failed first write still leaves the generated name in place.
     */
    private boolean save() {
        boolean isSaved = false;
        try {
            if (this.activity.getPieceCount() == 0) {
                return false;
            }

            if (this.currentFile == null) {
                // Locale.ENGLISH keeps the digits in the generated "yyyy-MM-dd_HH-mm-ss.vhc" name
                // in ASCII form whatever the device locale is.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
                this.currentFile = new File(getUserVehiclesDir(this.activity), df.format(new Date()) + ".vhc");
                SharedPreferences.Editor editor = this.activity.getPreferences().edit();
                editor.putString("last_working_file", this.currentFile.getName());
                editor.apply();
            }

            // If generateJSONObject fails it returns null, and json.toString() then throws; the
            // catch below reports that as false.
            JSONObject json = generateJSONObject(true);

            isSaved = FileUtils.writeString(this.currentFile, json.toString());

            this.activity.render();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    /**
     * The path travels as the task's single parameter. The listener receives true whenever the
     * private open throws nothing, which still holds when the public open swallowed an error
     * partway through.
     */
    public void openAsync(String file, boolean assets, final OnFileActionTaskListener onFileActionTaskListener) {
        new FileActionTask(FileAction.OPEN, assets, onFileActionTaskListener).execute(file);
    }

    /**
     * No parameter is passed because the SAVE branch does not read params.
     */
    public void saveAsync(final OnFileActionTaskListener onFileActionTaskListener) {
        new FileActionTask(FileAction.SAVE, onFileActionTaskListener).execute();
    }

    /**
     * Hides the grid and moves every piece object under a temporary Object3D so the camera can fit
     * all pieces at once. It then renders a 320-size bitmap on a transparent background and
     * returns it as base64 WEBP at quality 100, or null on failure. The finally block re-adds
     * every piece to the scene and shows the grid again, even when rendering failed.
     */
    private String generateAttachedImage() {
        Object3D visualGrid = this.activity.getVisualGrid();
        try {
            visualGrid.setVisible(false);

            Object3D pieceVisualizers = new Object3D();

            pieceVisualizers.setParent(this.activity.getScene());

            for (Object3D object : this.activity.objects) {
                if (PieceHelper.isPiece(object)) pieceVisualizers.addChild(object);
            }

            PerspectiveCamera camera = (PerspectiveCamera) this.activity.getActiveCamera();

            camera.fitToObject(pieceVisualizers, 1.2f, 16);

            Bitmap bitmap = this.activity.getGLView().generateBitmap(320, Color.TRANSPARENT);

            return ImageUtils.base64Encode(bitmap, Bitmap.CompressFormat.WEBP, 100);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            Scene scene = this.activity.getScene();

            for (Object3D object : this.activity.objects) {
                if (PieceHelper.isPiece(object)) {
                    scene.addChild(object);
                }
            }

            visualGrid.setVisible(true);
        }
    }

    /**
     * With full set, it adds metadata and the preview image for saving to a file; without it, only
     * the "pieces" array is produced. Entries follow the order of activity.objects, filtered by
     * PieceHelper.isPiece, and each such object's tag must be a PieceView. Position and rotation
     * are read from the collider mesh. Any exception yields null.
     */
    public JSONObject generateJSONObject(boolean full) {
        try {
            JSONObject json = new JSONObject();

            if (full) {
                JSONObject metadata = new JSONObject();
                metadata.put("version", FileManager.VERSION);
                metadata.put("modified", System.currentTimeMillis());
                metadata.put("piece_count", this.activity.getPieceCount());

                json.put("metadata", metadata);
            }

            JSONArray pieces = new JSONArray();

            for (Object3D object : this.activity.objects) {
                if (!PieceHelper.isPiece(object)) continue;

                JSONObject pieceJSON = new JSONObject();
                PieceView pieceView = (PieceView) object.getTag();

                pieceJSON.put("id", pieceView.piece.getId());
                pieceJSON.put("color", pieceView.colors[0]);
                if (pieceView.colors.length > 1) {
                    pieceJSON.put("color2", pieceView.colors[1]);
                }
                pieceJSON.put("pos", pieceView.colliderMesh.position.toJSONArray());
                pieceJSON.put("rot", pieceView.colliderMesh.quaternion.toJSONArray());

                ArrayList<Object3D> decals = pieceView.getDecals();
                if (!decals.isEmpty()) {
                    pieceJSON.put("decals", DecalUtils.toJSONArray(decals));
                }

                // "config" is written only for ConfigurablePiece; open reads it only when the key
                // is present and otherwise passes null.
                if (pieceView.piece instanceof ConfigurablePiece) {
                    pieceJSON.put("config", JSONUtils.contentValuesToJSONObject(pieceView.config));
                }

                pieces.put(pieceJSON);
            }
            json.put("pieces", pieces);

            if (full) {
                json.put("image", generateAttachedImage());
            }

            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * From Android Q (API 29) on, this is the app-specific external files directory; before that,
     * it is a "HyperFlight" folder in shared external storage. The directory is created when
     * missing and the result of mkdirs is ignored. The subdirectory getters below follow the same
     * create-on-demand pattern, so each call may touch the filesystem.
     */
    public static File getRootDir(Context context) {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = context.getExternalFilesDir(null);
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "HyperFlight");
        }
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getUserVehiclesDir(Context context) {
        File file = new File(getRootDir(context), "vehicles");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getPieceImageDir(Context context) {
        File file = new File(getRootDir(context), "piece_image");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getTempDir(Context context) {
        File file = new File(getRootDir(context), "temp");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Renders the current view to a PNG in the temp directory, which is emptied first so only the
     * latest shared image is kept. It sends the image through a chooser using a content URI from
     * the app's FileProvider authority, and the read flag lets the receiving app open that URI.
     * Exceptions are not caught here, but the grid is made visible again in any case.
     */
    public void share() {
        final Object3D visualGrid = this.activity.getVisualGrid();

        try {
            visualGrid.setVisible(false);

            Bitmap bitmap = this.activity.getGLView().generateBitmap();

            File tempDir = getTempDir(this.activity);

            FileUtils.clear(tempDir);

            File file = new File(tempDir, "shared-" + System.currentTimeMillis() + ".png");

            if (file.isFile()) file.delete();

            ImageUtils.savePNG(bitmap, file);

            Uri uri = FileProvider.getUriForFile(this.activity, "com.pelmerio.hyperflight.fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/png");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            this.activity.startActivity(Intent.createChooser(intent, this.activity.getString(R.string.share_image_using)));

            this.activity.render();
        } finally {
            visualGrid.setVisible(true);
        }
    }

    /**
     * onPreExecute shows the activity's preloader on the main thread, doInBackground runs the
     * chosen action, and onPostExecute hands the result to the listener. The task never closes the
     * preloader itself; the listener must do that, as the save callback in VehicleCreatorMenu
     * does.
     */
    private class FileActionTask extends AsyncTask<String, Void, Boolean> {
        private final FileAction fileAction;
        private final boolean isAssetFile;
        private final OnFileActionTaskListener onFileActionTaskListener;

        private FileActionTask(FileAction fileAction, OnFileActionTaskListener onFileActionTaskListener) {
            this(fileAction, false, onFileActionTaskListener);
        }

        private FileActionTask(FileAction fileAction, boolean isAssetFile, OnFileActionTaskListener onFileActionTaskListener) {
            this.fileAction = fileAction;
            this.isAssetFile = isAssetFile;
            this.onFileActionTaskListener = onFileActionTaskListener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Exceptions from either branch end as false; for OPEN, true only means that no
                // exception escaped.
                switch (this.fileAction) {
                    case OPEN:
                        FileManager.this.open(params[0], this.isAssetFile);
                        return true;
                    case SAVE:
                        return FileManager.this.save();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // Checking first avoids showing the dialog twice when another task has left it open.
            if (!activity.preloaderDialog.isShowing()) {
                activity.preloaderDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (this.onFileActionTaskListener != null) {
                this.onFileActionTaskListener.onPostExecute(result);
            }
        }
    }

    /**
     * AsyncTask calls onPostExecute on the main thread, so implementations can update the UI
     * directly.
     */
    public interface OnFileActionTaskListener {
        void onPostExecute(boolean result);
    }
}
