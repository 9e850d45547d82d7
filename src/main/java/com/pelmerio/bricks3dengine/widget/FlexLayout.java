package com.pelmerio.bricks3dengine.widget;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class FlexLayout implements com.pelmerio.bricks3dengine.core.Cloneable<FlexLayout> {
  private final Vector2 position = new Vector2();
  private final Vector2 worldPosition = new Vector2();
  private String name = "";

  protected FlexLayout parent;
  protected final ArrayList<FlexLayout> children = new ArrayList<>();
  protected final ContentValues properties = new ContentValues();

  private ContentDirection contentDirection = ContentDirection.ROW;
  private Alignment justifyContent = Alignment.START;
  private Alignment alignContent = Alignment.START;
  private PositionType positionType = PositionType.RELATIVE;
  private AlignSelf alignSelf = AlignSelf.LEFT_TOP;
  protected Overflow overflow = Overflow.VISIBLE;
  private FlexLayout anchor;

  protected OnClickListener onClickListener;
  private OnTouchListener onTouchListener;

  private boolean requestLayoutUpdate = true;

  private ArrayAssoc<Object> tags;

  /**
   * FlexLayout constructor
   *
   * @param width  Width
   * @param height Height
   */
  public FlexLayout(float width, float height) {
    setWidth(width);
    setHeight(height);
  }

  /**
   * FlexLayout constructor
   *
   * @param width  Width
   * @param height Height
   */
  public FlexLayout(float width, String height) {
    setWidth(width);
    setHeight(height);
  }

  /**
   * FlexLayout constructor
   *
   * @param width  Width
   * @param height Height
   */
  public FlexLayout(String width, float height) {
    setWidth(width);
    setHeight(height);
  }

  /**
   * FlexLayout constructor.
   *
   * @param width  Width
   * @param height Height
   */
  public FlexLayout(String width, String height) {
    setWidth(width);
    setHeight(height);
  }

  /**
   * FlexLayout constructor.
   */
  public FlexLayout() {
    this("auto", "auto");
  }

  /**
   * Indicates whether or not a given point is inside the current layout.
   *
   * @param x Position to test for on X axis
   * @param y Position to test for on Y axis
   * @return true if the point is inside the layout, false otherwise
   */
  public boolean containsPoint(float x, float y) {
    // Edges are inclusive. World coordinates and the outer size without margins are used, so the
    // margin area never hits.
    return x >= this.getX() && x <= this.getX() + this.getOuterWidth(false) && y >= this.getY() && y <= this.getY() + this.getOuterHeight(false);
  }

  /**
   * Performs an action when clicked.
   */
  public void onClick() {
    // The listener is read once so the null check and the call use the same reference.
    OnClickListener onClickListener = this.onClickListener;
    if (onClickListener != null) onClickListener.onClick(this);
  }

  /**
   * Performs an action when touched.
   *
   * @param event Touch event
   */
  public void onTouch(TouchEvent event) {
    OnTouchListener onTouchListener = this.onTouchListener;
    if (onTouchListener != null) onTouchListener.onTouch(event);
  }

  /**
   * Dispatch the touch event to the present layout and its children.
   *
   * @param event Touch event
   * @return True if the touch event targets the present layout
   */
  public boolean dispatchTouchEvent(TouchEvent<FlexLayout> event) {
    boolean containsPoint = this.containsPoint(event.x, event.y);

    // A TOUCH_UP is still delivered after the pointer leaves the bounds if this layout saw the
    // TOUCH_DOWN, so the "isTouchDown" flag is always cleared. A click fires only when the release
    // is inside the bounds and the event counts as a tap.
    if (containsPoint || (event.type == TouchEvent.Type.TOUCH_UP && properties.getBoolean("isTouchDown"))) {
      event.target = this;
      event.localX = event.x - this.getX();
      event.localY = event.y - this.getY();

      if (event.type == TouchEvent.Type.TOUCH_DOWN) {
        properties.put("isTouchDown", true);
      } else if (event.type == TouchEvent.Type.TOUCH_UP) {
        properties.remove("isTouchDown");
        if (containsPoint && event.isTap()) {
          this.onClick();
        }
      }

      this.onTouch(event);
      event.target = null;
    }

    if (overflow == Overflow.VISIBLE || containsPoint) {
      // Children are tried from last to first, so later children get the event before earlier
      // ones. The loop stops at the first child whose own bounds contain the point. When overflow
      // is not VISIBLE and the point is outside this layout, no descendant sees the event.
      for (int childIndex = this.getChildCount() - 1; childIndex >= 0; childIndex--) {
        FlexLayout child = this.getChildAt(childIndex);
        if (child.dispatchTouchEvent(event)) {
          break;
        }
      }
    }

    // Only this layout's own hit result is returned, not a child's. That lets the parent stop
    // offering the event to siblings once this one contains the point.
    return containsPoint;
  }

  /**
   * Returns the click listener.
   *
   * @return Click listener.
   */
  public OnClickListener getOnClickListener() {
    return onClickListener;
  }

  /**
   * Assigns a click listener for this layout.
   *
   * @param onClickListener Click listener
   */
  public void setOnClickListener(OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }

  /**
   * Returns the touch listener.
   *
   * @return Touch listener.
   */
  public OnTouchListener getOnTouchListener() {
    return onTouchListener;
  }

  /**
   * Assigns a touch listener for this layout.
   *
   * @param onTouchListener Touch listener
   */
  public void setOnTouchListener(OnTouchListener onTouchListener) {
    this.onTouchListener = onTouchListener;
  }

  /**
   * Updates the present layout and its children world position.
   */
  private void updateWorldPosition() {
    worldPosition.copy(this.position);

    if (this.parent != null) {
      // An anchored layout's position is already in world coordinates, because
      // computeAbsolutePosition reads the anchor's world X/Y. Adding the parent offset here would
      // count it twice. The parent's scroll offset still applies.
      if (anchor == null) {
        worldPosition.add(this.parent.worldPosition);
      }

      if (this.parent.overflow == Overflow.SCROLL_X) {
        worldPosition.x -= this.parent.getScrollLeft();
      }

      if (this.parent.overflow == Overflow.SCROLL_Y) {
        worldPosition.y -= this.parent.getScrollTop();
      }
    }

    // Parents are updated before children, so each child reads the parent worldPosition that was
    // just computed.
    for (FlexLayout child : children) {
      child.updateWorldPosition();
    }
  }

  /**
   * Add a child to the collection.
   *
   * @param child Child to add.
   */
  public void addChild(FlexLayout child) {
    // Any previous parent is detached first, so a layout belongs to one parent at a time. Adding a
    // child that is already here does nothing.
    if (child != null && child.parent != this) {
      child.remove();
      child.parent = this;
      children.add(child);
      requestLayoutUpdate();
    }
  }

  /**
   * Remove a child from the collection.
   *
   * @param child Child to remove.
   */
  public void removeChild(FlexLayout child) {
    if (child != null && child.parent == this) {
      child.parent = null;
      children.remove(child);
      requestLayoutUpdate();
    }
  }

  /**
   * Remove the present layout from its parent.
   */
  public void remove() {
    if (this.parent != null) {
      this.parent.removeChild(this);
    }
  }

  /**
   * Removes all children.
   */
  public void removeAllChildren() {
    // The loop runs backwards because removeChild shrinks the list being iterated.
    for (int childIndex = this.children.size() - 1; childIndex >= 0; childIndex--) {
      this.removeChild(children.get(childIndex));
    }
  }

  /**
   * Returns the child at the given position.
   *
   * @param index Zero-based index of the child in the children collection.
   * @return Child layout.
   */
  public FlexLayout getChildAt(int index) {
    FlexLayout child = null;
    if (index >= 0 && index < children.size()) {
      child = this.children.get(index);
    }
    return child;
  }

  /**
   * Returns the child with the given name searching in all descendants.
   *
   * @param name Name of the child.
   * @return Child layout.
   */
  public FlexLayout getChildByName(String name) {
    // Depth-first search: each child is checked before its own descendants, and the first match
    // wins.
    for (FlexLayout child : children) {
      if (child.name.equals(name)) {
        return child;
      }

      FlexLayout target = child.getChildByName(name);
      if (target != null) return target;
    }
    return null;
  }

  /**
   * Returns the number of children.
   *
   * @return Number of children
   */
  public int getChildCount() {
    return children.size();
  }

  /**
   * Returns the parent layout.
   *
   * @return Parent layout
   */
  public FlexLayout getParent() {
    return parent;
  }

  /**
   * Returns the name of the layout.
   *
   * @return Name
   */
  public String getName() {
    return name;
  }

  /**
   * Assigns the name of the layout.
   *
   * @param name Name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the direction of the content.
   *
   * @return Content direction
   */
  public ContentDirection getContentDirection() {
    return contentDirection;
  }

  /**
   * Assigns the content direction.
   *
   * @param contentDirection Content direction
   */
  public void setContentDirection(ContentDirection contentDirection) {
    this.contentDirection = contentDirection;
    requestLayoutUpdate();
  }

  /**
   * Returns the justify-content.
   *
   * @return Justify-content
   */
  public Alignment getJustifyContent() {
    return justifyContent;
  }

  /**
   * Assign the justify-content.
   *
   * @param justifyContent Justify-content
   */
  public void setJustifyContent(Alignment justifyContent) {
    this.justifyContent = justifyContent;
    requestLayoutUpdate();
  }

  /**
   * Returns the align-content.
   *
   * @return Align-content
   */
  public Alignment getAlignContent() {
    return alignContent;
  }

  /**
   * Assign the align-content.
   *
   * @param alignContent Align-content
   */
  public void setAlignContent(Alignment alignContent) {
    this.alignContent = alignContent;
    requestLayoutUpdate();
  }

  /**
   * Returns the position-type.
   *
   * @return Position-type
   */
  public PositionType getPositionType() {
    return positionType;
  }

  /**
   * Assign the position-type.
   *
   * @param positionType Position-type
   */
  public void setPositionType(PositionType positionType) {
    this.positionType = positionType;
    requestLayoutUpdate();
  }

  /**
   * Indicates how the layout should be horizontally and vertically aligned in relation to its parent or its anchor.
   *
   * @return Align-self
   */
  public AlignSelf getAlignSelf() {
    return alignSelf;
  }

  /**
   * Assigns how the layout should be horizontally and vertically aligned in relation to its parent or its anchor.
   *
   * @param alignSelf Align-self
   */
  public void setAlignSelf(AlignSelf alignSelf) {
    this.alignSelf = alignSelf;
    requestLayoutUpdate();
  }

  /**
   * Returns the anchor layout of the present one.
   *
   * @return Anchor layout
   */
  public FlexLayout getAnchor() {
    return anchor;
  }

  /**
   * Assigns a layout to anchor the present one even if it is not its child.
   *
   * @param anchor Anchor layout.
   */
  public void setAnchor(FlexLayout anchor) {
    this.anchor = anchor;
  }

  /**
   * Returns how the children will be clipped and displayed.
   *
   * @return Overflow
   */
  public Overflow getOverflow() {
    return overflow;
  }

  /**
   * Assigns how the children will be clipped and displayed.
   *
   * @param overflow Overflow
   */
  public void setOverflow(Overflow overflow) {
    this.overflow = overflow;
  }

  /**
   * Requests layout computation.
   */
  public void requestLayoutUpdate() {
    // The flag is raised on every ancestor because update() only checks the layout it is called
    // on, normally the root.
    requestLayoutUpdate = true;
    FlexLayout parent = this.parent;
    while (parent != null) {
      parent.requestLayoutUpdate = true;
      parent = parent.parent;
    }
  }

  /**
   * Overridable callback to updating the layout.
   */
  public void onUpdateLayout() {
    for (FlexLayout child : children) {
      child.onUpdateLayout();
    }
  }

  /**
   * Updates the present layout content and its children.
   */
  private void updateLayout() {
    // Order matters. The hook runs first so subclasses can change properties. Percent and auto
    // sizes are then reset to 0 so content sizes are measured fresh. Sizes are computed before
    // positions, which depend on them. Scroll sizes come last and use the final sizes.
    this.onUpdateLayout();
    this.resetChildrenDimension();
    this.computeChildrenDimension();
    this.computeChildrenPosition();
    this.computeScrollSize();
  }

  /**
   * Updates the present layout content and its children.
   */
  public void update() {
    // World positions are recomputed on every call, even without a layout pass, so scroll offset
    // changes move the children.
    if (requestLayoutUpdate) this.updateLayout();
    this.updateWorldPosition();
  }

  /**
   * Returns the inner width.
   *
   * @return Inner width
   */
  public float getInnerWidth() {
    float value = this.properties.getFloat("width");
    value -= (this.getPaddingLeft() + this.getPaddingRight()) + (this.getBorderWidth() * 2f);

    // The negated test also catches NaN. A fixed width of 0, or padding and border that use it all
    // up, falls back to content size. Example: width 100, padding 10+10, border 2 gives 100 - 20 -
    // 4 = 76.
    if (!(value > 0)) {
      value = contentDirection.isRow() ? this.sumChildrenWidth() : this.getMaxChildrenWidth();
    }
    return value;
  }

  /**
   * Returns the inner height.
   *
   * @return Inner height
   */
  public float getInnerHeight() {
    float value = this.properties.getFloat("height");
    value -= (this.getPaddingTop() + this.getPaddingBottom()) + (this.getBorderWidth() * 2f);

    if (!(value > 0)) {
      value = contentDirection.isColumn() ? this.sumChildrenHeight() : this.getMaxChildrenHeight();
    }
    return value;
  }

  /**
   * Returns the outer width.
   *
   * @param margin True to include the margin, false to exclude it.
   * @return Outer width.
   */
  public float getOuterWidth(boolean margin) {
    float value = this.properties.getFloat("width");
    float margins = margin ? this.getMarginLeft() + this.getMarginRight() : 0f;

    // A width of 0 means unresolved or content-sized. The box then grows to padding + border +
    // children, summed along the row or taking the widest child in a column.
    if (value <= 0) {
      value = (this.getPaddingLeft() + this.getPaddingRight()) + (this.getBorderWidth() * 2f);
      value += contentDirection.isRow() ? this.sumChildrenWidth() : this.getMaxChildrenWidth();
    }
    return value + margins;
  }

  /**
   * Returns the outer height.
   *
   * @param margin True to include the margin, false to exclude it.
   * @return Outer height.
   */
  public float getOuterHeight(boolean margin) {
    float value = this.properties.getFloat("height");
    float margins = margin ? this.getMarginTop() + this.getMarginBottom() : 0f;

    if (value <= 0) {
      value = (this.getPaddingTop() + this.getPaddingBottom()) + (this.getBorderWidth() * 2f);
      value += contentDirection.isColumn() ? this.sumChildrenHeight() : this.getMaxChildrenHeight();
    }
    return value + margins;
  }

  /**
   * Returns the width.
   *
   * @return Width
   */
  public float getWidth() {
    return properties.getFloat("width");
  }

  /**
   * Assigns the width with a percentage-based value or auto.
   *
   * @param value Width value
   */
  public void setWidth(String value) {
    // dimenX holds the fraction, or -1 for auto. The width itself is zeroed until the next layout
    // pass resolves it.
    properties.put("dimenX", parseDimension(value));
    properties.put("width", 0f);
    requestLayoutUpdate();
  }

  /**
   * Assigns the fixed width value.
   *
   * @param value Width value
   */
  public void setWidth(float value) {
    properties.remove("dimenX");
    // Negative values are clamped to 0, and a width of 0 is then treated as content-sized by
    // getOuterWidth.
    properties.put("width", Math.max(0f, value));
    requestLayoutUpdate();
  }

  /**
   * Returns the height.
   *
   * @return Height
   */
  public float getHeight() {
    return properties.getFloat("height");
  }

  /**
   * Assigns the height with a percentage-based value or auto.
   *
   * @param value Height value
   */
  public void setHeight(String value) {
    properties.put("dimenY", parseDimension(value));
    properties.put("height", 0f);
    requestLayoutUpdate();
  }

  /**
   * Assigns the fixed height value.
   *
   * @param value Height value
   */
  public void setHeight(float value) {
    properties.remove("dimenY");
    properties.put("height", Math.max(0f, value));
    requestLayoutUpdate();
  }

  /**
   * Returns the X position.
   *
   * @return X position.
   */
  public float getX() {
    return worldPosition.x;
  }

  /**
   * Returns the Y position.
   *
   * @return Y position.
   */
  public float getY() {
    return worldPosition.y;
  }

  /**
   * Returns the scroll width.
   *
   * @return Scroll width.
   */
  public float getScrollWidth() {
    return this.properties.getFloat("scrollWidth");
  }

  /**
   * Returns the scroll height.
   *
   * @return Scroll height.
   */
  public float getScrollHeight() {
    return this.properties.getFloat("scrollHeight");
  }

  /**
   * Returns the maximum value of how far it is possible to scroll the layout horizontally.
   *
   * @return Scroll max left.
   */
  public float getScrollMaxLeft() {
    return Math.max(0, this.getScrollWidth() - this.getWidth());
  }

  /**
   * Returns the maximum value of how far it is possible to scroll the layout vertically.
   *
   * @return Scroll max top.
   */
  public float getScrollMaxTop() {
    return Math.max(0, this.getScrollHeight() - this.getHeight());
  }

  /**
   * Returns the thumb x position to be used on the horizontal track.
   *
   * @return Scroll track thumb
   */
  public float getScrollThumbX() {
    final float scrollWidth = this.getScrollWidth(), width = this.getWidth();

    // -Float.MAX_VALUE means no thumb; the content fits the width. The thumb moves at
    // width/scrollWidth of the scroll speed. Example: width 100, scrollWidth 400, scrollLeft 300
    // gives x + 75, which ends at the right edge.
    if (scrollWidth > 0 && scrollWidth > width) {
      return this.getScrollLeft() * (width / scrollWidth) + this.getX();
    }
    return -Float.MAX_VALUE;
  }

  /**
   * Returns the thumb y position to be used on the vertical track.
   *
   * @return Scroll thumb top
   */
  public float getScrollThumbY() {
    final float scrollHeight = this.getScrollHeight(), height = this.getHeight();

    if (scrollHeight > 0 && scrollHeight > height) {
      return this.getScrollTop() * (height / scrollHeight) + this.getY();
    }
    return -Float.MAX_VALUE;
  }

  /**
   * Returns the thumb width to be used on the horizontal track.
   *
   * @return Scroll track thumb
   */
  public float getScrollThumbWidth() {
    final float scrollWidth = this.getScrollWidth(), width = this.getWidth();
    float thumbWidth = 0;

    if (scrollWidth > 0 && scrollWidth > width) {
      // This equals width * width / scrollWidth. Example: 100 and 400 give a maxLeft of 300, a
      // ratio of 0.75 and a 25-wide thumb.
      final float ratio = this.getScrollMaxLeft() / scrollWidth;
      thumbWidth = width - (ratio * width);
    }
    return thumbWidth;
  }

  /**
   * Returns the thumb height to be used on the vertical track.
   *
   * @return Scroll track thumb
   */
  public float getScrollThumbHeight() {
    final float scrollHeight = this.getScrollHeight(), height = this.getHeight();
    float thumbHeight = 0;

    if (scrollHeight > 0 && scrollHeight > height) {
      final float ratio = this.getScrollMaxTop() / scrollHeight;
      thumbHeight = height - (ratio * height);
    }
    return thumbHeight;
  }

  /**
   * Returns the scroll top.
   *
   * @return Scroll top
   */
  public float getScrollTop() {
    // The stored value is kept unclamped and clamped on each read. Out-of-range values are
    // tolerated, and a shrinking content size lowers the effective offset.
    return Mathf.clamp(this.properties.getFloat("scrollTop"), 0, this.getScrollMaxTop());
  }

  /**
   * Assigns the scroll top.
   *
   * @param value Scroll top
   */
  public void setScrollTop(float value) {
    this.properties.put("scrollTop", value);
  }

  /**
   * Returns the scroll left.
   *
   * @return Scroll left
   */
  public float getScrollLeft() {
    return Mathf.clamp(this.properties.getFloat("scrollLeft"), 0, this.getScrollMaxLeft());
  }

  /**
   * Assigns the scroll left.
   *
   * @param value Scroll left
   */
  public void setScrollLeft(float value) {
    this.properties.put("scrollLeft", value);
  }

  private float sumChildrenWidth() {
    float width = 0;
    for (FlexLayout child : children) {
      if (child.positionType == PositionType.RELATIVE) {
        // A percent child not yet resolved (width 0) counts only its margins. Its content size
        // must not shrink the space it will be given. An "auto" child (dimenX -1) counts its full
        // outer width.
        boolean autoWidth = child.isPercentWidth() && !(child.getWidth() > 0);
        width += autoWidth ? child.getMarginLeft() + child.getMarginRight() : child.getOuterWidth(true);
      }
    }
    return width;
  }

  private float sumChildrenHeight() {
    float height = 0;
    for (FlexLayout child : children) {
      if (child.positionType == PositionType.RELATIVE) {
        boolean autoHeight = child.isPercentHeight() && !(child.getHeight() > 0);
        height += autoHeight ? child.getMarginTop() + child.getMarginBottom() : child.getOuterHeight(true);
      }
    }
    return height;
  }

  private float getMaxChildrenWidth() {
    float width = 0;
    for (FlexLayout child : children) {
      if (child.positionType == PositionType.RELATIVE) {
        width = Math.max(width, child.getOuterWidth(true));
      }
    }
    return width;
  }

  private float getMaxChildrenHeight() {
    float height = 0;
    for (FlexLayout child : children) {
      if (child.positionType == PositionType.RELATIVE) {
        height = Math.max(height, child.getOuterHeight(true));
      }
    }
    return height;
  }

  private void computeScrollSize() {
    this.computeScrollWidth();
    this.computeScrollHeight();
    for (FlexLayout child : children) {
      child.computeScrollSize();
    }
  }

  private void computeScrollWidth() {
    float width = 0;

    for (FlexLayout child : children) {
      if (contentDirection.isRow()) width += child.getOuterWidth(true);
      else width = Math.max(width, child.getOuterWidth(true));
    }

    float currentWidth = this.getWidth();
    // All children count here, absolute ones included, plus the leading padding. The value is
    // stored only when it exceeds the width, so a missing key means nothing to scroll.
    float scrollWidth = Math.max(width + this.getPaddingLeft(), currentWidth);

    if (scrollWidth > currentWidth) {
      this.properties.put("scrollWidth", scrollWidth);
    } else {
      this.properties.remove("scrollWidth");
    }
  }

  private void computeScrollHeight() {
    float height = 0;

    for (FlexLayout child : children) {
      if (contentDirection.isColumn()) height += child.getOuterHeight(true);
      else height = Math.max(height, child.getOuterHeight(true));
    }

    float currentHeight = this.getHeight();
    float scrollHeight = Math.max(height + this.getPaddingTop(), currentHeight);

    if (scrollHeight > currentHeight) {
      this.properties.put("scrollHeight", scrollHeight);
    } else {
      this.properties.remove("scrollHeight");
    }
  }

  private void resetChildrenDimension() {
    // This clears the flag on this layout and, through the recursion, on every descendant.
    requestLayoutUpdate = false;
    for (FlexLayout child : children) {
      // Only percent or auto sizes (those with dimenX/dimenY) are reset. Fixed sizes are kept. A
      // width of 0 makes getOuterWidth fall back to padding, border and content.
      if (child.properties.containsKey("dimenX")) child.properties.put("width", 0f);
      if (child.properties.containsKey("dimenY")) child.properties.put("height", 0f);
      child.resetChildrenDimension();
    }
  }

  private float computeChildWidth(float widthAvailable, float innerWidth, boolean reverse) {
    float margins = reverse ? (this.getMarginLeft() + this.getMarginRight()) : 0;

    // The margin is subtracted only on the cross axis. On the main axis sumChildrenWidth has
    // already removed percent children's margins from widthAvailable. Example: column parent,
    // inner width 300, 50% child with margins 5+5 gives 150 - 10 = 140.
    if (isPercentWidth()) {
      if (positionType == PositionType.RELATIVE) {
        return widthAvailable * properties.getFloat("dimenX") - margins; // Percentage of the available width, minus the margins.
      }
      // An absolute child takes its percentage of the parent's full inner width, not of the space
      // left by siblings.
      return innerWidth * properties.getFloat("dimenX") - margins;
    }

    // Reached for "auto". The width was reset to 0, so this returns padding + border + content
    // width.
    return this.getOuterWidth(false); // Use the current value since there is nothing to perform.
  }

  private float computeChildHeight(float heightAvailable, float innerHeight, boolean reverse) {
    float margins = reverse ? (this.getMarginTop() + this.getMarginBottom()) : 0;

    if (isPercentHeight()) {
      if (positionType == PositionType.RELATIVE) {
        return heightAvailable * properties.getFloat("dimenY") - margins; // Percentage of the available height, minus the margins.
      }
      return innerHeight * properties.getFloat("dimenY") - margins;
    }

    return this.getOuterHeight(false); // Use the current value since there is nothing to perform.
  }

  protected void computeChildDimension(
    float widthAvailable,
    float innerWidth,
    float heightAvailable,
    float innerHeight,
    ContentDirection contentDirection,
    AtomicReference<Float> width,
    AtomicReference<Float> height
  ) {
    // Both outputs are reset on every call so a value from the previous child never carries over.
    // A layout without dimenX/dimenY reports 0, and its fixed size is left alone.
    width.set(0f);
    height.set(0f);

    if (properties.containsKey("dimenX")) {
      width.set(this.computeChildWidth(widthAvailable, innerWidth, contentDirection.isColumn()));
    }

    if (properties.containsKey("dimenY")) {
      height.set(this.computeChildHeight(heightAvailable, innerHeight, contentDirection.isRow()));
    }
  }

  private void computeChildrenDimension() {
    final float innerWidth = this.getInnerWidth(), innerHeight = this.getInnerHeight();
    float widthAvailable = innerWidth, heightAvailable = innerHeight;
    float totalWidth = 0, totalHeight = 0;

    // On the main axis the space for percent children is whatever fixed and auto siblings leave.
    // Example: inner width 300 with a 100-wide fixed sibling leaves 200, so a 50% child gets 100.
    // On the cross axis the full inner size is used.
    if (contentDirection.isRow()) widthAvailable -= this.sumChildrenWidth();
    if (contentDirection.isColumn()) heightAvailable -= this.sumChildrenHeight();

    AtomicReference<Float> dimenX = new AtomicReference<>(), dimenY = new AtomicReference<>();

    // Compute the dimension that has been set for each child.
    for (FlexLayout child : children) {
      child.computeChildDimension(widthAvailable, innerWidth, heightAvailable, innerHeight, contentDirection, dimenX, dimenY);

      // Only positive results are stored. If fixed siblings already overflow, widthAvailable is
      // negative and a percent child keeps width 0, so it stays content-sized.
      if (dimenX.get() > 0) {
        child.properties.put("width", dimenX.get());
        if (child.positionType == PositionType.RELATIVE && child.isPercentWidth()) {
          totalWidth += dimenX.get();
        }
      }

      if (dimenY.get() > 0) {
        child.properties.put("height", dimenY.get());
        if (child.positionType == PositionType.RELATIVE && child.isPercentHeight()) {
          totalHeight += dimenY.get();
        }
      }
    }

    // Ensures that the percentage-based dimension of all children does not exceed the available dimension.
    if (contentDirection.isRow() && totalWidth > widthAvailable) {
      final float ratio = widthAvailable / totalWidth;
      for (FlexLayout child : children) {
        if (child.positionType == PositionType.RELATIVE && child.isPercentWidth()) {
          child.properties.put("width", child.getWidth() * ratio);
        }
      }
    } else if (contentDirection.isColumn() && totalHeight > heightAvailable) {
      final float ratio = heightAvailable / totalHeight;
      for (FlexLayout child : children) {
        if (child.positionType == PositionType.RELATIVE && child.isPercentHeight()) {
          child.properties.put("height", child.getHeight() * ratio);
        }
      }
    }

    // Computes the dimension for the children.
    for (FlexLayout child : children) {
      child.computeChildrenDimension();
    }
  }

  protected boolean isAutoWidth() {
    // -1 is the marker parseDimension produces for "auto".
    return properties.getFloat("dimenX") == -1;
  }

  protected boolean isAutoHeight() {
    return properties.getFloat("dimenY") == -1;
  }

  private boolean isPercentWidth() {
    // "auto" (-1) is excluded, so only non-negative fractions count as percentages.
    return properties.containsKey("dimenX") && properties.getFloat("dimenX") >= 0;
  }

  private boolean isPercentHeight() {
    return properties.containsKey("dimenY") && properties.getFloat("dimenY") >= 0;
  }

  private void computeChildrenPosition() {
    switch (contentDirection) {
      case ROW:
        float originX = this.getPaddingLeft() + this.getBorderWidth();
        for (FlexLayout child : children) {
          if (child.positionType == PositionType.RELATIVE) {
            // The cursor advances by margin-left + width + margin-right per relative child.
            // Absolute children take no space in the row.
            originX = (child.position.x = originX + child.getMarginLeft()) + (child.getWidth() + child.getMarginRight());
          }
        }
        this.justifyChildrenHorizontally();
        this.alignChildrenVertically();
        break;
      case ROW_REVERSE:
        // A reversed row starts at the inner right edge, so the first child sits rightmost.
        originX = this.getWidth() - (this.getPaddingRight() + this.getBorderWidth());
        for (FlexLayout child : children) {
          if (child.positionType == PositionType.RELATIVE) {
            originX = (child.position.x = originX - (child.getWidth() + child.getMarginRight())) - child.getMarginLeft();
          }
        }
        this.justifyChildrenHorizontally();
        this.alignChildrenVertically();
        break;
      case COLUMN:
        float originY = this.getPaddingTop() + this.getBorderWidth();
        for (FlexLayout child : children) {
          if (child.positionType == PositionType.RELATIVE) {
            originY = (child.position.y = originY + child.getMarginTop()) + (child.getHeight() + child.getMarginBottom());
          }
        }
        this.justifyChildrenVertically();
        this.alignChildrenHorizontally();
        break;
      case COLUMN_REVERSE:
        originY = this.getHeight() - (this.getPaddingBottom() + this.getBorderWidth());
        for (FlexLayout child : children) {
          if (child.positionType == PositionType.RELATIVE) {
            originY = (child.position.y = originY - (child.getHeight() + child.getMarginBottom())) - child.getMarginTop();
          }
        }
        this.justifyChildrenVertically();
        this.alignChildrenHorizontally();
        break;
    }

    // Absolute children lose their stacked coordinates here: alignChildrenVertically/Horizontally
    // set them to 0, and computeChildAbsolutePosition now places them inside this layout's border
    // and padding.
    for (FlexLayout child : children) {
      if (child.anchor == null) {
        if (child.positionType == PositionType.ABSOLUTE) {
          this.computeChildAbsolutePosition(child);
        }
        child.computeChildrenPosition();
      }
    }

    // World positions must be current before anchored children are placed, because
    // computeAbsolutePosition reads the anchor's getX/getY. That is why anchored absolute children
    // get their own pass after this call.
    this.updateWorldPosition();

    for (FlexLayout child : children) {
      if (child.positionType == PositionType.ABSOLUTE && child.anchor != null) {
        child.computeAbsolutePosition();
        child.computeChildrenPosition();
      }
    }
  }

  private void justifyChildrenVertically() {
    if (justifyContent == Alignment.END || justifyContent == Alignment.CENTER) {
      // Reverse columns stack upward from the bottom, so free space moves children up instead of
      // down. Example: inner height 200 holding 120 of children shifts them by 80 for END and by
      // 40 for CENTER.
      final byte d = (byte) (this.contentDirection == ContentDirection.COLUMN ? 1 : -1);
      float freeSpace = (this.getInnerHeight() - this.sumChildrenHeight()) * d;
      if (justifyContent == Alignment.CENTER) freeSpace *= 0.5f;
      for (FlexLayout child : children) {
        if (child.positionType == PositionType.RELATIVE) {
          child.position.y += freeSpace;
        }
      }
    }
  }

  private void justifyChildrenHorizontally() {
    if (justifyContent == Alignment.END || justifyContent == Alignment.CENTER) {
      // Reverse rows stack leftward from the right edge, so the shift is negated. CENTER shifts by
      // half the free space.
      final byte d = (byte) (this.contentDirection == ContentDirection.ROW ? 1 : -1);
      float freeSpace = (this.getInnerWidth() - this.sumChildrenWidth()) * d;
      if (justifyContent == Alignment.CENTER) freeSpace *= 0.5f;
      for (FlexLayout child : children) {
        if (child.positionType == PositionType.RELATIVE) {
          child.position.x += freeSpace;
        }
      }
    }
  }

  private void computeAbsolutePosition() {
    final float refOuterWidth = anchor.getOuterWidth(false);
    final float refOuterHeight = anchor.getOuterHeight(false);
    final float refX = anchor.getX();
    final float refY = anchor.getY();
    final float width = this.getWidth(), height = this.getHeight();

    // The layout is placed outside the anchor. LEFT_* puts this layout's right edge at the
    // anchor's left edge minus margin-right. TOP puts it above the anchor. CENTER_* centers it on
    // the anchor along that axis.
    if (alignSelf == AlignSelf.LEFT_TOP || alignSelf == AlignSelf.LEFT_BOTTOM || alignSelf == AlignSelf.LEFT_CENTER) {
      position.x = (refX - width) - this.getMarginRight();
    } else if (alignSelf == AlignSelf.RIGHT_TOP || alignSelf == AlignSelf.RIGHT_BOTTOM || alignSelf == AlignSelf.RIGHT_CENTER) {
      position.x = (refX + refOuterWidth) + this.getMarginLeft();
    } else if (alignSelf == AlignSelf.CENTER || alignSelf == AlignSelf.CENTER_TOP || alignSelf == AlignSelf.CENTER_BOTTOM) {
      position.x = refX + (refOuterWidth - width) * 0.5f;
    }

    if (alignSelf == AlignSelf.LEFT_TOP || alignSelf == AlignSelf.RIGHT_TOP || alignSelf == AlignSelf.CENTER_TOP) {
      position.y = (refY - height) - this.getMarginBottom();
    } else if (alignSelf == AlignSelf.LEFT_BOTTOM || alignSelf == AlignSelf.RIGHT_BOTTOM || alignSelf == AlignSelf.CENTER_BOTTOM) {
      position.y = (refY + refOuterHeight) + this.getMarginTop();
    } else if (alignSelf == AlignSelf.CENTER || alignSelf == AlignSelf.LEFT_CENTER || alignSelf == AlignSelf.RIGHT_CENTER) {
      position.y = refY + (refOuterHeight - height) * 0.5f;
    }
  }

  private void computeChildAbsolutePosition(FlexLayout child) {
    final float width = this.getWidth(), height = this.getHeight();
    final float borderWidth = this.getBorderWidth();
    final float bt = borderWidth + this.getPaddingTop();
    final float bb = borderWidth + this.getPaddingBottom();
    final float bl = borderWidth + this.getPaddingLeft();
    final float br = borderWidth + this.getPaddingRight();
    float x = 0, y = 0;

    if (child.alignSelf == AlignSelf.LEFT_TOP || child.alignSelf == AlignSelf.LEFT_BOTTOM || child.alignSelf == AlignSelf.LEFT_CENTER) {
      x = bl + child.getMarginLeft();
    } else if (child.alignSelf == AlignSelf.RIGHT_TOP || child.alignSelf == AlignSelf.RIGHT_BOTTOM || child.alignSelf == AlignSelf.RIGHT_CENTER) {
      x = width - child.getWidth() - br - child.getMarginRight();
    } else if (child.alignSelf == AlignSelf.CENTER || child.alignSelf == AlignSelf.CENTER_TOP || child.alignSelf == AlignSelf.CENTER_BOTTOM) {
      // The child is centered within the border and padding box. Example: parent width 200, child
      // 50, inset 10 on each side, no margins gives x = 75.
      x = (width - child.getWidth() + bl - br + child.getMarginLeft() - child.getMarginRight()) * 0.5f;
    }

    if (child.alignSelf == AlignSelf.LEFT_TOP || child.alignSelf == AlignSelf.RIGHT_TOP || child.alignSelf == AlignSelf.CENTER_TOP) {
      y = bt + child.getMarginTop();
    } else if (child.alignSelf == AlignSelf.LEFT_BOTTOM || child.alignSelf == AlignSelf.RIGHT_BOTTOM || child.alignSelf == AlignSelf.CENTER_BOTTOM) {
      y = height - child.getHeight() - bb - child.getMarginBottom();
    } else if (child.alignSelf == AlignSelf.CENTER || child.alignSelf == AlignSelf.LEFT_CENTER || child.alignSelf == AlignSelf.RIGHT_CENTER) {
      y = (height - child.getHeight() + bt - bb + child.getMarginTop() - child.getMarginBottom()) * 0.5f;
    }

    child.position.x = x;
    child.position.y = y;
  }

  private void alignChildrenVertically() {
    final float height = this.getHeight();
    final float borderWidth = this.getBorderWidth();
    final float bt = borderWidth + this.getPaddingTop();
    final float bb = borderWidth + this.getPaddingBottom();

    for (FlexLayout child : children) {
      float y = 0;
      if (child.positionType == PositionType.RELATIVE) {
        if (alignContent == Alignment.START) {
          y = bt + child.getMarginTop();
        } else if (alignContent == Alignment.CENTER) {
          y = (height - child.getHeight() + bt - bb + child.getMarginTop() - child.getMarginBottom()) * 0.5f;
        } else if (alignContent == Alignment.END) {
          y = height - child.getHeight() - bb - child.getMarginBottom();
        }
      }
      // Non-relative children get 0 here. Their positions are set later in
      // computeChildrenPosition.
      child.position.y = y;
    }
  }

  private void alignChildrenHorizontally() {
    final float width = this.getWidth();
    final float borderWidth = this.getBorderWidth();
    final float bl = borderWidth + this.getPaddingLeft();
    final float br = borderWidth + this.getPaddingRight();

    for (FlexLayout child : children) {
      float x = 0;
      if (child.positionType == PositionType.RELATIVE) {
        if (alignContent == Alignment.START) {
          x = bl + child.getMarginLeft();
        } else if (alignContent == Alignment.CENTER) {
          x = (width - child.getWidth() + bl - br + child.getMarginLeft() - child.getMarginRight()) * 0.5f;
        } else if (alignContent == Alignment.END) {
          x = width - child.getWidth() - br - child.getMarginRight();
        }
      }
      child.position.x = x;
    }
  }

  private Float[] getPadding() {
    Float[] padding = (Float[]) properties.get("padding");
    if (padding == null) {
      padding = new Float[4];
      properties.put("padding", padding);
    }
    return padding;
  }

  public void setPadding(float value) {
    this.setPadding(value, value, value, value);
  }

  public void setPadding(float top, float right, float bottom, float left) {
    Float[] padding = this.getPadding();
    // A non-positive side keeps its current padding. Use the single-side setters to set 0. Order
    // is top, right, bottom, left.
    padding[0] = top > 0 ? Float.valueOf(top) : padding[0];
    padding[1] = right > 0 ? Float.valueOf(right) : padding[1];
    padding[2] = bottom > 0 ? Float.valueOf(bottom) : padding[2];
    padding[3] = left > 0 ? Float.valueOf(left) : padding[3];
  }

  public float getPaddingTop() {
    Float padding = this.getPadding()[0];
    // An unset side reads as 0.
    return padding != null ? padding : 0;
  }

  public void setPaddingTop(float value) {
    this.getPadding()[0] = value;
    this.requestLayoutUpdate();
  }

  public float getPaddingRight() {
    Float padding = this.getPadding()[1];
    return padding != null ? padding : 0;
  }

  public void setPaddingRight(float value) {
    this.getPadding()[1] = value;
    this.requestLayoutUpdate();
  }

  public float getPaddingBottom() {
    Float padding = this.getPadding()[2];
    return padding != null ? padding : 0;
  }

  public void setPaddingBottom(float value) {
    this.getPadding()[2] = value;
    this.requestLayoutUpdate();
  }

  public float getPaddingLeft() {
    Float padding = this.getPadding()[3];
    return padding != null ? padding : 0;
  }

  public void setPaddingLeft(float value) {
    this.getPadding()[3] = value;
    this.requestLayoutUpdate();
  }

  private Float[] getMargin() {
    Float[] margin = (Float[]) properties.get("margin");
    if (margin == null) {
      margin = new Float[4];
      properties.put("margin", margin);
    }
    return margin;
  }

  public void setMargin(float value) {
    this.setMargin(value, value, value, value);
  }

  public void setMargin(float top, float right, float bottom, float left) {
    Float[] margin = this.getMargin();
    // A non-positive side keeps its current margin. Order is top, right, bottom, left.
    margin[0] = top > 0 ? Float.valueOf(top) : margin[0];
    margin[1] = right > 0 ? Float.valueOf(right) : margin[1];
    margin[2] = bottom > 0 ? Float.valueOf(bottom) : margin[2];
    margin[3] = left > 0 ? Float.valueOf(left) : margin[3];
  }

  public float getMarginTop() {
    Float margin = this.getMargin()[0];
    return margin != null ? margin : 0;
  }

  public void setMarginTop(float value) {
    this.getMargin()[0] = value;
    this.requestLayoutUpdate();
  }

  public float getMarginRight() {
    Float margin = this.getMargin()[1];
    return margin != null ? margin : 0;
  }

  public void setMarginRight(float value) {
    this.getMargin()[1] = value;
    this.requestLayoutUpdate();
  }

  public float getMarginBottom() {
    Float margin = this.getMargin()[2];
    return margin != null ? margin : 0;
  }

  public void setMarginBottom(float value) {
    this.getMargin()[2] = value;
    this.requestLayoutUpdate();
  }

  public float getMarginLeft() {
    Float margin = this.getMargin()[3];
    return margin != null ? margin : 0;
  }

  public void setMarginLeft(float value) {
    this.getMargin()[3] = value;
    this.requestLayoutUpdate();
  }

  public float getBorderWidth() {
    return this.properties.getFloat("borderWidth");
  }

  public void setBorderWidth(float value) {
    this.properties.put("borderWidth", value);
    this.requestLayoutUpdate();
  }

  private static float parseDimension(String dimension) {
    float result = 0;
    if (dimension != null) {
      // "50%" parses to 0.5 and "auto" to -1. Any other text parses to 0, which counts as a 0%
      // width and resolves to no positive size.
      if (dimension.matches("^[0-9\\.]+%$")) {
        result = Float.parseFloat(dimension.substring(0, dimension.indexOf("%"))) / 100f;
      } else if (dimension.equals("auto")) {
        result = -1;
      }
    }
    return result;
  }

  /**
   * Assigns an object to be attached to the present layout.
   *
   * @param key   Key
   * @param value Object to attach
   */
  public void setTag(String key, Object value) {
    if (tags == null) tags = new ArrayAssoc<>();
    tags.put(key, value);
  }

  /**
   * Returns the object attached to the present layout.
   *
   * @param key Key
   * @return The object attached to the layout
   */
  public Object getTag(String key) {
    if (tags == null) tags = new ArrayAssoc<>();
    return tags.get(key);
  }

  /**
   * Parent, anchor, listeners and tags are not copied. Existing children are dropped and replaced
   * by clones of the source children.
   */
  @Override
  public FlexLayout copy(FlexLayout source) {
    name = source.name;
    position.copy(source.position);
    worldPosition.copy(source.worldPosition);
    contentDirection = source.contentDirection;
    justifyContent = source.justifyContent;
    alignContent = source.alignContent;
    alignSelf = source.alignSelf;
    overflow = source.overflow;
    positionType = source.positionType;
    properties.copy(source.properties);

    removeAllChildren();
    for (FlexLayout child : source.children) {
      addChild(child.clone());
    }

    return this;
  }

  @Override
  public FlexLayout clone() {
    // The "auto" defaults from the no-argument constructor are overwritten by copy.
    return new FlexLayout().copy(this);
  }

  public void forEach(Callback<FlexLayout> callback) {
    if (callback == null) return;
    // A callback returning false skips this layout's descendants. Its siblings are still visited.
    if (!callback.call(this)) return;
    for (FlexLayout child : children) {
      child.forEach(callback);
    }
  }

  /**
   * Swaps one step toward index 0. Lower indexes are offered touch events later. Returns false
   * without a parent or when already first.
   */
  public boolean bringToBack() {
    if (this.parent == null) return false;
    final int index = this.parent.children.indexOf(this);
    if (index - 1 >= 0) {
      Collections.swap(this.parent.children, index - 1, index);
      return true;
    }
    return false;
  }

  public boolean bringToFront() {
    if (this.parent == null) return false;
    final int index = this.parent.children.indexOf(this);
    // Swaps one step toward the end of the list. Returns false without a parent or when already
    // last.
    if (index + 1 < this.parent.children.size()) {
      Collections.swap(this.parent.children, index, index + 1);
      return true;
    }
    return false;
  }

  public enum ContentDirection {
    ROW,
    ROW_REVERSE,
    COLUMN,
    COLUMN_REVERSE;

    private boolean isRow() {
      return this == ROW || this == ROW_REVERSE;
    }

    private boolean isColumn() {
      return this == COLUMN || this == COLUMN_REVERSE;
    }
  }

  public enum Alignment {
    START,
    END,
    CENTER
  }

  public enum PositionType {
    RELATIVE,
    ABSOLUTE
  }

  /**
   * Relative to an anchor, this places the layout outside the anchor's box. Relative to a parent,
   * it places the layout inside the parent's padding box.
   */
  public enum AlignSelf {
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM,
    CENTER,
    CENTER_TOP,
    CENTER_BOTTOM,
    LEFT_CENTER,
    RIGHT_CENTER,
  }

  public enum Overflow {
    VISIBLE,
    HIDDEN,
    SCROLL_X,
    SCROLL_Y
  }

  public interface OnClickListener {
    void onClick(FlexLayout view);
  }

  public interface OnTouchListener {
    void onTouch(TouchEvent event);
  }
}
