/*
 * A drawable, touchable layout node that keeps its pressed, selected, focused, visible, group,
 * draw-request and drawing state as bits of one byte and paints itself and its widget descendants
 * onto a GLCanvas. Drawing is driven from the root: requestDraw on any widget sets the request bit
 * on the topmost BoxWidget, the root's draw turns it into the drawing bit for the length of the
 * pass, and descendants paint only while that bit is set. Each widget picks a style from its style
 * list or its own style, paints shadow, background, border and border image, clips its children
 * for non-visible overflow, and draws a scroll thumb. A Scroller, created on the first draw in a
 * scrolling overflow mode, turns touch moves into scroll offsets, and clicking a child of a
 * selectable-group parent makes it that parent's only selected child.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.ArrayList;

public class BoxWidget extends FlexLayout {
    /**
     * Used when there is no style list, or when the list's default style is null.
     */
    public final WidgetStyle style = new WidgetStyle();

    protected final Context context;

    protected WidgetStyleList styleList;
    protected WidgetStyle currentDrawStyle;

    /**
     * Each mask is one bit of flags; the highest, 0x40, still fits in a byte.
     */
    private static final byte FLAG_PRESSED = 0x0001;
    private static final byte FLAG_SELECTED = 0x0002;
    private static final byte FLAG_FOCUSED = 0x0004;
    private static final byte FLAG_VISIBLE = 0x0008;
    private static final byte FLAG_SELECTABLE_GROUP = 0x0010;
    private static final byte FLAG_REQUEST_DRAW = 0x0020;
    private static final byte FLAG_DRAWING = 0x0040;

    /**
     * Starts at 0, so every flag is cleared until init sets the visible bit.
     */
    private byte flags;
    private Scroller scroller;

    public BoxWidget(Context context) {
        super();

        this.context = context;

        init();
    }

    public BoxWidget(Context context, float width, float height) {
        super(width, height);

        this.context = context;

        init();
    }


    public BoxWidget(Context context, float width, String height) {
        super(width, height);

        this.context = context;

        init();
    }

    public BoxWidget(Context context, String width, float height) {
        super(width, height);

        this.context = context;

        init();
    }

    public BoxWidget(Context context, String width, String height) {
        super(width, height);

        this.context = context;

        init();
    }

    /**
     * Called from every constructor after context is set; overrides must call super or the widget
     * stays hidden.
     */
    protected void init() {
        setVisible(true);
    }

    /**
     * Makes widget and its children visible, or hidden, so that it is drawn on the screen,
     * at the time of the next render.
     */
    public void setVisible(boolean visible) {
        setFlag(FLAG_VISIBLE, visible);
        // Only marks the root; nothing repaints until the root's next draw call.
        requestDraw();
    }

    public boolean isVisible() {
        return isFlag(FLAG_VISIBLE);
    }

    /**
     * Returns false if this widget or any ancestor is hidden, or if the widget lies
     * outside the bounds of an ancestor that clips its overflow.
     */
    public boolean isVisibleToDraw() {
        if (!isVisible()) {
            return false;
        }

        // Climbs every ancestor, including plain FlexLayouts, which can clip but have no
        // visibility flag.
        FlexLayout parent = this.parent;

        while (parent != null) {
            if (parent instanceof BoxWidget && !((BoxWidget) parent).isVisible()) {
                return false;
            }

            // Each axis test asks whether one right or bottom edge lies inside the other span:
            // widget x 0 width 50 against parent x 20 width 100 gives 20 <= 50 <= 120, so X
            // overlaps.
            if (parent.overflow != Overflow.VISIBLE) {
                boolean intersectsX = false, intersectsY = false;

                if (parent.overflow == Overflow.SCROLL_X || parent.overflow == Overflow.HIDDEN) {
                    final float righta = getX() + getOuterWidth(false);
                    final float rightb = parent.getX() + parent.getOuterWidth(false);
                    intersectsX = (getX() <= rightb && rightb <= righta) || (parent.getX() <= righta && righta <= rightb);
                }

                if (parent.overflow == Overflow.SCROLL_Y || parent.overflow == Overflow.HIDDEN) {
                    final float bottoma = getY() + getOuterHeight(false);
                    final float bottomb = parent.getY() + parent.getOuterHeight(false);
                    intersectsY = (getY() <= bottomb && bottomb <= bottoma) || (parent.getY() <= bottoma && bottoma <= bottomb);
                }

                // HIDDEN needs overlap on both axes, while each scroll mode checks only its own
                // axis.
                if ((parent.overflow == Overflow.HIDDEN && (!intersectsX || !intersectsY)) ||
                        (parent.overflow == Overflow.SCROLL_X && !intersectsX) ||
                        (parent.overflow == Overflow.SCROLL_Y && !intersectsY)) {
                    return false;
                }
            }

            parent = parent.parent;
        }

        return true;
    }

    /**
     * Returns the topmost BoxWidget ancestor, or this widget if there is none.
     */
    public BoxWidget getRoot() {
        // Keeps the last BoxWidget met while climbing, so plain layouts above it are skipped and
        // the topmost widget wins.
        BoxWidget root = this;
        FlexLayout parent = this.parent;
        while (parent != null) {
            if (parent instanceof BoxWidget) {
                root = (BoxWidget) parent;
            }
            parent = parent.parent;
        }
        return root;
    }

    /**
     * The root may draw only when a redraw was requested; any other widget only while its root is
     * mid-pass; both also need isVisibleToDraw.
     */
    public boolean isCanDraw() {
        boolean requested, drawing;
        final BoxWidget root = getRoot();

        if (root == this) {
            requested = root.isFlag(FLAG_REQUEST_DRAW);
            return requested && isVisibleToDraw();
        }

        drawing = root.isFlag(FLAG_DRAWING);
        return drawing && isVisibleToDraw();
    }

    /**
     * Marks the root widget to be redrawn at the next render.
     */
    public void requestDraw() {
        // Marks the root rather than this widget because isCanDraw reads only the root's request
        // bit.
        getRoot().setFlag(FLAG_REQUEST_DRAW, true);
    }

    /**
     * Updates the layout and requests a redraw.
     */
    @Override
    public void requestLayoutUpdate() {
        super.requestLayoutUpdate();
        requestDraw();
    }

    public WidgetStyleList getStyleList() {
        return styleList;
    }

    public void setStyleList(WidgetStyleList styleList) {
        this.styleList = styleList;
    }

    private void setFlag(byte mask, boolean enable) {
        if (enable) {
            this.flags |= mask;
        } else {
            // The compound assignment narrows the int result of the complement back to byte,
            // clearing just the masked bits.
            this.flags &= (~mask);
        }
    }

    private boolean isFlag(byte mask) {
        return (this.flags & mask) != 0;
    }

    /**
     * Makes selection mutually exclusive among the children of this widget.
     */
    public void setSelectableGroup(boolean selectableGroup) {
        setFlag(FLAG_SELECTABLE_GROUP, selectableGroup);
    }

    /**
     * Synchronized with draw, which clears the pressed state at the end of a pass.
     */
    public synchronized void setPressed(boolean pressed) {
        final boolean oldValue = isPressed();
        setFlag(FLAG_PRESSED, pressed);

        // The transition logic runs whenever the widget was not already pressed, whatever the new
        // value.
        if (styleList != null && !oldValue) {
            WidgetStyle fromStyle, toStyle;

            if (styleList.defaultStyle != null) {
                fromStyle = styleList.defaultStyle;
            } else {
                fromStyle = style;
            }

            if (styleList.pressedStyle != null) {
                toStyle = styleList.pressedStyle;
            } else {
                toStyle = fromStyle;
            }

            // Without a pressed style the target is the starting style, so that style's own
            // transition is used.
            final WidgetStyle.Transition transition = toStyle.getTransition();

            if (transition != null && !transition.isStarted()) {
                final WidgetStyle selectedStyle = styleList.selectedStyle != null ? styleList.selectedStyle : fromStyle;

                // A selected widget animates from its selected style, matching what draw shows
                // before the press.
                transition.start(isSelected() ? selectedStyle : fromStyle, toStyle);
            }
        }
    }

    /**
     * Returns whether the widget is currently being pressed.
     */
    public boolean isPressed() {
        return isFlag(FLAG_PRESSED);
    }

    /**
     * Sets whether this widget is selected.
     */
    public synchronized void setSelected(boolean selected) {
        setFlag(FLAG_SELECTED, selected);
    }

    /**
     * Returns whether this widget is selected.
     */
    public boolean isSelected() {
        return isFlag(FLAG_SELECTED);
    }

    /**
     * Sets whether this widget has focus.
     */
    public void setFocused(boolean focused) {
        setFlag(FLAG_FOCUSED, focused);
    }

    /**
     * Returns whether this widget is focused.
     */
    public boolean isFocused() {
        return isFlag(FLAG_FOCUSED);
    }

    /**
     * Deselects all group children.
     */
    private void deselectAllChildren() {
        // Only direct BoxWidget children are cleared; deeper descendants keep their selection.
        for (final FlexLayout child : children) {
            if (child instanceof BoxWidget) {
                ((BoxWidget) child).setSelected(false);
            }
        }
    }

    /**
     * Called when a click event occurs.
     */
    @Override
    public void onClick() {
        // Selection is updated before super.onClick runs.
        if (parent instanceof BoxWidget) {
            final BoxWidget group = (BoxWidget) parent;
            if (group.isFlag(FLAG_SELECTABLE_GROUP)) {
                group.deselectAllChildren();
                setSelected(true);
                requestDraw();
            }
        }
        super.onClick();
    }

    @Override
    public boolean dispatchTouchEvent(TouchEvent<FlexLayout> event) {
        // Hidden widgets refuse touches without handing them to the base class.
        if (!isVisible()) {
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Event triggered when layout is touched.
     */
    @Override
    public void onTouch(TouchEvent event) {
        super.onTouch(event);

        // The scroller exists only after a draw in a scrolling overflow mode, so earlier touches
        // do not scroll.
        if (scroller != null) {
            switch (event.type) {
                case TOUCH_DOWN: {
                    if (overflow == Overflow.SCROLL_X) {
                        // The limit is refreshed on every touch down, so content size changes
                        // since the last gesture are honoured.
                        scroller.setMaxOffset(getScrollMaxLeft());
                    }

                    if (overflow == Overflow.SCROLL_Y) {
                        scroller.setMaxOffset(getScrollMaxTop());
                    }

                    scroller.beginMove(event.x, event.y);
                }
                break;

                case TOUCH_MOVE: {
                    // The offset is applied and a redraw requested only when move returns true.
                    if (scroller.move(event.x, event.y)) {
                        if (overflow == Overflow.SCROLL_X) {
                            setScrollLeft(scroller.getOffset());
                        }

                        if (overflow == Overflow.SCROLL_Y) {
                            setScrollTop(scroller.getOffset());
                        }

                        requestDraw();
                    }
                }
                break;

                case TOUCH_UP: {
                    if (scroller.endMove()) {
                        requestDraw();
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the nearest BoxWidget descendants, looking through plain layouts.
     */
    private static void deepDraw(float deltaTime, GLCanvas canvas, ArrayList<FlexLayout> children) {
        // Recurses only through plain layouts; each BoxWidget draws its own subtree, so recursion
        // stops there.
        for (FlexLayout element : children) {
            if (element instanceof BoxWidget) {
                ((BoxWidget) element).draw(deltaTime, canvas);
            } else if (!element.children.isEmpty()) {
                deepDraw(deltaTime, canvas, element.children);
            }
        }
    }

    public synchronized void draw(float deltaTime, GLCanvas canvas) {
        boolean scissor = false;
        final boolean canDraw = isCanDraw();

        // Only the root opens a pass: setting DRAWING lets descendants pass isCanDraw, and
        // clearing REQUEST first lets a requestDraw made during the pass, such as by a running
        // transition, schedule the next pass.
        if (getRoot() == this && canDraw) {
            setFlag(FLAG_DRAWING, true);
            setFlag(FLAG_REQUEST_DRAW, false);
        }

        if (canDraw) {
            final float x = getX(), y = getY(), width = getOuterWidth(false), height = getOuterHeight(false);

            // Precedence is a started pressed transition, then the selected style, then the
            // default style, then the widget's own style.
            WidgetStyle drawStyle = style;
            if (styleList != null) {
                if (styleList.defaultStyle != null) {
                    drawStyle = styleList.defaultStyle;
                }

                if (isSelected() && styleList.selectedStyle != null) {
                    drawStyle = styleList.selectedStyle;
                }

                if (styleList.pressedStyle != null) {
                    final WidgetStyle.Transition transition = styleList.pressedStyle.getTransition();
                    if (transition != null && transition.isStarted()) {
                        // The frame shows the result before this deltaTime is applied, and
                        // requestDraw keeps frames coming while the transition is started.
                        drawStyle = transition.result;
                        transition.update(deltaTime);
                        requestDraw();
                    }
                }
            }
            currentDrawStyle = drawStyle;

            // Saved alpha is restored before the children draw, so this style's opacity affects
            // only this widget's own box.
            final float alpha = canvas.getGlobalAlpha();
            final float borderRadius = drawStyle.getBorderRadius();

            canvas.setGlobalAlpha(drawStyle.getOpacity());

            final WidgetStyle.BoxShadow boxShadow = drawStyle.getBoxShadow();
            if (boxShadow != null) {
                boxShadow.onDraw(canvas, x, y, width, height, borderRadius);
            }

            final WidgetStyle.Background background = drawStyle.getBackground();
            float borderWidth = getBorderWidth();
            int borderColor = drawStyle.getBorderColor();
            // A zero border colour disables the border, and the fill then covers the full uninset
            // rectangle.
            if (borderColor == 0) {
                borderWidth = 0;
            }

            // The transform wraps only the background fill, not the border or border image.
            if (background != null) {
                final WidgetStyle.Transform transform = drawStyle.getTransform();
                if (transform != null) {
                    transform.onBeginDraw(canvas, x, y, width, height);
                }

                canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
                background.onDraw(canvas, x, y, width, height);
                drawShape(canvas, x, y, width, height, borderRadius, borderWidth);

                if (transform != null) {
                    transform.onEndDraw(canvas);
                }
            }

            if (borderWidth > 0) {
                // 0.003921569 is 1/255, turning the colour's 0–255 alpha into 0–1; alpha 128 gives
                // about 0.502.
                canvas.setColor(borderColor, 0.003921569f * Color.alpha(borderColor));
                canvas.setStrokeWidth(borderWidth);
                canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
                drawShape(canvas, x, y, width, height, borderRadius, borderWidth);
                canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
            }

            final WidgetStyle.BorderImage borderImage = drawStyle.getBorderImage();
            if (borderImage != null) {
                borderImage.onDraw(canvas, x, y, width, height);
            }

            // The scissor stays active through the children's drawing and is restored only after
            // deepDraw.
            if (overflow == Overflow.SCROLL_X || overflow == Overflow.SCROLL_Y || overflow == Overflow.HIDDEN) {
                scissor = true;
                canvas.save();
                canvas.scissor(x, y, width, height);
                canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);

                if (overflow == Overflow.SCROLL_X) {
                    if (scroller == null) {
                        scroller = new Scroller();
                    }

                    // A scroller reused after the overflow axis changed is switched to the new
                    // axis.
                    if (scroller.getDirection() == 'Y') {
                        scroller.setDirection('X');
                    }

                    // When autoScroll returns true the offset is applied and another frame
                    // requested.
                    if (scroller.autoScroll()) {
                        setScrollLeft(scroller.getOffset());
                        requestDraw();
                    }
                } else if (overflow == Overflow.SCROLL_Y) {
                    if (scroller == null) {
                        scroller = new Scroller();
                    }

                    if (scroller.getDirection() == 'X') {
                        scroller.setDirection('Y');
                    }

                    if (scroller.autoScroll()) {
                        setScrollTop(scroller.getOffset());
                        requestDraw();
                    }
                }
            }

            canvas.setGlobalAlpha(alpha);
        }

        // Children are visited whenever this widget is visible, even if it cannot draw itself;
        // each child checks isCanDraw on its own.
        if (isVisible()) {
            deepDraw(deltaTime, canvas, children);
        }

        if (canDraw) {
            if (scissor) {
                canvas.restore();
            }

            // Drawn after the children and after the clip is restored, so the thumb sits above the
            // content.
            drawScrollThumb(canvas);
        }

        // Pressed lasts one pass: a click sets it and the end of the next draw clears it, while
        // any started transition keeps running.
        if (isPressed()) {
            setPressed(false);
        }

        // Closing the pass makes later draw calls on descendants, made outside the root's pass,
        // draw nothing.
        if (getRoot() == this) {
            setFlag(FLAG_DRAWING, false);
        }
    }

    /**
     * Draws the widget's rectangle inset by half the border width.
     */
    protected void drawShape(GLCanvas canvas, float x, float y, float width, float height, float borderRadius, float borderWidth) {
        // Inset by half the border so a stroke centred on the edge stays inside: x 0, width 100,
        // border 4 gives a rect at 2 of width 96, stroked across 0–4 and 96–100.
        final float border = borderWidth * 0.5f;
        if (borderRadius > 0) {
            canvas.drawRoundRect(x + border, y + border, width - borderWidth, height - borderWidth, borderRadius);
        } else {
            canvas.drawRect(x + border, y + border, width - borderWidth, height - borderWidth);
        }
    }

    private void drawScrollThumb(GLCanvas canvas) {
        if (overflow == Overflow.SCROLL_X) {
            final float thumbWidth = getScrollThumbWidth();

            if (thumbWidth > 0) {
                final float y = getY(), height = getOuterHeight(false), thumbX = getScrollThumbX();

                // The thumb is 8 units thick and placed 10 from the far edge, leaving a 2-unit
                // gap.
                canvas.setBoxGradient(thumbX, y + height - 10, thumbWidth, 8, 4, 1, 0x757575, 0x616161, 1, 0);
                canvas.drawRect(thumbX, y + height - 10, thumbWidth, 8);
            }
        } else if (overflow == Overflow.SCROLL_Y) {
            final float thumbHeight = getScrollThumbHeight();

            if (thumbHeight > 0) {
                final float x = getX(), width = getOuterWidth(false), thumbY = getScrollThumbY();

                canvas.setBoxGradient(x + width - 10, thumbY, 8, thumbHeight, 4, 1, 0x757575, 0x616161, 1, 0);
                canvas.drawRect(x + width - 10, thumbY, 8, thumbHeight);
            }
        }
    }
}
