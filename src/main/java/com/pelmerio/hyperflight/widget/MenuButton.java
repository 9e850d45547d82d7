/*
 * Button with the Prototype font loaded from assets, no extra font padding, and capitalised
 * single-line text. The Typeface sits in a static field created by the first button constructed,
 * and every later button reuses that instance.
 */
package com.pelmerio.hyperflight.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class MenuButton extends AppCompatButton {
    private static Typeface typeface;

    public MenuButton(Context context) {
        this(context, null);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Load the typeface only once.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Prototype.ttf");
        }

        setTypeface(typeface);
        setIncludeFontPadding(false);
        setAllCaps(true);
        setMaxLines(1);
    }
}
