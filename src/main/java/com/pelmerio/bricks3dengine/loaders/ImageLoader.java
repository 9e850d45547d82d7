/*
 * Wraps an image source, an asset path, a resource id or a File, or an already decoded Bitmap, and
 * decodes it on demand. load replaces the held bitmap from the source; getSize caches width and
 * height, taken from the held bitmap or else from a bounds-only decode; createInputStream opens
 * the raw bytes. setSource and release clear the cached size and, for source-backed loaders, the
 * bitmap. load, createInputStream, getSize and setSource are synchronized on the instance.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmerio.bricks3dengine.core.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {

    /**
     * NONE means the loader holds only a Bitmap passed in, and the switches below skip it.
     */
    public enum SourceType {
        NONE,
        ASSET_FILE,
        RESOURCE_ID,
        FILE
    }

    private final Context context;
    private final SourceType sourceType;

    /**
     * Its runtime type must match sourceType: a String for ASSET_FILE, an Integer for RESOURCE_ID,
     * a File for FILE, or the casts below throw ClassCastException.
     */
    private Object source;

    private Bitmap image;
    /**
     * Cached width and height, cleared whenever the bitmap or source may change.
     */
    private short[] size;

    public ImageLoader(Bitmap image) {
        this(null, SourceType.NONE, null, image);
    }

    public ImageLoader(SourceType sourceType, Object source) {
        this(null, sourceType, source, null);
    }

    public ImageLoader(Context context, SourceType sourceType, Object source) {
        this(context, sourceType, source, null);
    }

    private ImageLoader(Context context, SourceType sourceType, Object source, Bitmap image) {
        super();
        this.context = context;
        this.sourceType = sourceType;
        this.source = source;
        this.image = image;
    }

    public synchronized Bitmap load() {
        // Clears the cached size first because the newly decoded bitmap may differ; for NONE the
        // held bitmap is returned unchanged.
        this.size = null;
        switch (this.sourceType) {
            case ASSET_FILE:
                this.image = ImageUtils.getBitmapFromAsset(this.context, this.source.toString());
                break;
            case RESOURCE_ID:
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false decodes the resource at its stored pixel size instead of scaling
                // it for screen density.
                options.inScaled = false;
                this.image = BitmapFactory.decodeResource(this.context.getResources(), (int) this.source, options);
                break;
            case FILE:
                this.image = BitmapFactory.decodeFile(((File) this.source).getPath());
                break;
        }

        return this.image;
    }

    /**
     * Returns a new stream that the caller must close, or null when opening fails or for NONE.
     */
    public synchronized InputStream createInputStream() {
        switch (this.sourceType) {
            case ASSET_FILE:
                try {
                    return this.context.getAssets().open((String) this.source);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case RESOURCE_ID:
                return this.context.getResources().openRawResource((int) this.source);
            case FILE:
                try {
                    return new FileInputStream((File) this.source);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }

        return null;
    }

    public synchronized short[] getSize() {
        if (this.size != null) {
            return this.size;
        }

        if (this.image != null) {
            // Width and height are cast to short, so only values up to 32767 fit.
            this.size = new short[]{(short) this.image.getWidth(), (short) this.image.getHeight()};
            return this.size;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes the decode calls below fill only outWidth and outHeight without
        // allocating pixels, which is why their return values are ignored.
        options.inJustDecodeBounds = true;

        switch (this.sourceType) {
            case ASSET_FILE:
                ImageUtils.getBitmapFromAsset(this.context, this.source.toString(), options);
                break;
            case RESOURCE_ID:
                BitmapFactory.decodeResource(this.context.getResources(), (int) this.source, options);
                break;
            case FILE:
                BitmapFactory.decodeFile(((File) this.source).getPath(), options);
                break;
        }

        this.size = new short[]{(short) options.outWidth, (short) options.outHeight};

        return this.size;
    }

    public synchronized void setSource(Object source) {
        this.source = source;
        this.size = null;
        // A NONE loader keeps its Bitmap, since it has no source to decode it from again.
        if (this.sourceType != SourceType.NONE) {
            this.image = null;
        }
    }

    public Object getSource() {
        return this.source;
    }

    @Override
    public ImageLoader clone() {
        // The copy shares the same Bitmap object, so releasing either one recycles the image the
        // other still holds.
        return new ImageLoader(this.context, this.sourceType, this.source, this.image);
    }

    /**
     * Recycles the bitmap unless already recycled; a source-backed loader can decode it again with
     * load, while a NONE loader is left without one.
     */
    public void release() {
        if (this.image != null) {
            if (!this.image.isRecycled()) {
                this.image.recycle();
            }
            this.image = null;
        }

        this.size = null;
    }

}
