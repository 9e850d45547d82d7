/*
 * Arranges a tree of rectangular boxes in the style of flexbox. Each node places its children
 * along a row or column, sizes percentage and "auto" children from the space left over, and moves
 * absolute children to a corner or the centre. Sizes, paddings and margins live in a shared
 * key-value store, and every setter marks the node, its ancestors and its descendants as needing
 * layout. Calling update() on the root runs three recursive passes in a fixed order (reset derived
 * sizes, compute sizes, compute positions) and then refreshes world coordinates from the top down.
 * Clicks are routed by world coordinates from a node down to its children.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * A simple implementation of the Flexbox algorithm.
 */
public class FlexLayout implements com.pelmerio.bricks3dengine.core.Cloneable<FlexLayout> {
    /**
     * Offset from the parent's world position, written only by the parent's layout passes.
     */
    private final Vector2 position = new Vector2();
    /**
     * Screen position: this node's position plus the parent's world position. It is refreshed by
     * updateWorldPosition and read by getX and getY for hit testing.
     */
    private final Vector2 worldPosition = new Vector2();
    private String name = "";

    private final ArrayList<FlexLayout> children = new ArrayList<>();
    private FlexLayout parent;

    private ContentDirection contentDirection;
    private Alignment justifyContent;
    private Alignment alignContent;
    private PositionType positionType;
    private AlignSelf alignSelf;

    /**
     * Holds width and height, the parsed string sizes under dimenX and dimenY, and the four
     * paddings and margins. When dimenX or dimenY is present, layout derives that width or height
     * instead of treating it as fixed.
     */
    private final ContentValues properties;

    /**
     * Starts true so that the first update() lays the node out.
     */
    private boolean layoutNeedsUpdate = true;

    private OnClickListener onClickListener;

    /**
     * The four constructors differ only in which setWidth and setHeight overloads they call: a
     * float fixes the size, while a string leaves it to the parent's layout.
     */
    public FlexLayout(float width, float height) {
        this.contentDirection = ContentDirection.ROW;
        this.justifyContent = Alignment.START;
        this.alignContent = Alignment.START;
        this.positionType = PositionType.RELATIVE;
        this.alignSelf = AlignSelf.LEFT_TOP;
        this.properties = new ContentValues();

        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(float width, String height) {
        this.contentDirection = ContentDirection.ROW;
        this.justifyContent = Alignment.START;
        this.alignContent = Alignment.START;
        this.positionType = PositionType.RELATIVE;
        this.alignSelf = AlignSelf.LEFT_TOP;
        this.properties = new ContentValues();

        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(String width, float height) {
        this.contentDirection = ContentDirection.ROW;
        this.justifyContent = Alignment.START;
        this.alignContent = Alignment.START;
        this.positionType = PositionType.RELATIVE;
        this.alignSelf = AlignSelf.LEFT_TOP;
        this.properties = new ContentValues();

        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(String width, String height) {
        this.contentDirection = ContentDirection.ROW;
        this.justifyContent = Alignment.START;
        this.alignContent = Alignment.START;
        this.positionType = PositionType.RELATIVE;
        this.alignSelf = AlignSelf.LEFT_TOP;
        this.properties = new ContentValues();

        setWidth(width);
        setHeight(height);
    }

    /**
     * Both axes start as "auto", so the parent's layout sizes this node from its content.
     */
    public FlexLayout() {
        this(
                "auto",
                "auto"
        );
    }

    /**
     * Bounds are exclusive, so a point on an edge misses. World coordinates reflect the last
     * update(), and getWidth is the stored width, which stays 0 for a string-sized node until a
     * parent has laid it out.
     */
    public boolean containsPoint(float x, float y) {
        return x > getX() && x < getX() + getWidth() && y > getY() && y < getY() + getHeight();
    }

    /**
     * Children are tried only when this node contains the point and its listener, if set, returns
     * true. Each child then tests the same coordinates against its own bounds, so overlapping
     * children can all be hit, in list order.
     */
    public void performClick(float x, float y) {
        boolean containsPoint = containsPoint(x, y);

        if (containsPoint) {
            if (this.onClickListener == null || this.onClickListener.onClick(this)) {
                for (FlexLayout child : children) {
                    child.performClick(x, y);
                }
            }
        }
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Must run on a parent before its children, because it reads the parent's cached world
     * position; the recursion keeps that order when started from the root.
     */
    private void updateWorldPosition() {
        worldPosition.copy(position);

        if (this.parent != null) {
            worldPosition.add(this.parent.worldPosition);
        }

        for (FlexLayout child : children) {
            child.updateWorldPosition();
        }
    }

    /**
     * Adding a node that this parent already owns does nothing. Otherwise the node is first
     * detached from its old parent, so it sits in only one children list.
     */
    public void addChild(FlexLayout child) {
        if (child == null || child.parent == this) {
            return;
        }

        child.remove();
        child.parent = this;

        children.add(child);
        requestLayoutUpdate();
    }

    /**
     * Ignores nodes that belong to another parent. This node is marked for layout because its
     * content size has changed.
     */
    public void removeChild(FlexLayout child) {
        if (child == null || child.parent != this) {
            return;
        }

        child.parent = null;
        children.remove(child);
        requestLayoutUpdate();
    }

    public void remove() {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
    }

    /**
     * Returns null rather than throwing for an index outside the list.
     */
    public FlexLayout getChildAt(int index) {
        return index < 0 || index >= children.size() ? null : children.get(index);
    }

    /**
     * Returns the first direct child with that name; grandchildren are not searched.
     */
    public FlexLayout getChildByName(String name) {
        for (FlexLayout child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }

        return null;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ContentDirection getContentDirection() {
        return contentDirection;
    }

    public void setContentDirection(ContentDirection contentDirection) {
        this.contentDirection = contentDirection;
        requestLayoutUpdate();
    }

    public Alignment getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(Alignment justifyContent) {
        this.justifyContent = justifyContent;
        requestLayoutUpdate();
    }

    public Alignment getAlignContent() {
        return alignContent;
    }

    public void setAlignContent(Alignment alignContent) {
        this.alignContent = alignContent;
        requestLayoutUpdate();
    }

    public PositionType getPositionType() {
        return positionType;
    }

    public void setPositionType(PositionType positionType) {
        this.positionType = positionType;
        requestLayoutUpdate();
    }

    public AlignSelf getAlignSelf() {
        return alignSelf;
    }

    public void setAlignSelf(AlignSelf alignSelf) {
        this.alignSelf = alignSelf;
        requestLayoutUpdate();
    }

    /**
     * Marks the whole ancestor chain, so an update() started at the root lays out again. Every
     * descendant is marked too, because their derived sizes depend on this node.
     */
    public void requestLayoutUpdate() {
        layoutNeedsUpdate = true;

        for (FlexLayout p = parent; p != null; p = p.parent) {
            p.layoutNeedsUpdate = true;
        }

        for (FlexLayout child : children) {
            child.requestLayoutUpdate();
        }
    }

    /**
     * World positions are refreshed on every call, even when the layout is current, so position
     * changes elsewhere in the tree are picked up.
     */
    public void update() {
        if (layoutNeedsUpdate) {
            updateLayout();
        }

        updateWorldPosition();
    }

    /**
     * Order matters: sizes are reset before they are recomputed, so auto sizes are summed from
     * fresh content, and positions read the widths the second pass produced. Only this node's flag
     * is cleared.
     */
    public void updateLayout() {
        resetChildrenDimension();
        computeChildrenDimension();
        computeChildrenPosition();
        layoutNeedsUpdate = false;
    }

    /**
     * Padding is subtracted from a fixed width. If the result is not positive, including a derived
     * width still at 0, the content width of the relative children with their margins is used
     * instead. Example: width 100 with padding 10 on each side gives 80.
     */
    public float getInnerWidth() {
        float width = properties.getFloat("width", 0) - getPaddingLeft() - getPaddingRight();
        return width > 0 ? width : sumChildrenWidth(true);
    }

    public float getInnerHeight() {
        float height = properties.getFloat("height", 0) - getPaddingTop() - getPaddingBottom();
        return height > 0 ? height : sumChildrenHeight(true);
    }

    /**
     * A width of 0 counts as derived, so the box wraps its relative children plus padding.
     * Example: children 40 and 60 wide with padding 5 on each side give 110, plus this node's
     * margins when asked.
     */
    public float getOuterWidth(boolean includeMargin) {
        float width = properties.getFloat("width", 0);

        return (width > 0 ? width : (sumChildrenWidth(true) + getPaddingLeft() + getPaddingRight()))
                + (includeMargin ? getMarginLeft() + getMarginRight() : 0);
    }

    public float getOuterHeight(boolean includeMargin) {
        float height = properties.getFloat("height", 0);

        return (height > 0 ? height : (sumChildrenHeight(true) + getPaddingTop() + getPaddingBottom()))
                + (includeMargin ? getMarginTop() + getMarginBottom() : 0);
    }


    /**
     * Returns only the stored value, which is 0 for a derived width until a parent's layout fills
     * it in.
     */
    public float getWidth() {
        return properties.getFloat("width", 0);
    }

    /**
     * Stores the parsed fraction and zeroes the width so that the next layout derives it.
     */
    public void setWidth(String width) {
        properties.put("dimenX", parseDimension(width));
        properties.put("width", 0.0f);
        requestLayoutUpdate();
    }

    /**
     * Negative widths are clamped to 0. Removing dimenX stops layout from overwriting the value,
     * but a stored 0 still means "wrap content" in the inner and outer size getters.
     */
    public void setWidth(float width) {
        properties.remove("dimenX");
        properties.put("width", Math.max(0, width));
        requestLayoutUpdate();
    }

    public float getHeight() {
        return properties.getFloat("height", 0);
    }

    public void setHeight(String height) {
        properties.put("dimenY", parseDimension(height));
        properties.put("height", 0.0f);
        requestLayoutUpdate();
    }

    public void setHeight(float height) {
        properties.remove("dimenY");
        properties.put("height", Math.max(0, height));
        requestLayoutUpdate();
    }

    public float getX() {
        return worldPosition.x;
    }

    public float getY() {
        return worldPosition.y;
    }

    /**
     * Only relative children count. With the flag set, a child whose width is 0 contributes its
     * own content size; without it, the stored width is used as is, so a derived child that has
     * just been reset adds only its margins.
     */
    private float sumChildrenWidth(boolean includeChildrenMargin) {
        float value = 0;

        for (FlexLayout child : children) {
            if (child.positionType == PositionType.RELATIVE) {
                if (includeChildrenMargin) {
                    value += child.getOuterWidth(true);
                } else {
                    value += child.getWidth() + child.getMarginLeft() + child.getMarginRight();
                }
            }
        }

        return value;
    }

    private float sumChildrenHeight(boolean includeChildrenMargin) {
        float value = 0;

        for (FlexLayout child : children) {
            if (child.positionType == PositionType.RELATIVE) {
                if (includeChildrenMargin) {
                    value += child.getOuterHeight(true);
                } else {
                    value += child.getHeight() + child.getMarginTop() + child.getMarginBottom();
                }
            }
        }

        return value;
    }

    /**
     * Zeroes every derived width and height in the subtree, parents before children, so the size
     * pass starts from content only and old results cannot feed into new ones.
     */
    private void resetChildrenDimension() {
        for (FlexLayout child : children) {
            if (child.properties.containsKey("dimenX")) {
                child.properties.put("width", 0.0f);
            }

            if (child.properties.containsKey("dimenY")) {
                child.properties.put("height", 0.0f);
            }
        }

        for (FlexLayout child : children) {
            child.resetChildrenDimension();
        }
    }

    /**
     * On the main axis, the leftover space is the inner size minus the fixed sizes and margins of
     * the relative children; on the cross axis it is the whole inner size. Example: in a ROW with
     * inner width 300, a fixed 100-wide child and a "50%" child give 300 - 100 = 200, so the
     * second child gets width 100. Two "50%" children would each get half of the same 200.
     */
    private void computeChildrenDimension() {
        float remainingWidth = getInnerWidth();
        float remainingHeight = getInnerHeight();

        if (contentDirection == ContentDirection.ROW || contentDirection == ContentDirection.ROW_REVERSE) {
            remainingWidth -= sumChildrenWidth(false);
        } else if (contentDirection == ContentDirection.COLUMN || contentDirection == ContentDirection.COLUMN_REVERSE) {
            remainingHeight -= sumChildrenHeight(false);
        }

        for (FlexLayout child : children) {
            if (child.properties.containsKey("dimenX")) {
                float dimen = child.properties.getFloat("dimenX");
                // A negative fraction means auto: the child wraps its content, where its own
                // derived grandchildren are still 0 from the reset pass. A fraction of 0, which
                // comes from an unrecognised string, gives width 0.
                child.properties.put("width", dimen >= 0 ? dimen * remainingWidth : child.getOuterWidth(false));
            }
            if (child.properties.containsKey("dimenY")) {
                float dimen = child.properties.getFloat("dimenY");
                child.properties.put("height", dimen >= 0 ? dimen * remainingHeight : child.getOuterHeight(false));
            }
        }

        // Children size their own children only after their own size is set, because that size
        // feeds their inner width.
        for (FlexLayout child : children) {
            child.computeChildrenDimension();
        }
    }

    /**
     * Relative children are packed along the main axis, shifted by justifyContent, and placed on
     * the cross axis by alignContent. Absolute children are positioned afterwards, because the
     * cross-axis pass also writes 0 into them. Example in a ROW: with padding-left 5, a first
     * child with left margin 2, width 50 and right margin 3 sits at x 7, and the next child starts
     * at 60.
     */
    private void computeChildrenPosition() {
        switch (contentDirection) {
            case ROW -> {
                float x = getPaddingLeft();

                for (FlexLayout child : children) {
                    if (child.positionType == PositionType.RELATIVE) {
                        x += child.getMarginLeft();
                        child.position.x = x;
                        x += child.getWidth() + child.getMarginRight();
                    }
                }

                justifyChildrenHorizontally();
                alignChildrenVertically();
            }
            case ROW_REVERSE -> {
                // Packing starts at the right inner edge and walks left, so the first child ends
                // up rightmost. Example: with width 200 and padding-right 10, a 50-wide child with
                // right margin 5 sits at x 135.
                float x = getWidth() - getPaddingRight();

                for (FlexLayout child : children) {
                    if (child.positionType == PositionType.RELATIVE) {
                        x -= child.getWidth() + child.getMarginRight();
                        child.position.x = x;
                        x -= child.getMarginLeft();
                    }
                }

                justifyChildrenHorizontally();
                alignChildrenVertically();
            }
            case COLUMN -> {
                float y = getPaddingTop();

                for (FlexLayout child : children) {
                    if (child.positionType == PositionType.RELATIVE) {
                        y += child.getMarginTop();
                        child.position.y = y;
                        y += child.getHeight() + child.getMarginBottom();
                    }
                }

                justifyChildrenVertically();
                alignChildrenHorizontally();
            }
            case COLUMN_REVERSE -> {
                float y = getHeight() - getPaddingBottom();

                for (FlexLayout child : children) {
                    if (child.positionType == PositionType.RELATIVE) {
                        y -= child.getHeight() + child.getMarginBottom();
                        child.position.y = y;
                        y -= child.getMarginTop();
                    }
                }

                justifyChildrenVertically();
                alignChildrenHorizontally();
            }
        }

        // Recursion runs after this node has placed its own children. A child's layout of its own
        // children uses only its size and theirs, not its position.
        for (FlexLayout child : children) {
            if (child.positionType == PositionType.ABSOLUTE) {
                computeChildAbsolutePosition(child);
            }

            child.computeChildrenPosition();
        }
    }

    /**
     * START leaves the packed positions unchanged. Free space is the inner height minus the
     * children's outer heights. COLUMN moves the children down by that amount, COLUMN_REVERSE
     * (packed at the bottom) moves them up, and CENTER moves half the distance.
     */
    private void justifyChildrenVertically() {
        if (justifyContent != Alignment.END && justifyContent != Alignment.CENTER) {
            return;
        }

        byte multiplyer = (byte) (contentDirection == ContentDirection.COLUMN ? 1 : -1);
        float space = multiplyer * (getInnerHeight() - sumChildrenHeight(true));

        if (justifyContent == Alignment.CENTER) {
            space *= 0.5f;
        }

        for (FlexLayout child : children) {
            if (child.positionType == PositionType.RELATIVE) {
                child.position.y += space;
            }
        }
    }

    /**
     * Works like the vertical case, along x. Example: inner width 300 with children totalling 200
     * shifts by 100 for END or 50 for CENTER in a ROW, and by -100 or -50 in a ROW_REVERSE.
     */
    private void justifyChildrenHorizontally() {
        if (justifyContent != Alignment.END && justifyContent != Alignment.CENTER) {
            return;
        }

        byte multiplyer = (byte) (contentDirection == ContentDirection.ROW ? 1 : -1);
        float space = multiplyer * (getInnerWidth() - sumChildrenWidth(true));

        if (justifyContent == Alignment.CENTER) {
            space *= 0.5f;
        }

        for (FlexLayout child : children) {
            if (child.positionType == PositionType.RELATIVE) {
                child.position.x += space;
            }
        }
    }

    /**
     * Corner positions sit inside the padding and the child's margin. CENTER centres the child in
     * the full box, corrected by half the difference between opposite paddings and margins.
     * Example: width 200, child width 50 and no padding or margin give x 75.
     */
    private void computeChildAbsolutePosition(FlexLayout child) {
        if (child.positionType != PositionType.ABSOLUTE) {
            return;
        }

        float thisWidth = getWidth();
        float thisHeight = getHeight();

        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();
        float paddingLeft = getPaddingLeft();
        float paddingRight = getPaddingRight();

        float x = 0, y = 0;

        if (child.alignSelf == AlignSelf.LEFT_TOP || child.alignSelf == AlignSelf.LEFT_BOTTOM) {
            x = paddingLeft + child.getMarginLeft();
        } else if (child.alignSelf == AlignSelf.RIGHT_TOP || child.alignSelf == AlignSelf.RIGHT_BOTTOM) {
            x = thisWidth - child.getWidth() - paddingRight - child.getMarginRight();
        }

        if (child.alignSelf == AlignSelf.LEFT_TOP || child.alignSelf == AlignSelf.RIGHT_TOP) {
            y = paddingTop + child.getMarginTop();
        } else if (child.alignSelf == AlignSelf.LEFT_BOTTOM || child.alignSelf == AlignSelf.RIGHT_BOTTOM) {
            y = thisHeight - child.getHeight() - paddingBottom - child.getMarginBottom();
        }

        if (child.alignSelf == AlignSelf.CENTER) {
            x = (thisWidth - child.getWidth() + paddingLeft - paddingRight + child.getMarginLeft() - child.getMarginRight()) * 0.5f;
            y = (thisHeight - child.getHeight() + paddingTop - paddingBottom + child.getMarginTop() - child.getMarginBottom()) * 0.5f;
        }

        child.position.x = x;
        child.position.y = y;
    }

    /**
     * Sets y for every child: relative ones by alignContent, and the rest to 0 until the absolute
     * pass overwrites them. Example for CENTER: height 100, a child 20 high and no padding or
     * margin give y 40.
     */
    private void alignChildrenVertically() {
        float thisHeight = getHeight();
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();

        for (FlexLayout child : children) {
            float y = 0;

            if (child.positionType == PositionType.RELATIVE) {
                if (alignContent == Alignment.START) {
                    y = getPaddingTop() + child.getMarginTop();
                } else if (alignContent == Alignment.CENTER) {
                    y = (thisHeight - child.getHeight() + paddingTop - paddingBottom + child.getMarginTop() - child.getMarginBottom()) * 0.5f;
                } else if (alignContent == Alignment.END) {
                    y = thisHeight - child.getHeight() - getPaddingBottom() - child.getMarginBottom();
                }
            }

            child.position.y = y;
        }
    }

    /**
     * Mirrors the vertical pass on x, for column layouts.
     */
    private void alignChildrenHorizontally() {
        float thisWidth = getWidth();
        float paddingLeft = getPaddingLeft();
        float paddingRight = getPaddingRight();

        for (FlexLayout child : children) {
            float x = 0;

            if (child.positionType == PositionType.RELATIVE) {
                if (alignContent == Alignment.START) {
                    x = getPaddingLeft() + child.getMarginLeft();
                } else if (alignContent == Alignment.CENTER) {
                    x = (thisWidth - child.getWidth() + paddingLeft - paddingRight + child.getMarginLeft() - child.getMarginRight()) * 0.5f;
                } else if (alignContent == Alignment.END) {
                    x = thisWidth - child.getWidth() - getPaddingRight() - child.getMarginRight();
                }
            }

            child.position.x = x;
        }
    }

    public void setPadding(float padding) {
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Each setter requests a layout update on its own. Values are stored as given, without
     * clamping.
     */
    public void setPadding(float top, float right, float bottom, float left) {
        setPaddingTop(top);
        setPaddingRight(right);
        setPaddingBottom(bottom);
        setPaddingLeft(left);
    }

    public float getPaddingTop() {
        return properties.getFloat("paddingTop", 0);
    }

    public void setPaddingTop(float paddingTop) {
        properties.put("paddingTop", paddingTop);
        requestLayoutUpdate();
    }

    public float getPaddingRight() {
        return properties.getFloat("paddingRight", 0);
    }

    public void setPaddingRight(float paddingRight) {
        properties.put("paddingRight", paddingRight);
        requestLayoutUpdate();
    }

    public float getPaddingBottom() {
        return properties.getFloat("paddingBottom", 0);
    }

    public void setPaddingBottom(float paddingBottom) {
        properties.put("paddingBottom", paddingBottom);
        requestLayoutUpdate();
    }

    public float getPaddingLeft() {
        return properties.getFloat("paddingLeft", 0);
    }

    public void setPaddingLeft(float paddingLeft) {
        properties.put("paddingLeft", paddingLeft);
        requestLayoutUpdate();
    }

    public void setMargin(float margin) {
        setMargin(margin, margin, margin, margin);
    }

    /**
     * Margins lie outside a child's size, both when packing and when summing content.
     */
    public void setMargin(float top, float right, float bottom, float left) {
        setMarginTop(top);
        setMarginRight(right);
        setMarginBottom(bottom);
        setMarginLeft(left);
    }

    public float getMarginTop() {
        return properties.getFloat("marginTop", 0);
    }

    public void setMarginTop(float marginTop) {
        properties.put("marginTop", marginTop);
        requestLayoutUpdate();
    }

    public float getMarginRight() {
        return properties.getFloat("marginRight", 0);
    }

    public void setMarginRight(float marginRight) {
        properties.put("marginRight", marginRight);
        requestLayoutUpdate();
    }

    public float getMarginBottom() {
        return properties.getFloat("marginBottom", 0);
    }

    public void setMarginBottom(float marginBottom) {
        properties.put("marginBottom", marginBottom);
        requestLayoutUpdate();
    }

    public float getMarginLeft() {
        return properties.getFloat("marginLeft", 0);
    }

    public void setMarginLeft(float marginLeft) {
        properties.put("marginLeft", marginLeft);
        requestLayoutUpdate();
    }

    // Parse string dimension
    // '100%' = 1.0f
    // '50%' = 0.5f
    // 'auto' = -1
    private static float parseDimension(String dimension) {
        // Any string that is not digits followed by a percent sign, such as a decimal percentage,
        // a plain number or one with surrounding spaces, falls through to 0, as does null.
        if (dimension == null) {
            return 0;
        }

        if (dimension.matches("^[0-9]+%$")) {
            return Float.parseFloat(dimension.substring(0, dimension.indexOf("%"))) / 100f;
        }

        if (dimension.equals("auto")) {
            return -1;
        }

        return 0;
    }

    /**
     * Writes straight into the store the layout reads, so changing a layout key here neither marks
     * the layout dirty nor updates dimenX or dimenY.
     */
    public void setProperty(String key, Object property) {
        this.properties.put(key, property);
    }

    public Object getProperty(String key) {
        return this.properties.get(key);
    }

    /**
     * Replaces this node's settings and children with those of the source. The old children are
     * detached without a layout request. The source's children are cloned recursively, so the two
     * trees share no nodes. This node's parent and click listener are left unchanged.
     */
    @Override
    public FlexLayout copy(FlexLayout source) {
        this.name = source.name;
        this.position.copy(source.position);
        this.worldPosition.copy(source.worldPosition);

        this.contentDirection = source.contentDirection;
        this.justifyContent = source.justifyContent;
        this.alignContent = source.alignContent;
        this.alignSelf = source.alignSelf;
        this.positionType = source.positionType;

        this.properties.copy(source.properties);

        for (FlexLayout child : children) {
            child.parent = null;
        }
        children.clear();
        for (FlexLayout child : source.children) {
            addChild(child.clone());
        }
        return this;
    }

    /**
     * Starts from a default auto-sized node, so the result has no parent and no click listener.
     */
    @Override
    public FlexLayout clone() {
        return new FlexLayout().copy(this);
    }

    /**
     * Visits nodes in pre-order. A false return skips that node's subtree, but its siblings are
     * still visited.
     */
    public void forEach(Callback<FlexLayout> callback) {
        if (callback == null || !callback.call(this)) {
            return;
        }

        for (FlexLayout child : children) {
            child.forEach(callback);
        }
    }

    /**
     * COLUMN: top and bottom.
     * ROW: right and left.
     */
    public enum ContentDirection {
        ROW,
        ROW_REVERSE,
        COLUMN,
        COLUMN_REVERSE
    }

    /**
     * Used by justifyContent on the main axis and by alignContent on the cross axis.
     */
    public enum Alignment {
        START,
        END,
        CENTER
    }

    /**
     * Relative children take part in packing, size sums and justification; absolute children are
     * skipped there and placed by alignSelf instead.
     */
    public enum PositionType {
        RELATIVE,
        ABSOLUTE
    }

    /**
     * Used only with position type absolute.
     */
    public enum AlignSelf {
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        CENTER
    }

    /**
     * Returning true lets the click continue to the children; returning false stops it at this
     * node.
     */
    public interface OnClickListener {
        boolean onClick(FlexLayout layout);
    }
}
