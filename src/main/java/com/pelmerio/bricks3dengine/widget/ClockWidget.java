/*
 * Draws an analogue clock in the widget's box: a circle outline with an hour hand and a minute
 * hand, centred in the box. The time is kept in calendar, and draw reloads it from the system
 * clock once the stored time is a second or more old, then calls requestDraw.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.Calendar;
import java.util.Locale;

public class ClockWidget extends BoxWidget {
    private Calendar calendar;

    public ClockWidget(Context context) {
        super(context);
    }

    public ClockWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public ClockWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    public ClockWidget(Context context, String width, float height) {
        super(context, width, height);
    }

    public ClockWidget(Context context, float width, String height) {
        super(context, width, height);
    }

    @Override
    protected void init() {
        super.init();
        // Calendar.getInstance with a locale keeps the default time zone, so hours and minutes are
        // local time.
        calendar = Calendar.getInstance(Locale.ROOT);
        calendar.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public synchronized void draw(float deltaTime, GLCanvas canvas) {
        long timeInMillis = calendar.getTimeInMillis();
        // Refreshes only when the stored time is at least 1000 ms old, so a redraw is requested
        // about once per second rather than every frame.
        if (System.currentTimeMillis() - timeInMillis >= 1000) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            requestDraw();
        }
        if (isCanDraw()) {
            float width = getWidth();
            float height = getHeight();
            float centerX = getX() + width * 0.5f;
            float centerY = getY() + height * 0.5f;
            // Fits the smaller side and is then inset by the 8-pixel stroke: a 200 x 100 box gives
            // 50 - 8 = 42, so the hands are 21 and 31.5 long.
            float outerRadius = Math.min(width, height) * 0.5f;
            canvas.setStrokeWidth(8f);
            canvas.setColor(0xFFFFFF);
            outerRadius = outerRadius - canvas.getStrokeWidth();
            // The current cap style is saved and restored after the hands are drawn.
            PathStroke.CapStyle strokeCapStyle = canvas.getStrokeCapStyle();
            canvas.setStrokeCapStyle(PathStroke.CapStyle.ROUND);
            canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
            canvas.drawCircle(centerX, centerY, outerRadius);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            canvas.beginPath();
            canvas.moveTo(centerX, centerY);
            // 30 degrees per hour on a 12-hour dial, minus 90 so that 12 points along negative y;
            // at 3 o'clock the angle is 0 and the hand points right. The hand moves in whole-hour
            // steps and ignores the minutes.
            float degree = 360f / 12f * (hours % 12);
            degree = Mathf.toRadians(degree - 90);
            canvas.lineTo(centerX + (float) (Math.cos(degree) * (0.5f * outerRadius)), centerY + (float) (Math.sin(degree) * (0.5f * outerRadius)));
            canvas.drawPath();
            canvas.beginPath();
            canvas.moveTo(centerX, centerY);
            // 6 degrees per minute with the same -90 offset, drawn at three quarters of the
            // radius.
            degree = 360f / 60f * minutes;
            degree = Mathf.toRadians(degree - 90);
            canvas.lineTo(centerX + (float) (Math.cos(degree) * (0.75f * outerRadius)), centerY + (float) (Math.sin(degree) * (0.75f * outerRadius)));
            canvas.drawPath();
            canvas.setStrokeCapStyle(strokeCapStyle);
        }
    }
}
