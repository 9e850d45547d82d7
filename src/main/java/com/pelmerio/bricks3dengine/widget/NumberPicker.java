/*
 * A compound view holding an EditText between a decrement button and an increment button; it steps
 * a float value within a range and shows it formatted with as many decimals as the step has.
 * Holding a button repeats its action: pressing starts a timer that posts a step to the UI thread
 * every 40 ms after a 400 ms delay, and releasing stops the timer and applies one last step.
 * setValue clamps to the current range, and the change listener is called only for button steps.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class NumberPicker extends FrameLayout implements View.OnTouchListener {

    private float value = 0;
    private float minValue = 0;
    private float maxValue = 100;
    private float step = 1;
    private DecimalFormat decimalFormat;
    private Timer touchTimer;
    private final EditText editText;
    private OnValueChangeListener onValueChangeListener;

    public NumberPicker(@NonNull Context context) {
        this(context, null);
    }

    public NumberPicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        editText = findViewById(R.id.EditText);
        findViewById(R.id.BTDecrement).setOnTouchListener(this);
        findViewById(R.id.BTIncrement).setOnTouchListener(this);

        // Without attributes the defaults of 0..100 with step 1 apply, and nothing is written to
        // the EditText until setValue or a button step.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
            // The range is read before the value, so setValue below clamps against the XML range.
            minValue = typedArray.getFloat(R.styleable.NumberPicker_minValue, minValue);
            maxValue = typedArray.getFloat(R.styleable.NumberPicker_maxValue, maxValue);
            setStep(typedArray.getFloat(R.styleable.NumberPicker_step, step));
            float value = typedArray.getFloat(R.styleable.NumberPicker_value, 0);
            typedArray.recycle();
            // setValue needs decimalFormat, which setStep has created just above.
            setValue(value);
        } else {
            setStep(step);
        }
    }

    public void setValue(float newValue) {
        // Clamping uses the range at the time of the call; setMinValue and setMaxValue store their
        // value without re-clamping the current value.
        this.value = Mathf.clamp(newValue, minValue, maxValue);
        editText.setText(decimalFormat.format(this.value));
    }

    public float getValue() {
        return value;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void increment() {
        // When a positive minimum sits below the step, incrementing from that minimum jumps
        // straight to the step, so min 0.1 with step 1 goes to 1 rather than 1.1. The format is
        // then rebuilt from the step.
        if (minValue > 0 && value < step && value == minValue) {
            createDecimalFormat(step);
            setValue(step);
        } else {
            setValue(value + step);
        }
    }

    public void decrement() {
        // The mirror case: from exactly the step, decrementing goes to the minimum, so 1 goes to
        // 0.1 rather than 0. The format is rebuilt from the minimum, so 0.1 keeps its decimal.
        if (minValue > 0 && value == step && value > minValue) {
            createDecimalFormat(minValue);
            setValue(minValue);
        } else {
            setValue(value - step);
        }
    }

    public float getStep() {
        return step;
    }

    public void setStep(float step) {
        this.step = step;
        createDecimalFormat(step);
    }

    private void createDecimalFormat(float number) {
        // The pattern gets one optional digit for each character after the dot in the text of
        // Mathf.fract(number); if that text is 0.25, the pattern becomes 0.##.
        String[] split = String.valueOf(Mathf.fract(number)).split("\\.");
        String pattern = "0." + StringUtils.repeat('#', split[split.length - 1].length());
        this.decimalFormat = new DecimalFormat(pattern);
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return onValueChangeListener;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    public interface OnValueChangeListener {

        void onValueChange(NumberPicker parent, float value);
    }

    private void onButtonClick(View view) {
        // A disabled picker also cancels any repeating timer, so holding a button stops stepping.
        if (!isEnabled()) {
            destroyTouchTimer();
            return;
        }
        int id = view.getId();
        if (id == R.id.BTIncrement) {
            increment();
        } else if (id == R.id.BTDecrement) {
            decrement();
        }
        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, value);
        }
    }

    private void destroyTouchTimer() {
        if (touchTimer != null) {
            touchTimer.cancel();
            touchTimer = null;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Repeated steps go through post because a Timer runs its tasks on its own
                // background thread, and the view must be changed on the UI thread.
                Runnable runnable = () -> onButtonClick(view);
                // Any earlier timer is cancelled first, so only one repeat schedule runs per
                // picker.
                destroyTouchTimer();
                touchTimer = new Timer();
                touchTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        post(runnable);
                    }
                }, 400, 40);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                destroyTouchTimer();
                // The release always applies one more step, so a short tap steps exactly once.
                onButtonClick(view);
                break;
        }
        // Returning true makes the button keep receiving the rest of the gesture, including the up
        // or cancel event that stops the timer.
        return true;
    }
}
