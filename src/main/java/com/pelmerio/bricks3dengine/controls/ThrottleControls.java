/*
 * An ImageView that draws a draggable indicator bitmap and a value label over its image, and maps
 * vertical drags on the indicator to a value. In normal mode the value snaps down to multiples of
 * step percent between 0 and 1, and becomes -1, shown as "R", when dragged below the indicator
 * region. In d-pad mode it ranges continuously from -1 to 1 and returns to 0 on release. Region
 * and text positions are given in source-image pixels and multiplied by scale, the view height
 * over the image height, set in onDraw. The indicator bitmap is built in the first onDraw with a
 * nonzero size, and touches are ignored until it exists.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.math.Mathf;

public class ThrottleControls extends ImageView implements View.OnTouchListener {

    private final String reverseChar = "R";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setTextAlign(Align.CENTER);
            setColor(0xffe0e0e0);
        }
    };

    private Drawable indicatorDrawable;
    private Bitmap indicatorBitmap;
    /**
     * Indicator top in view pixels when the drag began; moves are added to it so the grab point
     * stays under the finger.
     */
    private float indicatorStartY;
    private float indicatorCurrentY;
    private float textPositionY;
    /**
     * Pixel height of the source image, the divisor for scale; it stays 0 when the view is built
     * without attributes.
     */
    private int imageOutHeight;
    private float touchStartY;
    private boolean isActionDown;
    private OnValueChangeListener onValueChangeListener;
    private float currentValue = 0;
    private boolean dPadMode = false;
    /**
     * Snap size in percent for normal mode.
     */
    private int step = 10;
    /**
     * Indicator region bounds in source-image pixels; positions between 0 and the start map to
     * values, and past the end means reverse.
     */
    private float indicatorRegionStartY;
    private float indicatorRegionEndY;
    private float scale = 1;

    public ThrottleControls(Context context) {
        this(context, null);
    }

    public ThrottleControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThrottleControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        isActionDown = false;

        setClickable(true);
        setFocusable(true);
        setOnTouchListener(this);

        if (attrs != null) {
            // Reads android:src to learn the source image's pixel height.
            TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});

            // Get image out height
            int resId = ta.getResourceId(0, -1);
            if (resId != -1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the bounds, so the height is read without loading pixel data.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), resId, options);
                imageOutHeight = options.outHeight;
            } else {
                imageOutHeight = getDrawable() != null ? getDrawable().getIntrinsicHeight() : 0;
            }
            ta.recycle();

            // Get the parameters specific to this view
            ta = context.obtainStyledAttributes(attrs, R.styleable.ThrottleControls);
            // The defaults 136, 174 and 218 apply when the attributes are absent.
            indicatorRegionStartY = ta.getFloat(R.styleable.ThrottleControls_indicatorRegionStartY, 136);
            indicatorRegionEndY = ta.getFloat(R.styleable.ThrottleControls_indicatorRegionEndY, 174);
            textPositionY = ta.getFloat(R.styleable.ThrottleControls_textPositionY, 218);
            paint.setTextSize(ta.getDimension(R.styleable.ThrottleControls_textSize, 12));
            indicatorDrawable = ta.getDrawable(R.styleable.ThrottleControls_indicatorSrc);
            ta.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }

        if (indicatorBitmap == null && indicatorDrawable != null) {
            // Converted once to a bitmap sized from the view width, then the drawable is dropped
            // so this runs only once; the drawable must be a BitmapDrawable.
            indicatorBitmap = ImageUtils.createScaledBitmap(((BitmapDrawable) indicatorDrawable).getBitmap(), w, 0);
            indicatorDrawable = null;
        }

        // Example: a 200 px source image in a 400 px high view gives scale 2.
        scale = h / (float) imageOutHeight;

        String text;

        if (currentValue < 0 && !dPadMode) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Reverse pins the indicator at the region end.
            indicatorCurrentY = indicatorRegionEndY * scale;
            text = reverseChar;
        } else {
            paint.setTypeface(Typeface.DEFAULT);

            if (!dPadMode) {
                text = Math.round(currentValue * 100) + "%";
                // Value 1 puts the indicator top at 0 and value 0 at indicatorRegionStartY *
                // scale; 0.5 with start 136 and scale 2 gives 136.
                indicatorCurrentY = (1 - currentValue) * indicatorRegionStartY * scale;
            } else {
                text = (currentValue > 0 ? "+" : "") + Math.round(currentValue * 10);
                // In d-pad mode value 0 sits halfway, 1 at the top and -1 at the full start
                // offset.
                indicatorCurrentY = (0.5f - currentValue * 0.5f) * indicatorRegionStartY * scale;
            }
        }

        if (indicatorBitmap != null) {
            canvas.drawBitmap(indicatorBitmap, 0, indicatorCurrentY, null);
        }

        // Subtracting half of descent + ascent centres the text vertically on the scaled text
        // position.
        canvas.drawText(text, w / 2f, textPositionY * scale - (paint.descent() + paint.ascent()) / 2, paint);
    }

    private void setValueFromTouchPositionY(float touchPositionY) {
        // In normal mode, dragging past the region end selects reverse.
        if (touchPositionY > indicatorRegionEndY * scale && !dPadMode) {
            currentValue = -1;
        } else {
            // Position 0 maps to 100 percent and indicatorRegionStartY * scale to 0; with 136 and
            // scale 2, a position of 100 gives about 63.24.
            float percentage = 100 - (touchPositionY / (indicatorRegionStartY * scale) * 100);

            if (!dPadMode) {
                // Removes the remainder to snap down to the step: 63.24 becomes 60, so 0.6;
                // clamp01 then keeps the result within 0 to 1.
                currentValue = (percentage - (percentage % step)) / 100;
                currentValue = Mathf.clamp01(currentValue);
            } else {
                // Maps 0..100 percent linearly onto -1..1, so 63.24 gives about 0.26.
                currentValue = (percentage / 100) * 2 + -1;
                currentValue = Mathf.clamp(currentValue, -1, 1);
            }
        }

        postInvalidate();

        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChange(getValue());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (indicatorBitmap == null) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only if the touch lands within the indicator's current vertical
                // band.
                if (event.getY() > indicatorCurrentY && event.getY() < indicatorCurrentY + indicatorBitmap.getHeight()) {
                    isActionDown = true;
                    touchStartY = event.getY();
                    indicatorStartY = indicatorCurrentY;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isActionDown = false;
                if (dPadMode) {
                    // D-pad mode springs back to 0; the listener is called here because setValue
                    // does not notify.
                    setValue(0);
                    if (onValueChangeListener != null) {
                        onValueChangeListener.onValueChange(getValue());
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isActionDown) {
                    // New indicator position is its start plus the finger's travel since the down
                    // event.
                    setValueFromTouchPositionY(indicatorStartY + (event.getY() - touchStartY));
                }
                break;
        }

        return true;
    }

    public boolean isDPadMode() {
        return dPadMode;
    }

    public void setDPadMode(boolean value) {
        dPadMode = value;
        postInvalidate();
    }

    public int getStep() {
        return step;
    }

    public void setStep(int value) {
        step = value;
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return onValueChangeListener;
    }

    public void setOnValueChangeListener(OnValueChangeListener value) {
        onValueChangeListener = value;
    }

    public float getValue() {
        return currentValue;
    }

    public void setValue(float value) {
        // Clamped to -1..1; in normal mode any negative value is drawn as reverse.
        currentValue = Mathf.clamp(value, -1, 1);
        postInvalidate();
    }

    public interface OnValueChangeListener {

        void onValueChange(float value);
    }
}
