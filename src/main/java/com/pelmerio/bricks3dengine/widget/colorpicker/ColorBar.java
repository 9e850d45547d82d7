/*
 * Draws a vertical hue strip and lets touches pick the hue of the color held by a ColorPicker.
 * onLayout caches the view size. onDraw builds the gradient bitmap once and draws a marker at the
 * current hue. Touches write a new hue straight into the picker's shared HSV array and then ask
 * the picker to refresh its views. Nothing is drawn until setColorPicker has been called and the
 * view has a nonzero size.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.UnitUtils;

import java.util.Arrays;

public class ColorBar extends View {
    private int width = 0;
    private int height = 0;
    private Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float sliderSize = UnitUtils.dpToPx(6);
    private ColorPicker colorPicker;

    public ColorBar(Context context) {
        this(context, null);
    }

    public ColorBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStrokeWidth(UnitUtils.dpToPx(2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Returning true for every event, handled or not, keeps the view receiving the MOVE events
        // of a drag that began with DOWN.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            colorFromPoint(event.getY());
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.invalidate();
    }

    private void createImage() {
        int length = width * height;
        int[] pixels = new int[length];
        float[] hsv = new float[3];
        hsv[1] = hsv[2] = 1;

        for (int y = 0; y < height; y++) {
            // Hue falls from 360 at the top row to just above 0 at the bottom; with height 200,
            // row 50 gets 270. Saturation and value stay at 1, so each row is one fully bright
            // color.
            hsv[0] = 360f - y * 360f / height;
            final int start = y * width;
            Arrays.fill(pixels, start, start + width, Color.HSVToColor(hsv));
        }

        image = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
    }

    public ColorPicker getColorPicker() {
        return this.colorPicker;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    public void colorFromPoint(float y) {
        float[] hsv = colorPicker.getHSVColor();
        // Inverse of the row mapping in createImage, clamped to 0..360: with height 200, a touch
        // at y 50 gives (200 - 50) * 360 / 200 = 270. A map rebuild is requested because the map's
        // gradient depends on hue.
        hsv[0] = Math.max(0, Math.min(360, (height - y) * 360f / height));
        colorPicker.updateViews(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (colorPicker != null && width != 0 && height !=0) {
            if (image == null) createImage();
            canvas.drawBitmap(image, 0, 0, null);

            float[] hsv = colorPicker.getHSVColor();

            // Top edge of the marker for the current hue, clamped so the whole bar stays inside
            // the view; hue 270 with height 200 gives 50.
            float y = Math.max(0, Math.min(height - sliderSize, (360f - hsv[0]) / 360f * height));
            // The style is set on every draw because one paint serves both the filled marker and
            // the stroked border.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xAA000000);
            canvas.drawRect(0, y, width, y + sliderSize, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF676767);
            canvas.drawRect(0, 0, width, height, paint);
        }
    }
}
