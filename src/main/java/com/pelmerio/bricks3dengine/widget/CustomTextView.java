/*
 * A TextView that reads an icon padding, an icon tint and a font name from its XML attributes,
 * then rescales and tints its compound drawables to the view's height on every layout pass. The
 * constructor sets the two icon fields once. onLayout reads them, wraps and resizes each non-null
 * drawable, and pushes all four back through setCompoundDrawables.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FontUtils;

@SuppressWarnings("unused")
public class CustomTextView extends TextView {

    private final float iconPadding;
    private final int iconColor;

    public CustomTextView(@NonNull Context context) {
        this(context, null);
    }

    public CustomTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        iconPadding = a.getDimension(R.styleable.CustomTextView_iconPadding, 0);
        iconColor = a.getColor(R.styleable.CustomTextView_iconColor, 0);
        String fontName = a.getString(R.styleable.CustomTextView_fontName);
        // An absent or empty fontName keeps the typeface the TextView already has.
        if (fontName != null && !fontName.equals("")) {
            Typeface typeface = FontUtils.getTypeface(context, fontName);
            setTypeface(typeface);
        }
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Drawable[] drawables = getCompoundDrawables();
        // Icon size is the view height minus iconPadding; for example, a height of 48 px with a
        // padding of 8 px gives 40 px icons.
        int drawableSize = (int) (getHeight() - iconPadding);
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                drawables[i] = DrawableCompat.wrap(drawable);
                int width = drawables[i].getIntrinsicWidth();
                int height = drawables[i].getIntrinsicHeight();
                // A color of 0 is the attribute default, and it means no tint is applied.
                if (iconColor != 0) {
                    DrawableCompat.setTint(drawables[i], iconColor);
                }
                // Aspect ratio is kept by shrinking only the shorter side: a 24x12 icon gives
                // factorX 1 and factorY 0.5, so at 40 px it gets bounds of 40x20; a square icon
                // gets 40x40.
                float factorX = height > width ? (float) width / height : 1;
                float factorY = width > height ? (float) height / width : 1;
                drawables[i].setBounds(0, 0, (int) (drawableSize * factorX), (int) (drawableSize * factorY));
            }
        }
        // The array order from getCompoundDrawables is left, top, right, bottom, which matches the
        // order setCompoundDrawables expects.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
