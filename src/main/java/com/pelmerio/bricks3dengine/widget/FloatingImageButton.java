/*
 * An ImageView styled entirely in code: it is focusable, and its image is fit-centered inside 18
 * dp of padding on every side. Its background is a wrapped drawable whose tint is the accent
 * color, with a different color used while the view is pressed.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;

@SuppressWarnings("unused")
public class FloatingImageButton extends ImageView {

    public FloatingImageButton(Context context) {
        this(context, null);
    }

    public FloatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int padding = (int) UnitUtils.dpToPx(18);
        setFocusable(true);
        setScaleType(ScaleType.FIT_CENTER);
        setPadding(padding, padding, padding, padding);

        Drawable drawable = DrawableCompat.wrap(
                AppCompatResources.getDrawable(context, R.drawable.floating_image_button));
        // MULTIPLY blends the tint with the drawable's own pixels instead of replacing them, so
        // the drawable's shading survives.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);

        int accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        // The pressed state uses the accent color passed through ColorUtils.setBrightness with
        // 0.075. The empty state set is the fallback and must come last, because a ColorStateList
        // picks the first entry that matches.
        int[] colors = new int[]{ColorUtils.setBrightness(accentColor, 0.075f), accentColor};
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}};
        DrawableCompat.setTintList(drawable, new ColorStateList(states, colors));

        setBackground(drawable);
    }
}
