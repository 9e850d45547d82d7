/*
 * Adapter for a list or grid of PNG thumbnails, read either from a directory on disk or from an
 * assets folder depending on which constructor set imageDir. Each row marks its selection box as
 * selected when its position equals selectedPosition, and setSelectedPosition refreshes the rows.
 * Bitmaps are decoded synchronously in getView every time a row is bound.
 */
package com.pelmerio.hyperflight.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.hyperflight.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> images;
    private final LayoutInflater inflater;
    /**
     * Holds a File from the first constructor or a String asset prefix from the second; getView
     * branches on its runtime type.
     */
    private final Object imageDir;
    private int selectedPosition = 0;

    public ImageAdapter(Context context, List<String> images, File imageDir) {
        this.context = context;
        this.images = images;
        this.imageDir = imageDir;
        this.inflater = LayoutInflater.from(context);
    }

    public ImageAdapter(Context context, String[] images, String assetDir) {
        this.context = context;
        // Arrays.asList returns a fixed-size list, so addItem only works with adapters built
        // through the List constructor.
        this.images = Arrays.asList(images);
        this.imageDir = assetDir;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public String getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not notify observers; the caller has to refresh the view.
     */
    public void addItem(String fileName) {
        images.add(fileName);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Linear scan that returns the first equal name, or -1 when there is none.
     */
    public int getItemPosition(String fileName) {
        for (int i = 0; i < images.size(); i++) {
            String image = images.get(i);

            if (image.equals(fileName)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_list_item, parent, false);
            // The ImageView is kept as the row's tag, so rebinding a recycled row skips the
            // lookup.
            convertView.setTag(convertView.findViewById(R.id.ImageView));
        }

        convertView.findViewById(R.id.FLSelectionBox).setSelected(position == selectedPosition);

        final ImageView imageView = (ImageView) convertView.getTag();
        String fileName = images.get(position);

        // Bare names get the extension added, so "sky" becomes "sky.png"; names that already end
        // in ".png" are left as they are.
        if (!fileName.endsWith(".png")) {
            fileName += ".png";
        }

        if (imageDir instanceof File) {
            final Bitmap bitmap = BitmapFactory.decodeFile(new File((File) imageDir, fileName).getPath());
            imageView.setImageBitmap(bitmap);
        } else {
            // The prefix and the name are joined with no separator, so the asset directory has to
            // end with "/", for example "thumbs/" + "sky.png".
            final Bitmap bitmap = ImageUtils.getBitmapFromAsset(context, imageDir + fileName);
            imageView.setImageBitmap(bitmap);
        }

        return convertView;
    }
}
