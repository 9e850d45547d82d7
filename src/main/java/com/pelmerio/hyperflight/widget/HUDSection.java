/*
 * Heads-up readout that inflates a layout with label, value and suffix text views and fills them
 * from styled attributes. It shows a non-negative value as a zero-padded integer. The setters only
 * store the new value or suffix and post this view as a Runnable, so run() applies the text on the
 * UI thread on a later frame. The constructor calls run() once directly so the initial value shows
 * straight away.
 */
package com.pelmerio.hyperflight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.hyperflight.R;

import java.util.Locale;
import java.util.Objects;

public class HUDSection extends FrameLayout implements Runnable {
    private final TextView tvValue, tvSuffix;

    private String valueFormat = "";
    private String suffix = "";
    private float currentValue = 0.0f;

    public HUDSection(@NonNull Context context) {
        this(context, null);
    }

    public HUDSection(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HUDSection(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index (0 label, 1 suffix, 2 digit count), so they depend on the
        // entry order of the HUDSection styleable.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HUDSection);

        View view = LayoutInflater.from(context).inflate(R.layout.hud_section, this, false);

        Typeface prototypeTypeface = FontUtils.getTypeface(context, "Prototype");

        TextView tvLabel = view.findViewById(R.id.TVLabel);
        tvLabel.setTypeface(prototypeTypeface);
        tvLabel.setText(ta.getString(0));

        tvValue = view.findViewById(R.id.TVValue);
        tvValue.setTypeface(prototypeTypeface);

        suffix = Objects.toString(ta.getString(1), "");
        tvSuffix = view.findViewById(R.id.TVSuffix);
        tvSuffix.setTypeface(prototypeTypeface);

        // A digit count of 3 gives "%03d", so the value 7 shows as "007". A missing attribute
        // gives "%01d", which adds no padding.
        valueFormat = "%0" + ta.getInt(2, 1) + "d";

        this.run();

        addView(view);
        ta.recycle();
    }

    public void setSuffix(String suffix) {
        // A null suffix is ignored, and an unchanged suffix skips the repost.
        if (suffix != null && !this.suffix.equals(suffix)) {
            this.suffix = suffix;
            this.post(this);
        }
    }

    public void setValue(float value) {
        if (currentValue != value) {
            // Negative input is stored as 0. The comparison above uses the raw value.
            currentValue = Math.max(0.0f, value);
            this.post(this);
        }
    }

    /**
     * Get the current value of display.
     *
     * @return Current value.
     */
    public float getCurrentValue() {
        return currentValue;
    }

    /**
     * The int cast truncates toward zero, so 12.9 shows as 12. Locale.ENGLISH keeps the digits
     * ASCII.
     */
    @Override
    public void run() {
        // Set the current value.
        tvValue.setText(String.format(Locale.ENGLISH, valueFormat, (int) this.currentValue));

        // Sets the suffix if it is not empty.
        if (suffix != null && !suffix.isEmpty()) {
            tvSuffix.setText(this.suffix);
            tvSuffix.setVisibility(View.VISIBLE);
        }
    }
}
