/*
 * Text view that applies the "Prototype" typeface from FontUtils, removes the extra font padding
 * and shows its text in capitals, whichever constructor is used, because the shorter constructors
 * chain to the three-argument one.
 */
package com.pelmerio.hyperflight.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.pelmerio.bricks3dengine.core.FontUtils;

public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, @Nullable AttributeSet set) {
        this(context, set, 0);
    }

    public CustomTextView(Context context, @Nullable AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        setTypeface(FontUtils.getTypeface(context, "Prototype"));
        setIncludeFontPadding(false);
        setAllCaps(true);
    }
}
