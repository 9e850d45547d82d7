/*
 * Wraps a platform seek bar and a text label in one horizontal row. The inner bar only knows
 * integer progress, which stands for minValue + progress * step. updateSeekBar derives the bar's
 * max and progress from the float range, and onProgressChanged maps user drags back to a float
 * value. The label shows the value with at most two decimals, followed by the suffix.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;

/**
 * A seek bar over a range of values in steps, with the value and its suffix shown beside it.
 */
public class SeekBar extends LinearLayout implements android.widget.SeekBar.OnSeekBarChangeListener {
    /**
     * The pattern drops trailing zeros: 3.0 shows as 3, 2.5 as 2.5, and 1.234 as 1.23.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.##");

    private float value = 0;
    private float minValue = 0;
    private float maxValue = 100;
    private float step = 1;
    private String suffix = "";
    private final android.widget.SeekBar seekBar;
    private final TextView textView;
    private OnValueChangeListener onValueChangeListener;

    public SeekBar(@NonNull Context context) {
        this(context, null);
    }

    public SeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new android.widget.SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        // Zero width with weight 1 lets the bar take all the width the label leaves.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateSeekBar();
    }

    public float getValue() {
        return value;
    }

    /**
     * Sets the value, kept within the range, without calling the listener.
     */
    public void setValue(float value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        updateSeekBar();
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public void setStep(float step) {
        this.step = step;
        updateSeekBar();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        updateText();
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    private void updateSeekBar() {
        // Example: range 0 to 1 with step 0.25 gives max 4, and value 0.6 gives progress
        // round(2.4) = 2; the stored value stays 0.6.
        seekBar.setMax(Math.round((maxValue - minValue) / step));
        seekBar.setProgress(Math.round((value - minValue) / step));
        updateText();
    }

    private void updateText() {
        textView.setText(decimalFormat.format(value) + suffix);
    }

    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in updateSeekBar also calls back here with fromUser false; returning keeps
        // programmatic changes away from the listener and leaves the stored value unrounded.
        if (!fromUser) {
            return;
        }
        // Range 0 to 1 with step 0.4 gives max round(2.5) = 3, and progress 3 yields 1.2, which
        // the cap brings back to 1.
        value = Math.min(maxValue, minValue + progress * step);
        updateText();
        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, value);
        }
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
    }

    public interface OnValueChangeListener {

        void onValueChange(SeekBar seekBar, float value);
    }
}
