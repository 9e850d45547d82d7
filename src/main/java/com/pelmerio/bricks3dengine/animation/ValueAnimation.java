/*
 * Animates a value of type T from startValue to endValue, using the Animation base class for
 * timing and an Easing curve for shape. Each update advances the base clock, then produces a
 * clamped Float for Number endpoints or a blended, reused Vector3 for Vector3 endpoints; any other
 * pairing leaves currentValue untouched. The listener hears play, every update, and the update in
 * which the base reports the end. Endpoints that implement the engine's Cloneable are stored as
 * clones rather than as the caller's references.
 */
package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

@SuppressWarnings({"unchecked", "unused"})
public class ValueAnimation<T> extends Animation {

    private Easing easing = Easing.linear;
    // currentValue holds the result of the latest update and is null before the first one.
    private T startValue, endValue, currentValue;
    private OnAnimationListener onAnimationListener;

    public Easing getEasing() {
        return easing;
    }

    // Returns this, typed as Animation, for chaining.
    public Animation setEasing(Easing easing) {
        this.easing = easing;
        return this;
    }

    public T getStartValue() {
        return startValue;
    }

    public void setStartValue(T startValue) {
        this.startValue = startValue instanceof com.pelmerio.bricks3dengine.core.Cloneable ?
                (T) ((com.pelmerio.bricks3dengine.core.Cloneable) startValue)
                        .clone() : startValue;
    }

    public T getEndValue() {
        return endValue;
    }

    public void setEndValue(T endValue) {
        this.endValue = endValue instanceof com.pelmerio.bricks3dengine.core.Cloneable ?
                (T) ((com.pelmerio.bricks3dengine.core.Cloneable) endValue)
                        .clone() : endValue;
    }

    public T getCurrentValue() {
        return currentValue;
    }

    public OnAnimationListener getOnAnimationListener() {
        return onAnimationListener;
    }

    public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
        this.onAnimationListener = onAnimationListener;
    }

    @Override
    public Animation play() {
        super.play();
        if (onAnimationListener != null) {
            onAnimationListener.onAnimationStart();
        }
        return this;
    }

    @Override
    public T update(float deltaTime) {
        // Must run first, so that the inherited elapsedTime includes this frame before the curve
        // reads it.
        super.update(deltaTime);

        float duration = getDuration();

        if (startValue instanceof Number && endValue instanceof Number) {
            float startValue = ((Number) this.startValue).floatValue();
            float endValue = ((Number) this.endValue).floatValue();

            // For non-negative endpoints with start > end, the curve eases the distance down from
            // start. For example, start 10, end 4, halfway linear gives 10 - 6 * 0.5 = 7. Other
            // cases add an eased signed change: start -2, end 4 gives -2 + 6 * 0.5 = 1.
            float calculatedValue = startValue >= 0 && endValue >= 0 && startValue > endValue ?
                    startValue - easing.calculate(elapsedTime, 0f, startValue - endValue, duration) :
                    easing.calculate(elapsedTime, startValue, endValue - startValue, duration);
            // Clamping keeps time past duration, or curves that leave 0..1, inside the endpoint
            // range.
            calculatedValue = Mathf.clamp(calculatedValue, Math.min(startValue, endValue),
                    Math.max(startValue, endValue));

            // Boxed as Float whatever Number subtype the endpoints were.
            currentValue = (T) Float.valueOf(calculatedValue);
        } else if (startValue instanceof Vector3 && endValue instanceof Vector3) {
            Vector3 startValue = (Vector3) this.startValue;
            Vector3 endValue = (Vector3) this.endValue;
            // Reuses the Vector3 from earlier updates, allocating only on the first.
            Vector3 currentValue = (Vector3) this.currentValue != null ?
                    (Vector3) this.currentValue :
                    new Vector3();

            // The curve is evaluated as a 0..1 fraction and clamped, then used as the blend weight
            // toward endValue.
            float delta = easing.calculate(elapsedTime, 0f, 1f, duration);
            delta = Mathf.clamp01(delta);

            currentValue.copy(startValue).lerp(endValue, delta);

            this.currentValue = (T) currentValue;
        }

        if (onAnimationListener != null) {
            // Receives this frame's deltaTime, not the total elapsed time.
            onAnimationListener.onAnimationUpdate(deltaTime);
            if (this.hasEnded()) {
                onAnimationListener.onAnimationEnd();
            }
        }

        return currentValue;
    }

    @Override
    public Animation copy(Animation source) {
        // Easing and the listener are shared by reference, while endpoints go through the setters
        // and are cloned again; currentValue is not copied.
        super.copy(source);

        if (source instanceof ValueAnimation) {
            ValueAnimation<T> object = (ValueAnimation<T>) source;
            easing = object.easing;
            onAnimationListener = object.onAnimationListener;
            setStartValue(object.startValue);
            setEndValue(object.endValue);
        }

        return this;
    }

}
