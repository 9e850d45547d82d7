/*
 * Shows images read from the app's asset folder in an ImageView, loading them either on the
 * calling thread or in a background AsyncTask. The path attribute from XML is read in the
 * three-argument constructor and loaded on the calling thread through setImagePath. Both loading
 * paths read WebP files fully into a byte array before decoding, and decode other files straight
 * from the asset stream. The background path keeps one task in a field: each new request cancels
 * the previous task and clears the image before starting, so a cancelled task's result is never
 * shown.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetImageView extends ImageView {
    /**
     * The one background load in flight; it is replaced on every setImagePathAsync call.
     */
    private DrawableWorkerTask drawableWorkerTask;

    public AssetImageView(Context context) {
        this(context, null);
    }

    public AssetImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AssetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            // Only reached when inflated with attributes; the typed array is recycled once the
            // path is read.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AssetImageView);
            String imagePath = typedArray.getString(R.styleable.AssetImageView_path);
            setImagePath(imagePath);
            typedArray.recycle();
        }
    }

    /**
     * Sets the Bitmap of this ImageView from an asset, falling back to the given
     * resource if loading fails.
     */
    public boolean setImagePath(String path, int resid) {
        try {
            // A null or empty path returns false without changing the image and without using the
            // fallback resource.
            if (path != null && !path.isEmpty()) {
                InputStream inputStream = getContext().getAssets().open(path);
                // WebP assets are buffered completely and decoded from the byte array; other
                // formats decode directly from the stream.
                if (path.toLowerCase().endsWith(".webp")) {
                    final byte[] bytes = streamToBytes(inputStream);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    setImageBitmap(bitmap);
                }
                inputStream.close();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the fallback is applied only for a positive resid, so the
            // one-argument overload (resid 0) keeps the current image and just returns false.
            if (resid > 0) {
                setImageResource(resid);
            }
        }
        return false;
    }

    public boolean setImagePath(String path) {
        return setImagePath(path, 0);
    }

    public void setImagePathAsync(String path) {
        // Cancelling with true may interrupt the worker thread; the field is nulled so only the
        // newest task is tracked.
        if (drawableWorkerTask != null) {
            drawableWorkerTask.cancel(true);
            drawableWorkerTask = null;
        }

        // The view stays empty until the new drawable arrives, and stays empty if that load fails.
        clear();

        drawableWorkerTask = new DrawableWorkerTask(getContext());
        drawableWorkerTask.execute(path);
    }

    public void clear() {
        try {
            setImageBitmap(null);
            destroyDrawingCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class DrawableWorkerTask extends AsyncTask<String, Void, Drawable> {
        private final Context context;

        public DrawableWorkerTask(Context context) {
            this.context = context;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Drawable drawable = null;
            try {
                // Runs off the UI thread; any exception leaves drawable null, which onPostExecute
                // treats as nothing to show.
                InputStream stream = context.getAssets().open(params[0]);
                if (params[0].toLowerCase().endsWith(".webp")) {
                    final byte[] bytes = streamToBytes(stream);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                } else {
                    drawable = Drawable.createFromStream(stream, null);
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A cancelled task never sets its drawable, even if decoding finished.
            if (isCancelled()) {
                drawable = null;
            }
            if (drawable != null) {
                setImageDrawable(drawable);
            }
        }
    }

    /**
     * Reads 1024-byte chunks until read returns -1, so a 2500-byte asset is copied as 1024, 1024
     * and 452 bytes; a read error returns null, and the caller's bytes.length then throws into its
     * own catch block.
     */
    private static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                buffer = new byte[1024];
            }

        } catch (Exception e) {
            return null;
        }
        return os.toByteArray();
    }
}
