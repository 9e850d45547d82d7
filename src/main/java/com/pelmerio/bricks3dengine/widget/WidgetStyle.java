/*
 * Holds a widget's visual style as a string-keyed property map, where each setter stores a value
 * object (a boxed number, a background, a tint, a shadow, a nine-slice border image, a transform
 * or a transition) and most setters return this for chaining. Background variants only configure
 * the canvas paint for a later fill, while BoxShadow and BorderImage issue their own draw calls
 * and Transform wraps drawing in a save/restore pair. copy rebuilds the map and clones every value
 * that is Cloneable, so each clone has its own Interpolable objects. Transition relies on this: it
 * clones the start style, then on each update interpolates every property that both styles hold
 * with the same Interpolable class into that clone.
 */
package com.pelmerio.bricks3dengine.widget;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.Objects;

public class WidgetStyle implements Cloneable<WidgetStyle> {

    /**
     * Keys are the fixed strings used by the accessors below, and values are of mixed types, so
     * every getter casts; a value of the wrong type stored under a key would fail with a
     * ClassCastException on read. Transition reads and iterates this map directly.
     */
    private final ArrayAssoc<Object> properties;

    public WidgetStyle() {
        this.properties = new ArrayAssoc<>();
    }

    public int getColor() {
        Object color = this.properties.get("color");
        // An unset color reads as 0, which is all channels zero, including alpha.
        return color != null ? (int) color : 0;
    }

    public void setColor(int color) {
        this.properties.put("color", color);
    }

    //region Background
    protected Background getBackground() {
        return (Background) this.properties.get("background");
    }

    public WidgetStyle setBackgroundColor(int color) {
        return setBackgroundColor(color, 1);
    }

    /**
     * A non-positive alpha removes the background entry instead of storing a fully transparent
     * one, so nothing is stored and getBackground returns null.
     */
    public WidgetStyle setBackgroundColor(int color, float alpha) {
        if (alpha > 0) {
            this.properties.put("background", new ColorBackground(color, alpha));
        } else {
            this.properties.remove("background");
        }
        return this;
    }

    /**
     * Every background setter writes the same "background" key, so only one kind of background is
     * active at a time and the newest call replaces the previous one.
     */
    public WidgetStyle setBackgroundImage(Texture texture, boolean repeatX, boolean repeatY) {
        this.properties.put("background", new ImageBackground(texture, repeatX, repeatY));
        return this;
    }

    public WidgetStyle setBackgroundLinearGradient(int angleInDegrees, int color1, int color2) {
        return setBackgroundLinearGradient(angleInDegrees, color1, color2, 1, 1);
    }

    public WidgetStyle setBackgroundLinearGradient(int angleInDegrees, int color1, int color2, float alpha1, float alpha2) {
        // The angle is narrowed to short, so values outside the short range wrap around.
        this.properties.put("background", new LinearGradientBackground((short) angleInDegrees, color1, color2, alpha1, alpha2));
        return this;
    }

    public WidgetStyle setBackgroundRadialGradient(float smoothness, int color1, int color2) {
        return setBackgroundRadialGradient(smoothness, color1, color2, 1, 1);
    }

    public WidgetStyle setBackgroundRadialGradient(float smoothness, int color1, int color2, float alpha1, float alpha2) {
        this.properties.put("background", new RadialGradientBackground(smoothness, color1, color2, alpha1, alpha2));
        return this;
    }
    //endregion

    //region Border Image
    public void setBorderImage(Texture texture, short[] sliceX, short[] sliceY) {
        setBorderImage(texture, sliceX, sliceY, 1);
    }

    public void setBorderImage(Texture texture, short[] sliceX, short[] sliceY, float scale) {
        // The default color has no alpha bits of its own; the alpha passed further down is merged
        // in by ColorUtils.setAlpha in the BorderImage constructor.
        setBorderImage(texture, sliceX, sliceY, scale, 0xFFFFFF);
    }

    public void setBorderImage(Texture texture, short[] sliceX, short[] sliceY, float scale, int color) {
        setBorderImage(texture, sliceX, sliceY, scale, color, 1);
    }

    /**
     * Unlike the other setters, the border image setters return nothing and cannot be chained.
     */
    public void setBorderImage(Texture texture, short[] sliceX, short[] sliceY, float scale, int color, float alpha) {
        this.properties.put("borderImage", new BorderImage(texture, sliceX, sliceY, scale, color, alpha));
    }

    public BorderImage getBorderImage() {
        return (BorderImage) this.properties.get("borderImage");
    }
    //endregion

    //region Border Color
    public int getBorderColor() {
        Object borderColor = this.properties.get("borderColor");
        return borderColor != null ? (int) borderColor : 0;
    }

    public WidgetStyle setBorderColor(int color) {
        return setBorderColor(color, 1);
    }

    public WidgetStyle setBorderColor(int color, float alpha) {
        // The alpha is folded into the stored int, so getBorderColor returns a color that already
        // carries it.
        this.properties.put("borderColor", ColorUtils.setAlpha(color, alpha));
        return this;
    }
    //endregion

    //region Border Radius
    public float getBorderRadius() {
        Object radius = this.properties.get("borderRadius");
        // The stored value is unboxed as a Float, which matches what setBorderRadius puts; an
        // unset radius reads as 0.
        return radius != null ? (float) radius : 0;
    }

    public WidgetStyle setBorderRadius(float radius) {
        this.properties.put("borderRadius", radius);
        return this;
    }
    //endregion

    //region Box Shadow
    protected BoxShadow getBoxShadow() {
        return (BoxShadow) this.properties.get("boxShadow");
    }

    public WidgetStyle setBoxShadow(float offsetX, float offsetY, float blurRadius, int color, float alpha) {
        this.properties.put("boxShadow", new BoxShadow(offsetX, offsetY, blurRadius, color, alpha));
        return this;
    }
    //endregion

    //region Tint
    public Tint getTint() {
        return (Tint) this.properties.get("tint");
    }

    public WidgetStyle setTint(int color) {
        return setTint(color, GLCanvas.TintMode.MULTIPLY);
    }

    public WidgetStyle setTint(int color, GLCanvas.TintMode mode) {
        this.properties.put("tint", new Tint(color, mode));
        return this;
    }
    //endregion

    //region Transition
    public Transition getTransition() {
        return (Transition) this.properties.get("transition");
    }

    public WidgetStyle setTransition(int duration, Easing easing, float[] range) {
        this.properties.put("transition", new Transition(duration, easing, range));
        return this;
    }
    //endregion

    //region Misc
    public float getOpacity() {
        // Falls back to fully opaque (1) when no opacity was set.
        return (float) this.properties.get("opacity", 1f);
    }

    public WidgetStyle setOpacity(float opacity) {
        this.properties.put("opacity", opacity);
        return this;
    }

    /**
     * Creates the Transform on first access and stores it, so later setters mutate the stored
     * instance. Calling this getter always leaves a "transform" entry in the map, which copy will
     * then clone.
     */
    public Transform getTransform() {
        Transform value = (Transform) this.properties.get("transform");
        if (value == null) {
            this.properties.put("transform", value = new Transform());
        }
        return value;
    }

    public WidgetStyle setScale(float sx, float sy) {
        // A fresh array is assigned rather than written in place, because Transform.copy shares
        // these arrays by reference between clones.
        getTransform().scale = new float[]{sx, sy};
        return this;
    }

    public WidgetStyle setTranslation(float dx, float dy) {
        getTransform().offset = new float[]{dx, dy};
        return this;
    }

    public WidgetStyle setRotation(int degrees) {
        // The rotation is kept as a one-element short array, so the degrees wrap outside the short
        // range.
        getTransform().rotation = new short[]{(short) degrees};
        return this;
    }
    //endregion

    @Override
    public WidgetStyle copy(WidgetStyle source) {
        // Clearing first ensures that keys missing from source do not survive in this style.
        this.properties.clear();
        for (int i = 0; i < source.properties.size(); i++) {
            Object value = source.properties.valueAt(i);
            // Only Cloneable values are deep-copied. Boxed numbers, BoxShadow, BorderImage (with
            // its vertex cache) and Transition are not Cloneable, so the same objects are shared
            // by both styles.
            if (value instanceof Cloneable)
                value = ((Cloneable<?>) value).clone();
            this.properties.put(source.properties.keyAt(i), value);
        }
        return this;
    }

    @Override
    public WidgetStyle clone() {
        return new WidgetStyle().copy(this);
    }

    //region Private classes

    interface Interpolable<T> {
        /**
         * Called on the start value, with barrel as the end value; it writes the blend into result
         * without changing either input. factor is the animation's current value, which runs from
         * 0 to 1 unless a Transition range sets other bounds.
         */
        void interpolate(float factor, T barrel, T result);
    }

    interface Background {
        /**
         * Implementations only set the canvas paint for the given rectangle; the widget performs
         * the actual fill afterwards.
         */
        void onDraw(GLCanvas canvas, float x, float y, float width, float height);
    }

    private static class ColorBackground implements Background, Interpolable<ColorBackground>, Cloneable<ColorBackground> {

        private int color;

        private ColorBackground() {
        }

        private ColorBackground(int color, float alpha) {
            // The alpha is merged into the color int, and onDraw later takes it back out as a 0–1
            // value.
            this.color = ColorUtils.setAlpha(color, alpha);
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // 0.003921569 is 1/255, which scales the alpha byte to 0–1; for example, alpha 128
            // gives about 0.502.
            canvas.setColor(this.color, Color.alpha(this.color) * 0.003921569f);
        }

        @Override
        public void interpolate(float factor, ColorBackground barrel, ColorBackground result) {
            result.color = ColorUtils.interpolate(this.color, barrel.color, factor);
        }

        @Override
        public ColorBackground copy(ColorBackground source) {
            this.color = source.color;
            return this;
        }

        @Override
        public ColorBackground clone() {
            return new ColorBackground().copy(this);
        }
    }

    private static class LinearGradientBackground implements Background, Interpolable<LinearGradientBackground>, Cloneable<LinearGradientBackground> {

        private short angleInDegrees;
        private int color1, color2;

        private LinearGradientBackground() {
        }

        private LinearGradientBackground(short angleInDegrees, int color1, int color2, float alpha1, float alpha2) {
            this.angleInDegrees = angleInDegrees;
            this.color1 = ColorUtils.setAlpha(color1, alpha1);
            this.color2 = ColorUtils.setAlpha(color2, alpha2);
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // A long reach along the gradient direction that is then clamped to the rectangle, so
            // the end point lands on the far edge or corner for any ordinary widget size.
            float distance = 10000;

            double radians = Mathf.toRadians(this.angleInDegrees);
            double cos = Math.cos(radians), sin = Math.sin(radians);
            // The sign of cos and sin chooses the start corner so that the gradient always runs
            // across the box. For example, with cos 1 and sin 0 the gradient goes from (x, y) to
            // (x + width, y); with cos -1 it starts at x + width and ends at x.
            float x0 = cos < 0 ? x + width : x;
            float y0 = sin < 0 ? y + height : y;
            float x1 = Mathf.clamp((float) (cos * distance) + x0, x, x + width);
            float y1 = Mathf.clamp((float) (sin * distance) + y0, y, y + height);

            canvas.setLinearGradient(x0, y0, x1, y1, this.color1, this.color2,
                    Color.alpha(this.color1) * 0.003921569f,
                    Color.alpha(this.color2) * 0.003921569f);
        }

        @Override
        public void interpolate(float factor, LinearGradientBackground barrel, LinearGradientBackground result) {
            // The angle is interpolated as a number and then truncated to short, so a transition
            // between two angles sweeps through every angle in between.
            result.angleInDegrees = (short) Mathf.lerp(this.angleInDegrees, barrel.angleInDegrees, factor);
            result.color1 = ColorUtils.interpolate(this.color1, barrel.color1, factor);
            result.color2 = ColorUtils.interpolate(this.color2, barrel.color2, factor);
        }

        @Override
        public LinearGradientBackground copy(LinearGradientBackground source) {
            this.angleInDegrees = source.angleInDegrees;
            this.color1 = source.color1;
            this.color2 = source.color2;
            return this;
        }

        @Override
        public LinearGradientBackground clone() {
            return new LinearGradientBackground().copy(this);
        }
    }

    private static class RadialGradientBackground implements Background, Interpolable<RadialGradientBackground>, Cloneable<RadialGradientBackground> {

        private float smoothness;
        private int color1, color2;

        private RadialGradientBackground() {
        }

        private RadialGradientBackground(float smoothness, int color1, int color2, float alpha1, float alpha2) {
            this.smoothness = smoothness;
            this.color1 = ColorUtils.setAlpha(color1, alpha1);
            this.color2 = ColorUtils.setAlpha(color2, alpha2);
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // Example: a 200×100 box with smoothness 0.25 gives a radius of 50 and an inner radius
            // of 37.5, so the blend between the two colors happens in the band from 37.5 to 50
            // around the center. Smoothness 0 gives a hard edge, and smoothness 1 blends from the
            // very center.
            float radius = Math.min(width, height) * 0.5f;
            float innerRadius = radius * (1 - Mathf.clamp01(this.smoothness));

            canvas.setRadialGradient(x + width * 0.5f, y + height * 0.5f, innerRadius, radius, this.color1, this.color2,
                    Color.alpha(this.color1) * 0.003921569f,
                    Color.alpha(this.color2) * 0.003921569f);
        }

        @Override
        public void interpolate(float factor, RadialGradientBackground barrel, RadialGradientBackground result) {
            result.smoothness = Mathf.lerp(this.smoothness, barrel.smoothness, factor);
            result.color1 = ColorUtils.interpolate(this.color1, barrel.color1, factor);
            result.color2 = ColorUtils.interpolate(this.color2, barrel.color2, factor);
        }

        @Override
        public RadialGradientBackground copy(RadialGradientBackground source) {
            this.smoothness = source.smoothness;
            this.color1 = source.color1;
            this.color2 = source.color2;
            return this;
        }

        @Override
        public RadialGradientBackground clone() {
            return new RadialGradientBackground().copy(this);
        }
    }

    private static class ImageBackground implements Background, Cloneable<ImageBackground> {

        private Texture texture;
        private boolean repeatX, repeatY;
        private float invScaleX, invScaleY;

        private float offsetX, offsetY;

        private ImageBackground() {
        }

        private ImageBackground(Texture texture, boolean repeatX, boolean repeatY) {
            this.texture = texture;
            this.repeatX = repeatX;
            this.repeatY = repeatY;

            // The texture's scale and offset are captured once here, so later changes to them on
            // the texture do not affect this background. A zero scale gives an infinite float
            // here, not an exception.
            this.invScaleX = 1 / texture.scale.x;
            this.invScaleY = 1 / texture.scale.y;

            this.offsetX = texture.offset.x;
            this.offsetY = texture.offset.y;
        }

        @Override
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // When repeating, the pattern keeps the texture's own size and tiles; otherwise it is
            // the box size divided by the texture scale. For example, width 200 with scale.x 2
            // gives a pattern 100 wide.
            float patternWidth = this.repeatX ? this.texture.getWidth() : width * this.invScaleX;
            float patternHeight = this.repeatY ? this.texture.getHeight() : height * this.invScaleY;
            // The offset is a fraction of the box size. For example, offsetX 0.5, width 200 and
            // scale 1 start the pattern 100 units left of x. It applies in both repeat modes.
            float patternX = x - width * this.offsetX * this.invScaleX;
            float patternY = y - height * this.offsetY * this.invScaleY;
            canvas.setImagePattern(this.texture, patternX, patternY, patternWidth, patternHeight);
        }

        @Override
        public ImageBackground copy(ImageBackground source) {
            // The texture is shared, not cloned. This class is not Interpolable, so a transition
            // leaves the image from the start style unchanged.
            this.texture = source.texture;
            this.repeatX = source.repeatX;
            this.repeatY = source.repeatY;
            this.invScaleX = source.invScaleX;
            this.invScaleY = source.invScaleY;
            this.offsetX = source.offsetX;
            this.offsetY = source.offsetY;
            return this;
        }

        @Override
        public ImageBackground clone() {
            return new ImageBackground().copy(this);
        }
    }

    protected static class Tint implements Interpolable<Tint>, Cloneable<Tint> {

        /**
         * The default is white with no alpha bits, in MULTIPLY mode.
         */
        protected int color = 0xffffff;
        protected GLCanvas.TintMode mode = GLCanvas.TintMode.MULTIPLY;

        public Tint() {
        }

        public Tint(int color, GLCanvas.TintMode mode) {
            this.color = color;
            this.mode = mode;
        }

        @Override
        public Tint copy(Tint source) {
            this.color = source.color;
            this.mode = source.mode;
            return this;
        }

        @Override
        public Tint clone() {
            return new Tint().copy(this);
        }

        @Override
        public void interpolate(float factor, Tint barrel, Tint result) {
            // When the colors are equal, result.color is left unchanged; for a Transition result,
            // that is the start color cloned from the same value. The mode is not blended and
            // switches to the end mode on the first frame.
            if (this.color != barrel.color)
                result.color = ColorUtils.interpolate(this.color, barrel.color, factor);
            result.mode = barrel.mode;
        }

    }

    protected static class Transform implements Cloneable<Transform> {

        private float[] offset;
        private short[] rotation;
        private float[] scale;

        /**
         * Each call opens a canvas save that must be closed by onEndDraw, or the transform leaks
         * into later drawing. The optional offset, scale and rotation are placed between a
         * translation by minus the box center (x + width/2, y + height/2) and one by plus the
         * center. Reordering these calls changes both the pivot and how the steps combine.
         */
        public void onBeginDraw(GLCanvas canvas, float x, float y, float width, float height) {
            float offsetX = x + width * 0.5f;
            float offsetY = y + height * 0.5f;

            canvas.save();
            canvas.translate(-offsetX, -offsetY);

            if (this.offset != null)
                canvas.translate(this.offset[0], this.offset[1]);
            if (this.scale != null)
                canvas.scale(this.scale[0], this.scale[1]);
            if (this.rotation != null)
                canvas.rotate(this.rotation[0]);

            canvas.translate(offsetX, offsetY);
        }

        public void onEndDraw(GLCanvas canvas) {
            canvas.restore();
        }

        @Override
        public Transform copy(Transform source) {
            // The arrays are shared by reference. This is sound only as long as the WidgetStyle
            // setters keep replacing the arrays rather than writing into them.
            this.offset = source.offset;
            this.rotation = source.rotation;
            this.scale = source.scale;
            return this;
        }

        @Override
        public Transform clone() {
            return new Transform().copy(this);
        }
    }

    protected static class BoxShadow {

        private final float offsetX, offsetY;
        private final float blurRadius;
        private final int color;

        public BoxShadow(float offsetX, float offsetY, float blurRadius, int color, float alpha) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.blurRadius = blurRadius;
            this.color = ColorUtils.setAlpha(color, alpha);
        }

        /**
         * The rectangle grows by blurRadius in total, centered on the box plus the offset. For
         * example, x 10, width 100, offsetX 0 and blur 8 give rectX 6 and width 108, which is 4
         * past each side.
         */
        public void onDraw(GLCanvas canvas, float x, float y, float width, float height, float cornerRadius) {
            float radius = this.blurRadius;
            float rectX = x + (this.offsetX - radius * 0.5f);
            float rectY = y + (this.offsetY - radius * 0.5f);
            float rectWidth = width + radius;
            float rectHeight = height + radius;

            canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
            // The feather equals blurRadius, and alpha runs from the color's own alpha down to 0,
            // so the shadow fades out over the blur band.
            canvas.setBoxGradient(rectX, rectY, rectWidth, rectHeight,
                    cornerRadius, this.blurRadius, this.color, this.color,
                    Color.alpha(this.color) * 0.003921569f, 0
            );
            canvas.drawRect(rectX, rectY, rectWidth, rectHeight);
        }
    }

    protected static class Transition {

        /**
         * An optional two-element array holding the start and end value of the animated factor;
         * when null, the factor runs from 0 to 1. For example, {0, 0.5} stops the blend halfway.
         */
        private final float[] range;

        private ValueAnimation<Float> animation;
        private WidgetStyle from, to;
        /**
         * This clone of the start style receives the interpolated values each frame. It is null
         * before start and again once the animation has finished.
         */
        protected WidgetStyle result;

        public final int duration;
        public final Easing easing;

        public Transition(int duration, Easing easing, float[] range) {
            this.duration = duration;
            this.easing = easing;
            this.range = range;
        }

        public boolean isStarted() {
            return this.animation != null;
        }

        protected void start(WidgetStyle from, WidgetStyle to) {
            // Passing the same style as from and to starts nothing, so isStarted stays as it was.
            if (from == to) return;

            this.from = from;
            this.to = to;
            // Cloning gives the result its own Interpolable objects, so interpolation never writes
            // into the from or to styles.
            this.result = from.clone();

            this.animation = new ValueAnimation<>();
            this.animation.setStartValue(this.range != null ? this.range[0] : 0f);
            this.animation.setEndValue(this.range != null ? this.range[1] : 1f);
            this.animation.setDuration(this.duration);
            this.animation.setEasing(this.easing);
            this.animation.play();
        }

        /**
         * Must only be called while isStarted is true; otherwise the animation field is null.
         */
        protected void update(float deltaTime) {
            final ValueAnimation<Float> animation = this.animation;
            animation.update(deltaTime);

            // Once the animation stops, this call clears all state and writes no final
            // interpolated frame into result.
            if (!animation.isPlaying()) {
                this.from = this.to = this.result = null;
                this.animation = null;
                return;
            }

            float value = animation.getCurrentValue();
            // Only keys present in the start style are visited. A property is blended only when
            // both styles hold it with the same Interpolable class. Everything else, including
            // opacity, color, border radius and image backgrounds, keeps its start value in
            // result.
            for (String name : this.from.properties) {
                Object fromProperty = this.from.properties.get(name);
                Object toProperty = this.to.properties.get(name);
                if (fromProperty instanceof Interpolable && toProperty instanceof Interpolable
                        && fromProperty.getClass() == toProperty.getClass())
                    ((Interpolable) fromProperty).interpolate(value, toProperty, this.result.properties.get(name));
            }
        }
    }

    protected static class BorderImage {

        private final Texture texture;
        /**
         * The cut positions along each axis, in texture pixels. n cuts give n + 1 columns or rows,
         * and null means a single slice covering the whole texture.
         */
        private final short[] sliceX;
        private final short[] sliceY;
        private final float scale;
        private final int color;

        /**
         * Each cell adds six vertices of four floats (x, y, u, v). hashCache records which
         * rectangle these vertices were built for.
         */
        private float[] vertices;
        private int hashCache;

        public BorderImage(Texture texture, short[] sliceX, short[] sliceY, float scale, int color, float alpha) {
            this.texture = texture;
            this.sliceX = sliceX;
            this.sliceY = sliceY;
            this.scale = scale;
            this.color = ColorUtils.setAlpha(color, alpha);
        }

        private void updateVertices(float offsetX, float offsetY, float width, float height) {
            final short sourceWidth = this.texture.getWidth();
            final short sourceHeight = this.texture.getHeight();

            final int sliceCountX = (this.sliceX != null ? this.sliceX.length : 0) + 1;
            final int sliceCountY = (this.sliceY != null ? this.sliceY.length : 0) + 1;

            final float[] sliceXList = new float[sliceCountX];
            final float[] sliceYList = new float[sliceCountY];

            // Only odd-indexed slices stretch, so there are count/2 of them; the even slices keep
            // their scaled size.
            final int stretchCountX = sliceCountX / 2;
            final int stretchCountY = sliceCountY / 2;

            if (this.sliceX != null) {
                float stretchX; // The pixels added to each stretched slice.
                for (int index = 0; index < sliceCountX; index++) {
                    // Each entry starts as the scaled far edge of its slice, with the last one
                    // ending at the texture width.
                    sliceXList[index] = (index < this.sliceX.length ? this.sliceX[index] : sourceWidth) * this.scale;
                }
                // Example: texture width 30, cuts {10, 20}, scale 1 and width 100 give edges {10,
                // 20, 30} and a stretch of 70. Slice 1 shifts itself and every later edge, giving
                // {10, 90, 100}, so the middle column fills 10–90.
                stretchX = width - sliceXList[sliceXList.length - 1];
                stretchX /= stretchCountX;
                for (int index = 0; index < sliceCountX; index++) {
                    if (index % 2 > 0) {
                        for (int counter = index; counter < sliceCountX; counter++) {
                            sliceXList[counter] += stretchX;
                        }
                    }
                }
            } else {
                // With no cuts, one column covers the whole width.
                sliceXList[0] = width;
            }

            if (this.sliceY != null) {
                float stretchY; // The pixels added to each stretched slice.
                for (int index = 0; index < sliceCountY; index++) {
                    sliceYList[index] = (index < this.sliceY.length ? this.sliceY[index] : sourceHeight) * this.scale;
                }
                // The same stretching as on the x axis, applied to the rows.
                stretchY = height - sliceYList[sliceYList.length - 1];
                stretchY /= stretchCountY;
                for (int index = 0; index < sliceCountY; index++) {
                    if (index % 2 > 0) {
                        for (int counter = index; counter < sliceCountY; counter++) {
                            sliceYList[counter] += stretchY;
                        }
                    }
                }
            } else {
                sliceYList[0] = height;
            }

            final FloatList vertexList = new FloatList();
            for (int y = 0; y < sliceCountY; y++) {
                // Texture coordinates come from the unscaled cut positions divided by the texture
                // size, while the screen positions come from the stretched edge lists. The corners
                // keep their pixels and only the odd slices stretch the image.
                final float s0 = y <= 0 || this.sliceY == null ? 0 : this.sliceY[y - 1];
                final float s1 = this.sliceY == null || y >= this.sliceY.length ? sourceHeight : this.sliceY[y];
                final float v0 = s0 / sourceHeight;
                final float v1 = s1 / sourceHeight;
                final float dy0 = y <= 0 ? 0 : sliceYList[y - 1];
                final float dy1 = sliceYList[y];
                for (int x = 0; x < sliceCountX; x++) {
                    final float s2 = x <= 0 || this.sliceX == null ? 0 : this.sliceX[x - 1];
                    final float s3 = this.sliceX == null || x >= this.sliceX.length ? sourceWidth : this.sliceX[x];
                    final float u0 = s2 / sourceWidth;
                    final float u1 = s3 / sourceWidth;
                    final float dx0 = x <= 0 ? 0 : sliceXList[x - 1];
                    final float dx1 = sliceXList[x];

                    // First triangle
                    vertexList.add(dx0 + offsetX, dy0 + offsetY, u0, v0);
                    vertexList.add(dx0 + offsetX, dy1 + offsetY, u0, v1);
                    vertexList.add(dx1 + offsetX, dy0 + offsetY, u1, v0);

                    // Second triangle
                    vertexList.add(dx1 + offsetX, dy0 + offsetY, u1, v0);
                    vertexList.add(dx0 + offsetX, dy1 + offsetY, u0, v1);
                    vertexList.add(dx1 + offsetX, dy1 + offsetY, u1, v1);
                }
            }
            this.vertices = vertexList.toArray();
        }

        public void onDraw(GLCanvas canvas, float x, float y, float width, float height) {
            // The rectangle is truncated to shorts before hashing, so changes smaller than a whole
            // unit reuse the vertices built for the earlier rectangle. The texture and slices are
            // final, so only the rectangle can trigger a rebuild.
            int hashCode = Objects.hash((short)x, (short)y, (short)width, (short)height);
            if (hashCode != this.hashCache) {
                updateVertices(x, y, width, height);
                this.hashCache = hashCode;
            }
            // The color, with its alpha, is passed along with the cached mesh on every draw.
            canvas.drawMesh(this.vertices, this.texture, this.color);
        }
    }

    //endregion
}
