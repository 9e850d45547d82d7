package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;

import java.util.ArrayList;

/**
 * A LinearLayout whose children act as selectable buttons, with single or multiple selection. In
 * toggle mode, selecting the current item again clears it.
 */
public class SelectableButtonGroup extends LinearLayout implements
        ViewGroup.OnHierarchyChangeListener, View.OnClickListener {
    private boolean multiselection = false;
    private boolean toggleItemSelection = false;
    private int selectedPosition = 0;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public SelectableButtonGroup(Context context) {
        this(context, null);
    }

    public SelectableButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.SelectableButtonGroup);
            multiselection = styledAttrs.getBoolean(
                    R.styleable.SelectableButtonGroup_multiselection, false);
            toggleItemSelection = styledAttrs.getBoolean(
                    R.styleable.SelectableButtonGroup_toggleItemSelection, false);
            // In toggle mode the group starts with nothing selected.
            if (toggleItemSelection) selectedPosition = -1;
            styledAttrs.recycle();
        }

        // The group listens to its own hierarchy so every added child gets click handling and
        // spacing.
        setOnHierarchyChangeListener(this);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        child.setOnClickListener(this);
        // Without toggle mode, each added child resets the selection to the first item.
        if (!toggleItemSelection)
            setSelectedPosition(0);
        updateChildrenLayout();
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // This clamps the selection to the last remaining child. Once the group is empty it
        // becomes -1, and -1 stays -1.
        int position = Math.min(selectedPosition, getChildCount() - 1);
        // In toggle mode, re-applying an unchanged position would clear it, so it is applied only
        // when it changed.
        if (position != selectedPosition || !toggleItemSelection) setSelectedPosition(position);
        updateChildrenLayout();
    }

    @Override
    public void onClick(View v) {
        setSelectedPosition(indexOfChild(v));
    }

    /**
     * Deselect all items.
     */
    public void deselectAll() {
        for (int i = 0, len = getChildCount(); i < len; i++)
            getChildAt(i).setSelected(false);
    }

    /**
     * Set selected positions. This method has no effect if the multiselection
     * attribute is false.
     *
     * @param positions The selected positions.
     */
    public void setSelectedPositions(int... positions) {
        if (!multiselection) return;

        deselectAll();

        for (int position : positions) {
            // In multiselection each call flips the child, so a repeated position turns that child
            // back off.
            setSelectedPosition(position);
        }
    }

    /**
     * Set the selected position. This method deselect others items if the multiselection
     * attribute is false.
     *
     * @param position The selected position.
     */
    public void setSelectedPosition(int position) {
        // The position must be -1 or an existing child index, or selectedChild stays null when the
        // listener is called.
        selectedPosition = (toggleItemSelection && position == selectedPosition) ? -1 : position;

        if (!multiselection) {
            deselectAll();
        }

        View selectedChild = null;
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            if (i == selectedPosition) {
                // Multiselection flips the child's state. Single selection always sets it, since
                // all others were just cleared.
                child.setSelected(!multiselection || !child.isSelected());
                selectedChild = child;
            }
        }

        if (onItemSelectedListener != null) {
            if (selectedPosition == -1) {
                // The listener always receives a null parent, and the id passed is the child's
                // view id.
                onItemSelectedListener.onNothingSelected(null);
            } else {
                onItemSelectedListener.onItemSelected(null, selectedChild,
                        selectedPosition, selectedChild.getId());
            }
        }
    }

    /**
     * Set the selected position by finding the view with the tag specified. It is necessary
     * to set the android:tag attribute with a value for this method to work.
     *
     * @param tag The tag to find.
     */
    public void selectViewWithTag(String tag) {
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            // A null tag matches nothing, and only the first matching child is selected.
            if (tag != null && tag.equals(child.getTag())) {
                setSelectedPosition(i);
                break;
            }
        }
    }

    /**
     * Set the selected positions by finding view with tags specified. This method has no
     * effect if the multiselection attribute is false.
     *
     * @param tags The tags to find.
     * @see SelectableButtonGroup#selectViewWithTag
     */
    public void selectViewsWithTags(String... tags) {
        if (!multiselection) return;

        deselectAll();

        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            // Untagged children are compared as an empty string.
            String tag = child.getTag() != null ? child.getTag().toString() : "";
            if (ArrayUtils.contains(tags, tag)) {
                setSelectedPosition(i);
            }
        }
    }

    private void updateChildrenLayout() {
        // A 5 dp gap is placed before every child except the first, along the layout's
        // orientation.
        int margin = (int) UnitUtils.dpToPx(5);
        int orientation = getOrientation();

        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                if (orientation == LinearLayout.HORIZONTAL) {
                    layoutParams.leftMargin = i > 0 ? margin : 0;
                } else if (orientation == LinearLayout.VERTICAL) {
                    layoutParams.topMargin = i > 0 ? margin : 0;
                }
            }
            child.requestLayout();
        }
    }

    /**
     * Get the selected tags.
     *
     * @return The selected tags.
     */
    public String[] getSelectedTags() {
        ArrayList<String> tags = new ArrayList<>();
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            // Selected children without a tag are left out.
            if (child.getTag() != null && child.isSelected()) {
                tags.add(child.getTag().toString());
            }
        }
        return tags.toArray(new String[0]);
    }

    /**
     * Get the selected tag. This method returns an empty string if no item is selected.
     *
     * @return The selected tag.
     */
    public String getSelectedTag() {
        // In multiselection this reflects only the last position applied.
        if (selectedPosition == -1) {
            return "";
        }
        View child = getChildAt(selectedPosition);
        return child.getTag() != null ? child.getTag().toString() : "";
    }

    /**
     * Get the selected position.
     *
     * @return The selected position.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Get the item selected listener.
     *
     * @return The item selected listener.
     */
    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    /**
     * Set the listener for when an item is selected. The listener methods are called
     * with a null parent view.
     *
     * @param listener The item selected listener.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }
}
