/*
 * Draws an artificial horizon: a sky rectangle above and a ground rectangle below a white horizon
 * line, clipped to an ellipse that fills the view, turned by the roll angle and shifted by the
 * pitch angle. The indicator drawable is then drawn on top by super.onDraw. Roll and pitch are
 * stored by plain setters in radians that do not request a redraw, so the caller has to invalidate
 * the view for new angles to show.
 */
package com.pelmerio.hyperflight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.hyperflight.R;

public class AttitudeIndicator extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path cropPath;
    private float rollAngle;
    private float pitchAngle;

    public AttitudeIndicator(@NonNull Context context) {
        this(context, null);
    }

    public AttitudeIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttitudeIndicator(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.attitude_indicator);
    }

    /**
     * Get the roll angle of indicator.
     *
     * @return Roll angle.
     */
    public float getRollAngle() {
        return rollAngle;
    }

    /**
     * Sets the roll angle of indicator.
     *
     * @param rollAngle Angle in radians.
     */
    public void setRollAngle(float rollAngle) {
        this.rollAngle = rollAngle;
    }

    /**
     * Get the pitch angle of indicator.
     *
     * @return Pitch angle.
     */
    public float getPitchAngle() {
        return pitchAngle;
    }

    /**
     * Sets the pitch angle of indicator.
     *
     * @param pitchAngle Angle in radians.
     */
    public void setPitchAngle(float pitchAngle) {
        this.pitchAngle = pitchAngle;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        // Built lazily on the first draw that has a non-zero size, and not rebuilt after that.
        if (cropPath == null) {
            cropPath = new Path();
            cropPath.arcTo(new RectF(0, 0, width, height), 0, 359);
        }

        canvas.save();
        canvas.clipPath(cropPath);
        // The roll is kept in radians and converted here, and the rotation is about the view
        // center.
        canvas.rotate(Mathf.toDegrees(rollAngle), width * 0.5f, height * 0.5f);

        // Pitch moves the horizon linearly: 0 gives half the height, +90 degrees gives 0 (all
        // ground), -90 gives the full height (all sky). For example, with a height of 200 and a
        // pitch of 45 degrees, (200 - 0.5 * 200) * 0.5 = 50.
        final float y = (height - Mathf.toDegrees(pitchAngle) / 90.0f * height) * 0.5f;

        // Sky.
        paint.setColor(0xff27b3d3);
        canvas.drawRect(0, 0, width, y, paint);

        // Ground.
        paint.setColor(0xffba6b0e);
        canvas.drawRect(0, y, width, height, paint);

        // Horizon line.
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0f);
        canvas.drawLine(0, y, width, y, paint);
        // Restored before super.onDraw, so the drawable is drawn unclipped and unrotated over the
        // horizon.
        canvas.restore();

        super.onDraw(canvas);
    }
}
