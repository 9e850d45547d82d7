/*
 * A text view that shows the label of the selected DropdownItem and, when clicked, opens a popup
 * list of the items with single-choice rows. The popup is built lazily on the first click and
 * reused after that. setItems discards it, so the next click rebuilds it with the new items.
 * Picking a row, setSelectedPosition and both setSelectedItem lookups all go through
 * setSelectedPosition, which notifies the listener and refreshes the label.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.UnitUtils;

public class ComboBox extends AppCompatTextView implements View.OnClickListener {

    private ListPopupWindow popupWindow;
    /**
     * Defaults to the first item; getSelectedItem returns null while it lies outside items.
     */
    private int selectedPosition = 0;
    private DropdownItem[] items;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * Popup height in pixels; 0 or less keeps the popup's default height.
     */
    private int dropdownHeight;

    public ComboBox(Context context) {
        this(context, null);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        this(context, attrs, attrs != null ? attrs.getStyleAttribute() : 0);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
            CharSequence[] entries = array.getTextArray(R.styleable.ComboBox_android_entries);
            // Items read from XML entries get their index as id and no value, so
            // setSelectedItem(int) matches them by position.
            if (entries != null) {
                DropdownItem[] items = new DropdownItem[entries.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new DropdownItem(entries[i].toString(), i);
                }
                setItems(items);
            }
            array.recycle();
        }
        setOnClickListener(this);
    }

    private void updateDropdownLabel() {
        // Cleared first so the label is empty when there is no valid selection; defaultText, when
        // set, replaces text only here, while the list rows show text.
        setText("");
        DropdownItem selectedItem = getSelectedItem();
        if (selectedItem != null) {
            setText(selectedItem.defaultText != null ? selectedItem.defaultText : selectedItem.text);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * position is used directly, so it must be a valid index into items; the listener is called
     * before the label changes.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(items[position]);
        }
        updateDropdownLabel();
    }

    /**
     * Selects the first item with this id; with no match the selection is left unchanged.
     */
    public void setSelectedItem(int id) {
        if (items == null) return;
        for (int i = 0; i < items.length; i++) {
            if (items[i].id == id) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    /**
     * Matches by equals on value; items without a value never match, and with no match the
     * selection is left unchanged.
     */
    public void setSelectedItem(String value) {
        if (items == null) return;
        for (int i = 0; i < items.length; i++) {
            if (items[i].value != null && items[i].value.equals(value)) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    public DropdownItem getSelectedItem() {
        if (items != null && selectedPosition >= 0 && selectedPosition < items.length) {
            return items[selectedPosition];
        }
        return null;
    }

    /**
     * selectedPosition is kept as is, so the same index is selected in the new array.
     */
    public void setItems(DropdownItem[] items) {
        this.items = items;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        updateDropdownLabel();
    }

    public void setDropdownHeight(int height) {
        dropdownHeight = (int) UnitUtils.dpToPx(height);
    }

    /**
     * Measures each row with an unspecified size, reusing the row view while the view type stays
     * the same, and returns the widest width plus 20 dp. On any exception it returns the width
     * reached so far, without the 20 dp.
     */
    private static int measureContentWidth(BaseAdapter adapter, ViewGroup parent) {
        int maxWidth = 0;
        try {
            View itemView = null;
            int itemType = 0;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                int positionType = adapter.getItemViewType(i);
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }
                itemView = adapter.getView(i, itemView, parent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                int itemWidth = itemView.getMeasuredWidth();
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
            }
            maxWidth += (int) UnitUtils.dpToPx(20);
        } catch (Exception ignored) {
        }
        return maxWidth;
    }

    private void createPopupWindow() {
        // Rows use the platform single-choice layout and show each item's toString, which is its
        // text; a null items array gives an empty list.
        ArrayAdapter<DropdownItem> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, items != null ? items : new DropdownItem[0]);
        popupWindow = new ListPopupWindow(getContext());
        popupWindow.setAdapter(adapter);
        popupWindow.setAnchorView(this);
        if (dropdownHeight > 0) {
            popupWindow.setHeight(dropdownHeight);
        }
        // Shown once so that its list view exists to serve as the measuring parent, then sized to
        // the widest row and dismissed; onClick shows it again right after.
        popupWindow.show();
        popupWindow.setContentWidth(measureContentWidth(adapter, popupWindow.getListView()));
        popupWindow.dismiss();
        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            setSelectedPosition(position);
            popupWindow.dismiss();
        });
    }

    @Override
    public void onClick(View view) {
        boolean isPopupWindowCreated = popupWindow != null;
        if (!isPopupWindowCreated) {
            createPopupWindow();
        }
        popupWindow.show();
        // The selected row is checked again on every opening, so the list reflects selections made
        // in code.
        ListView dropDownList = popupWindow.getListView();
        if (dropDownList != null) {
            dropDownList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            dropDownList.setItemChecked(selectedPosition, true);
        }
    }

    public static class DropdownItem {
        public final String text;
        public final String value;
        public final int id;
        public final String defaultText;

        public DropdownItem(String text, String value) {
            this.text = text;
            this.value = value;
            this.id = -1;
            this.defaultText = null;
        }

        public DropdownItem(String text, int id) {
            this.text = text;
            this.value = null;
            this.id = id;
            this.defaultText = null;
        }

        public DropdownItem(String text, String value, String defaultText) {
            this.text = text;
            this.value = value;
            this.id = -1;
            this.defaultText = defaultText;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(DropdownItem item);
    }
}
