/*
 * A box widget that draws a texture inside its border and padding, applying the current style's
 * opacity, transform and tint. Setting a texture requests a layout update. During layout, a widget
 * whose width and height are both automatic takes the texture's pixel size, and a widget with only
 * one automatic side copies the other side. Attaching a click listener also installs a pressed
 * style, and a click then marks the widget pressed and redraws it before the base click handling
 * runs.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public class ImageWidget extends BoxWidget {

    private Texture texture;

    public ImageWidget(Context context) {
        super(context);
    }

    public ImageWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public ImageWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    public ImageWidget(Context context, String width, float height) {
        super(context, width, height);
    }

    public ImageWidget(Context context, float width, String height) {
        super(context, width, height);
    }

    @Override
    protected void init() {
        super.init();
        style.setTint(0xffffff);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        requestLayoutUpdate();
    }

    @Override
    public void setOnClickListener(@Nullable FlexLayout.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // The pressed style is created only when no style list exists yet, so a list set earlier
        // is kept. It adds a tint of 0 in ADD mode with a 250 ms quint ease-in transition.
        if (styleList == null) {
            styleList = new WidgetStyleList();
            styleList.pressedStyle = new WidgetStyle()
                    .setTint(0, GLCanvas.TintMode.ADD)
                    .setTransition(250, Easing.quintEaseIn, new float[]{0.75f, 1});
        }
    }

    @Override
    public void onClick() {
        // Pressed feedback shows only when a listener is attached; the base onClick runs in either
        // case.
        if (onClickListener != null) {
            setPressed(true);
            requestDraw();
        }
        super.onClick();
    }

    @Override
    public synchronized void draw(float deltaTime, @NonNull GLCanvas canvas) {
        // isCanDraw is read before super.draw, so the texture is drawn according to the state at
        // the start of this call.
        boolean canDrawChildren = isCanDraw();
        super.draw(deltaTime, canvas);
        if (canDrawChildren) {
            float marginLeft = getBorderWidth() + getPaddingLeft();
            float marginRight = getBorderWidth() + getPaddingRight();
            float marginTop = getBorderWidth() + getPaddingTop();
            float marginBottom = getBorderWidth() + getPaddingBottom();
            float x = getX();
            float y = getY();
            float width = getWidth();
            float height = getHeight();
            WidgetStyle drawStyle = currentDrawStyle;
            // The caller's global alpha is saved and restored at the end, so the style's opacity
            // applies only to this image.
            float globalAlpha = canvas.getGlobalAlpha();
            canvas.setGlobalAlpha(drawStyle.getOpacity());
            WidgetStyle.Transform transform = drawStyle.getTransform();
            if (transform != null) {
                transform.onBeginDraw(canvas, x, y, width, height);
            }
            // The image rectangle is the box minus border and padding on each side; a 100 px width
            // with a 2 px border and 8 px padding on each side leaves 80 px.
            float drawWidth = width - marginLeft - marginRight;
            float drawHeight = height - marginTop - marginBottom;
            WidgetStyle.Tint tint = drawStyle.getTint();
            if (tint != null) {
                canvas.drawImage(texture, x + marginLeft, y + marginTop, drawWidth, drawHeight, tint.color, 1, tint.mode);
            } else {
                canvas.drawImage(texture, x + marginLeft, y + marginTop, drawWidth, drawHeight);
            }
            if (transform != null) {
                transform.onEndDraw(canvas);
            }
            canvas.setGlobalAlpha(globalAlpha);
        }
    }

    @Override
    protected void computeChildDimension(float viewWidth, float viewHeight, float computedWidth, float computedHeight,
                                         FlexLayout.ContentDirection parentDirection, @NonNull AtomicReference<Float> width,
                                         @NonNull AtomicReference<Float> height) {
        super.computeChildDimension(viewWidth, viewHeight, computedWidth, computedHeight,
                parentDirection, width, height);
        // After the base sizing, an automatic side copies the other side when that side is
        // positive: a widget 64 px wide with an automatic height becomes 64 px tall. Width is
        // checked first, so when both sides are automatic and the height is positive, width takes
        // the height and height then takes that same value.
        if (isAutoWidth() && height.get() > 0) width.set(height.get());
        if (isAutoHeight() && width.get() > 0) height.set(width.get());
    }

    @Override
    public void onUpdateLayout() {
        if (texture != null) {
            // The texture's pixel size becomes the widget size only when both sides are automatic,
            // and this happens before the base layout runs.
            if (isAutoWidth() && isAutoHeight()) {
                setWidth(texture.getWidth());
                setHeight(texture.getHeight());
            }
        }
        super.onUpdateLayout();
    }
}
