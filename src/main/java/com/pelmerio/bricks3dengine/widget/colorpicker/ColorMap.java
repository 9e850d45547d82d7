/*
 * Draws the saturation/value square for the current hue of a ColorPicker and lets touches set
 * saturation (across) and value (down). createImage renders the gradient for whatever hue the
 * picker holds, so the picker asks for a rebuild whenever the hue changes. Touches change only
 * saturation and value, so they request a redraw without a rebuild. pointFromColor maps the shared
 * HSV array back to the marker position that onDraw draws.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.UnitUtils;

import java.util.Arrays;

public class ColorMap extends View {
    public final static byte SKIP_PIXEL_COUNT = 8;
    private int width = 0;
    private int height = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float sliderSize = UnitUtils.dpToPx(8);
    private ColorPicker colorPicker;
    private Bitmap image;

    public ColorMap(Context context) {
        this(context, null);
    }

    public ColorMap(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStrokeWidth(UnitUtils.dpToPx(2));
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            colorFromPoint(event.getX(), event.getY());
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

    public ColorPicker getColorPicker() {
        return this.colorPicker;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    /**
     * Needs setColorPicker first, since it reads the hue from the picker; a zero size returns
     * without building anything.
     */
    public void createImage() {
        if (width == 0 || height == 0) return;

        int length = width * height;
        int[] pixels = new int[length];
        float[] hsv = new float[3];
        hsv[0] = colorPicker.getHSVColor()[0];

        // Colors are computed once per block of SKIP_PIXEL_COUNT pixels and filled over the whole block
        for (int y = 0; y < height; y += SKIP_PIXEL_COUNT) {
            // Value falls from 1 at the top to near 0 at the bottom, and saturation rises from 0
            // at the left to near 1 at the right; the *100 and /100 cancel out.
            hsv[2] = 1f - (float) (y * 100) / height / 100f;

            for (int x = 0; x < width; x += SKIP_PIXEL_COUNT) {
                hsv[1] = (float) (x * 100) / width / 100f;
                int color = Color.HSVToColor(hsv);

                for (int i = 0; i < SKIP_PIXEL_COUNT && (y + i) <= height; i++) {
                    int start = (y + i) * width + x;

                    if (start > length)
                        start = length - 1;

                    // A block normally spans SKIP_PIXEL_COUNT pixels. Once fewer than 16 pixels
                    // remain in the row, the fill runs to the row's end instead; for example, with
                    // width 100 the block at x 88 fills 12 pixels.
                    int end = (width - x >= 16 ? start + SKIP_PIXEL_COUNT : (width - x) + start);

                    if (end > length)
                        end = length;

                    Arrays.fill(pixels, start, end, color);
                }
            }
        }

        // The bitmap is reused while its size still matches, so a rebuild after a hue change only
        // copies pixels; a size change allocates a new one.
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            image = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
        }

        image.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void colorFromPoint(float x, float y) {
        float[] hsv = colorPicker.getHSVColor();
        // Inverse of pointFromColor: with width 200, x 50 gives saturation 0.25, and with height
        // 200, y 50 gives value 0.75. Hue is untouched, so updateViews(false) skips rebuilding the
        // gradient.
        hsv[1] = (x * 100f / width) / 100f;
        hsv[2] = 1f - (y * 100f / height) / 100f;
        colorPicker.updateViews(false);
    }

    public PointF pointFromColor() {
        PointF point = new PointF();
        float[] hsv = colorPicker.getHSVColor();
        // The marker center is kept half a slider size from each edge; with width 200, saturation
        // 0.5 puts it at x 100, and with height 200, value 0.25 puts it at y 150.
        float offset = sliderSize / 2f;
        point.x = Math.max(offset, Math.min(width - offset, hsv[1] * width));
        point.y = Math.max(offset, Math.min(height - offset, height - hsv[2] * height));
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (colorPicker != null && width != 0 && height !=0) {
            if (image == null) createImage();
            canvas.drawBitmap(image, 0, 0, null);

            PointF point = pointFromColor();

            // The paint is in stroke style, so these are rings: a white ring with a smaller black
            // one inside keeps the marker visible over both light and dark parts of the gradient.
            paint.setColor(0xCCFFFFFF);
            canvas.drawCircle(point.x, point.y, sliderSize, paint);

            paint.setColor(0xCC000000);
            canvas.drawCircle(point.x, point.y, sliderSize * 0.8f, paint);

            paint.setColor(0xFF676767);
            canvas.drawRect(0, 0, width, height, paint);
        }
    }
}
