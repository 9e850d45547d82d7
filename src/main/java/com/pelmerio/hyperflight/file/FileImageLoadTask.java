/*
 * Loads a preview bitmap on a background thread and shows it in an ImageView. The argument is
 * either a FileInfo, whose path is opened from storage, or any other object whose toString names
 * an app asset. The top-level JSON object is scanned for a base64 "image" field, which is decoded.
 * The view is held only weakly, so the task neither keeps it alive nor touches it once it has been
 * collected.
 */
package com.pelmerio.hyperflight.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelmerio.bricks3dengine.core.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class FileImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;

    public FileImageLoadTask(@NonNull ImageView imageView) {
        this.imageViewReference = new WeakReference<>(imageView);
    }

    @WorkerThread
    @Override
    protected Bitmap doInBackground(Object... params) {
        // If the view has already been collected, nothing is read and null is returned.
        ImageView imageView = imageViewReference.get();
        JsonReader reader = null;
        try {
            if (imageView != null) {
                if (params[0] instanceof FileInfo) {
                    FileInfo fileInfo = (FileInfo) params[0];
                    reader = new JsonReader(new InputStreamReader(new FileInputStream(fileInfo.getPath())));
                }
                else {
                    Context context = imageView.getContext();
                    // Any parameter that is not a FileInfo is treated as an asset path through
                    // toString.
                    reader = new JsonReader(new InputStreamReader(context.getAssets().open(params[0].toString())));
                }
                reader.beginObject();
                Bitmap bitmap = null;
                // Every other key is skipped; if "image" appears more than once the last one wins,
                // and if it is missing the result is null.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("image")) {
                        String value = reader.nextString();
                        bitmap = ImageUtils.base64Decode(value);
                    }
                    else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                return bitmap;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                // Closing the JsonReader also closes the stream beneath it, on both the success
                // path and the IOException path.
                if (reader != null) reader.close();
            }
            catch (IOException e) { /* ignore */ }
        }
        return null;
    }

    @MainThread
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task discards its result, so a recycled view is not overwritten with a stale
        // image.
        if (isCancelled()) {
            bitmap = null;
        }
        if (bitmap != null) {
            ImageView imageView = imageViewReference.get(); // get the target again
            if (imageView != null) {
                // Only the default FIT_CENTER is switched to CENTER_CROP; any scale type set
                // explicitly on the view is left as it is.
                if (imageView.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
