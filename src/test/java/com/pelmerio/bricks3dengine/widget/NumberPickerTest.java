/*
 * Inflates the app's tool_options_move layout and checks that its NPStep picker reads its minimum,
 * maximum and starting value from the layout, then steps within those limits.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.hyperflight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

    @Test
    public void takesLimitsStepAndValueFromLayoutAttributes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View view = LayoutInflater.from(activity).inflate(R.layout.tool_options_move, null);
        NumberPicker picker = view.findViewById(R.id.NPStep);

        assertEquals(0.5f, picker.getMinValue(), 0);
        assertEquals(16f, picker.getMaxValue(), 0);
        assertEquals(1f, picker.getValue(), 0);
        // One step down from 1 reaches 0.5, which is the minimum.
        picker.decrement();
        assertEquals(0.5f, picker.getValue(), 0);
        picker.increment();
        picker.increment();
        // Two steps up from 0.5 show "2" in the text field, written with no decimals.
        assertEquals("2", ((EditText) picker.findViewById(R.id.EditText)).getText().toString());
    }
}
