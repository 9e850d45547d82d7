/*
 * An image view that turns a touch into a two-axis deflection in [-1, 1] and four direction flags,
 * and can draw a thumbstick bitmap that follows the finger inside a circular base. onTouch first
 * passes each event to handleOverlappedViewTouchEvent, which can forward a second finger to
 * another listener as a separate single-pointer stream. Events it does not consume drive update on
 * press and move, and reset on release, with OnKeyListener told about each press and release. The
 * flag and deflection getters share the view's monitor with onTouch.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * On-screen directional pad with an optional thumbstick image.
 */
public class DPadControls extends ImageView implements View.OnTouchListener {

    public interface OnKeyListener {
        void onKeyDown(DPadControls vKeyPad);

        void onKeyUp(DPadControls vKeyPad);
    }

    private OnKeyListener onKeyListener;
    private Bitmap thumbstickBitmap;
    /**
     * Half the scaled thumbstick size; stays 0 when no thumbstickSize attribute is given, and the
     * bitmap is then drawn unscaled.
     */
    private float thumbstickRadius;
    /**
     * The minimum deflection needed to trigger an action.
     * The deflection is a value between -1 and 1.
     */
    private float deltaOffset = 0.3f;
    private boolean isKeyDown = false;

    /**
     * The deflection on the axis.
     * -1   to   1
     */
    private float deltaX = 0;
    private float deltaY = 0;
    /**
     * Possible actions.
     */
    private boolean actionUp = false;
    private boolean actionDown = false;
    private boolean actionLeft = false;
    private boolean actionRight = false;

    /**
     * Stored as the base center minus the thumbstick's clamped top-left corner; onDraw turns it
     * back into a draw position.
     */
    private final Vector2 thumbstickPosition = new Vector2();
    /**
     * Pointer id, not index, of the finger forwarded to overlappedViewTouchListener, or -1 when
     * none is being forwarded.
     */
    private byte secondaryFingerIndex = -1;
    private View.OnTouchListener overlappedViewTouchListener;
    private long startTime;

    public DPadControls(Context i_Context) {
        this(i_Context, null);
    }

    public DPadControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DPadControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        setOnTouchListener(this);

        if (attrs != null) {
            // The thumbstick drawable has to be a BitmapDrawable, because it is cast to one;
            // deltaOffset keeps its default 0.3 when the attribute is absent.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DPadControls);

            float thumbstickSize = ta.getDimension(R.styleable.DPadControls_thumbstickSize, 0);

            Drawable thumbstickDrawable = ta.getDrawable(R.styleable.DPadControls_thumbstickSrc);
            if (thumbstickDrawable != null) {
                thumbstickBitmap = ((BitmapDrawable) thumbstickDrawable).getBitmap();
                if (thumbstickSize > 0) {
                    thumbstickBitmap = Bitmap.createScaledBitmap(thumbstickBitmap, (int) thumbstickSize, (int) thumbstickSize, true);
                    thumbstickRadius = thumbstickSize / 2f;
                }
            }
            deltaOffset = ta.getFloat(R.styleable.DPadControls_deltaOffset, deltaOffset);
            ta.recycle();
        }
    }

    public float getDeltaOffset() {
        return deltaOffset;
    }

    public void setDeltaOffset(float deltaOffset) {
        this.deltaOffset = deltaOffset;
    }

    public OnKeyListener getOnKeyListener() {
        return onKeyListener;
    }

    public void setOnKeyListener(OnKeyListener OnKeyListener) {
        this.onKeyListener = OnKeyListener;
    }

    private void update(float x, float y) {
        if (thumbstickBitmap != null) {
            thumbstickPosition.set(x - thumbstickRadius, y - thumbstickRadius);
            // The thumbstick's travel radius is half the larger side minus the stick radius, so
            // its top-left corner is held within that distance of (baseRadius, baseRadius) and the
            // image stays inside the view.
            float baseRadius = Math.max(getWidth(), getHeight()) * 0.5f - thumbstickRadius;
            float distSq = Vector2.lengthSq(baseRadius - thumbstickPosition.x, baseRadius - thumbstickPosition.y);
            if (distSq > baseRadius * baseRadius) {
                float angle = (float) Math.atan2(thumbstickPosition.y - baseRadius, thumbstickPosition.x - baseRadius);
                thumbstickPosition.x = (float) (baseRadius * Math.cos(angle) + baseRadius);
                thumbstickPosition.y = (float) (baseRadius * Math.sin(angle) + baseRadius);
            }
            thumbstickPosition.set(baseRadius - thumbstickPosition.x, baseRadius - thumbstickPosition.y);
        }

        float baseRadius = Math.max(getWidth(), getHeight()) * 0.5f;
        float distSq = Vector2.lengthSq(baseRadius - x, baseRadius - y);
        // A touch outside the circle of half the larger side around (baseRadius, baseRadius) is
        // pulled back onto it, so the deflection never exceeds magnitude 1.
        if (distSq > baseRadius * baseRadius) {
            float angle = (float) Math.atan2(y - baseRadius, x - baseRadius);
            x = (float) (baseRadius * Math.cos(angle) + baseRadius);
            y = (float) (baseRadius * Math.sin(angle) + baseRadius);
        }

        float scale = 1f / (baseRadius + baseRadius);
        // This reduces to (baseRadius - x) / baseRadius, so points left of and above the center
        // are positive. For example, a 200 px view gives baseRadius 100; a touch at x = 20 gives
        // deltaX 0.8, and one at x = 100 gives 0.
        deltaX = (baseRadius - x + baseRadius) * 2f * scale + -1f;
        deltaY = (baseRadius - y + baseRadius) * 2f * scale + -1f;

        // With the default 0.3, a deflection of 0.8 sets actionLeft, while values between -0.3 and
        // 0.3 set no flag on that axis. With a positive deltaOffset the two flags of one axis can
        // never both be true.
        actionLeft = deltaX >= deltaOffset;
        actionRight = deltaX <= -deltaOffset;
        actionUp = deltaY >= deltaOffset;
        actionDown = deltaY <= -deltaOffset;

        if (thumbstickBitmap != null) {
            postInvalidate();
        }
    }

    private void reset() {
        actionUp = false;
        actionDown = false;
        actionLeft = false;
        actionRight = false;
        deltaX = 0;
        deltaY = 0;
        // With startTime at zero, getTotalTime returns the whole elapsedRealtime until the next
        // press.
        startTime = 0;

        if (thumbstickBitmap != null) {
            thumbstickPosition.setZero();
            postInvalidate();
        }
    }

    /**
     * Each read sees state written by a finished onTouch call, since both hold the same lock.
     */
    public synchronized boolean isActionUp() {
        return actionUp;
    }

    public synchronized boolean isActionDown() {
        return actionDown;
    }

    public synchronized boolean isActionLeft() {
        return actionLeft;
    }

    public synchronized boolean isActionRight() {
        return actionRight;
    }

    public synchronized boolean isKeyDown() {
        return isKeyDown;
    }

    public long getTotalTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public synchronized float getDeltaX() {
        return deltaX;
    }

    public synchronized float getDeltaY() {
        return deltaY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumbstickBitmap != null) {
            // Adding the stick radius back and subtracting from the view's half size places the
            // bitmap's top-left at the clamped position.
            float radius = Math.max(getWidth(), getHeight()) / 2f;

            float x = thumbstickPosition.x + thumbstickRadius;
            float y = thumbstickPosition.y + thumbstickRadius;

            canvas.drawBitmap(thumbstickBitmap, radius - x, radius - y, null);
        }
    }

    public void setOverlappedViewTouchListener(View.OnTouchListener listener) {
        overlappedViewTouchListener = listener;
    }

    private boolean handleOverlappedViewTouchEvent(MotionEvent event) {
        if (overlappedViewTouchListener != null) {
            MotionEvent newEvent;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the first extra finger is tracked; further pointer-downs are consumed
                    // without being forwarded, so the pad never sees a pointer-down while a
                    // listener is set.
                    if (secondaryFingerIndex == -1) {
                        secondaryFingerIndex = (byte) event.getPointerId(event.getActionIndex());
                        float x = event.getX(event.getActionIndex());
                        float y = event.getY(event.getActionIndex());
                        // Single-pointer copy of that finger in this view's coordinates, sent as a
                        // plain ACTION_DOWN; each obtained event is recycled once the listener
                        // returns.
                        newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, x, y, 0);
                        overlappedViewTouchListener.onTouch(this, newEvent);
                        newEvent.recycle();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (secondaryFingerIndex != -1) {
                        // The stored id is mapped to its index in this event; a negative index
                        // means the finger is gone and the move is skipped.
                        int pointerIndex = event.findPointerIndex(secondaryFingerIndex);
                        if (pointerIndex >= 0) {
                            float x = event.getX(pointerIndex);
                            float y = event.getY(pointerIndex);
                            newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_MOVE, x, y, 0);
                            overlappedViewTouchListener.onTouch(this, newEvent);
                            newEvent.recycle();
                        }
                    }
                    // Moves are never consumed here, so the pad's own finger still updates in
                    // onTouch.
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Only the release of the forwarded finger is sent on as ACTION_UP, clears the
                    // tracking and is consumed; other releases reach the pad.
                    if (secondaryFingerIndex == event.getPointerId(event.getActionIndex())) {
                        float x = event.getX(event.getActionIndex());
                        float y = event.getY(event.getActionIndex());
                        newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_UP, x, y, 0);
                        overlappedViewTouchListener.onTouch(this, newEvent);
                        newEvent.recycle();
                        secondaryFingerIndex = -1;
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean onTouch(View i_View, MotionEvent i_Event) {
        // Events consumed for the overlapped view stop here and leave the pad state unchanged.
        if (handleOverlappedViewTouchEvent(i_Event)) {
            return true;
        }
        switch (i_Event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isKeyDown = true;
                // The start time and deflection are set before onKeyDown, so the listener can read
                // them.
                startTime = SystemClock.elapsedRealtime();
                update(i_Event.getX(), i_Event.getY());
                if (onKeyListener != null) {
                    onKeyListener.onKeyDown(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves count only after a press that began on this view.
                if (isKeyDown) {
                    update(i_Event.getX(), i_Event.getY());
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // onKeyUp runs before reset, so the listener still sees the last deflection and
                // flags.
                isKeyDown = false;
                if (onKeyListener != null) {
                    onKeyListener.onKeyUp(this);
                }
                reset();
                break;
        }
        return true;
    }
}
