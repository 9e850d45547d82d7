/*
 * An ArrayAdapter that binds menu items to list rows, each with text, an optional image and an
 * optional radio button. The adapter-wide showRadioButton flag and selectedPosition decide whether
 * each row's radio button is shown and which row is checked. The setters only store these values,
 * so rows change the next time they are bound in getView.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;

@SuppressWarnings("unused")
public class MenuAdapter extends ArrayAdapter<MenuAdapter.MenuItem> {

    public static class MenuItem {

        public String text;
        /**
         * image may be a Bitmap or an Integer drawable resource id; any other non-null type sets
         * no image, but the ImageView is still made visible.
         */
        public Object image;
        public Object tag;
        /**
         * A tint of 0 means the icon is not tinted; any other value goes through ColorUtils.toARGB
         * before it is applied. The tint is used only for resource-id images.
         */
        public int tint;

        public MenuItem(String text) {
            this(text, null);
        }

        public MenuItem(String text, Object image) {
            this(text, image, null);
        }

        public MenuItem(String text, Object image, Object tag) {
            this(text, image, tag, 0);
        }

        public MenuItem(String text, Object image, Object tag, int tint) {
            this.text = text;
            this.image = image;
            this.tag = tag;
            this.tint = tint;
        }

        @Override
        @NonNull
        public String toString() {
            return text;
        }
    }

    private final MenuItem[] items;
    private boolean showRadioButton = false;
    /**
     * A value of -1 matches no position, so no radio button is checked.
     */
    private int selectedPosition = -1;

    public MenuAdapter(@NonNull Context context, MenuItem[] items) {
        // The layout and text-view ids tell ArrayAdapter where to put each item's toString, which
        // is its text.
        super(context, R.layout.menu_list_item, R.id.TextView, items);
        this.items = items;
    }

    public boolean isShowRadioButton() {
        return showRadioButton;
    }

    public void setShowRadioButton(boolean showRadioButton) {
        this.showRadioButton = showRadioButton;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // super.getView inflates or recycles the row. Visibility and checked state below are set
        // on every branch, because a recycled row still carries the values from its last binding.
        View view = super.getView(position, convertView, parent);
        MenuItem item = items[position];
        RadioButton radioButton = view.findViewById(R.id.RadioButton);
        if (showRadioButton) {
            // Only the row at selectedPosition is checked; all the others are explicitly
            // unchecked.
            radioButton.setChecked(position == selectedPosition);
            radioButton.setVisibility(View.VISIBLE);
        } else {
            radioButton.setVisibility(View.GONE);
        }
        TextView textView = view.findViewById(R.id.TextView);
        textView.setText(item.text);
        ImageView imageView = view.findViewById(R.id.ImageView);
        if (item.image != null) {
            if (item.image instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) item.image);
            } else if (item.image instanceof Integer) {
                if (item.tint != 0) {
                    // The resource drawable is wrapped so DrawableCompat can tint it on all API
                    // levels, and MULTIPLY keeps the icon's own shading.
                    Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(), (int) item.image));
                    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
                    DrawableCompat.setTint(drawable, ColorUtils.toARGB(item.tint));
                    imageView.setImageDrawable(drawable);
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), (int) item.image));
                }
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return view;
    }
}
