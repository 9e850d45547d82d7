/*
 * Checks that the SeekBar wrapper drives its inner android SeekBar (child 0) and TextView (child
 * 1) from a value range and step. It also checks that values are clamped and that the listener
 * hears bar changes but not setValue.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeekBarTest {

    // As StickerTool sets it up: 5 to 100 in steps of 5, shown with a suffix.
    @Test
    public void mapsTheBarPositionsToValuesInSteps() {
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
        seekBar.setMinValue(5);
        seekBar.setMaxValue(100);
        seekBar.setStep(5);
        seekBar.setSuffix("%");
        // A one-element array lets the lambda record the value.
        float[] changed = new float[1];
        seekBar.setOnValueChangeListener((sb, value) -> changed[0] = value);
        android.widget.SeekBar bar = (android.widget.SeekBar) seekBar.getChildAt(0);
        android.widget.TextView text = (android.widget.TextView) seekBar.getChildAt(1);

        seekBar.setValue(50);
        // Positions run (100 - 5) / 5 = 19, and 50 sits at (50 - 5) / 5 = 9.
        assertEquals(19, bar.getMax());
        assertEquals(9, bar.getProgress());
        assertEquals("50%", text.getText().toString());
        assertEquals(0, changed[0], 0);

        seekBar.setValue(500);
        assertEquals(100, seekBar.getValue(), 0);

        // Position 3 maps back to 5 + 3 · 5 = 20; with fromUser true this reaches the listener.
        seekBar.onProgressChanged(bar, 3, true);
        assertEquals(20, changed[0], 0);
        assertEquals(20, seekBar.getValue(), 0);
        assertEquals("20%", text.getText().toString());
    }
}
