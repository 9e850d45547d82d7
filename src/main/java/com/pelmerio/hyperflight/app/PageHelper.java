/*
 * Tracks the current page of a paged view and keeps its left and right arrows and dot indicators
 * in step. The arrows move the index by one, clamped to 0 through length - 1, and play a touch
 * sound. setIndex notifies the listener, then update() posts the arrow visibility and highlight
 * refresh to the root view. setLength inflates one indicator per page under the current root view.
 */
package com.pelmerio.hyperflight.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.hyperflight.MainActivity;
import com.pelmerio.hyperflight.R;

public class PageHelper {
    /**
     * Called on every setIndex, before the UI refresh, even when the clamped index did not change.
     */
    public interface OnPageChangeListener {
        void onPageChange();
    }

    private final View arrowLeft;
    private final View arrowRight;
    private int index;
    private int length;
    private LinearLayout pageIndicators;
    private OnPageChangeListener onPageChangeListener;
    private View rootView;

    public PageHelper(View view, MainActivity activity) {
        this.rootView = view;
        this.arrowLeft = view.findViewById(R.id.IVArrowLeft);
        this.arrowLeft.setOnClickListener(v -> {
            activity.soundHandler.play("menu_touch_button_1");
            int newIndex = this.index - 1;
            // Clamped at 0: on the first page the index stays 0 but the listener still fires.
            this.setIndex(Math.max(newIndex, 0));
        });
        this.arrowRight = view.findViewById(R.id.IVArrowRight);
        this.arrowRight.setOnClickListener(v -> {
            activity.soundHandler.play("menu_touch_button_1");
            int newIndex = this.index + 1;
            // Clamped at the last page: with length 3 and index 2, the result 3 becomes 2.
            this.setIndex(Math.min(newIndex, this.length - 1));
        });
        // Both arrows stay hidden until update() runs.
        this.arrowLeft.setVisibility(View.GONE);
        this.arrowRight.setVisibility(View.GONE);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    public View getRootView() {
        return this.rootView;
    }

    public void setRootView(View view) {
        this.rootView = view;
    }

    public void update() {
        // Posted, so the refresh runs later on the view's thread and reads index and length as
        // they are then.
        this.rootView.post(() -> {
            // The first matching case wins: index 0 shows only the right arrow, the last page only
            // the left, and a middle page both.
            if (this.index <= 0) {
                this.arrowLeft.setVisibility(View.GONE);
                this.arrowRight.setVisibility(View.VISIBLE);
            } else if (this.index >= this.length - 1) {
                this.arrowLeft.setVisibility(View.VISIBLE);
                this.arrowRight.setVisibility(View.GONE);
            } else if (this.length > 0) {
                this.arrowLeft.setVisibility(View.VISIBLE);
                this.arrowRight.setVisibility(View.VISIBLE);
            } else {
                this.arrowLeft.setVisibility(View.GONE);
                this.arrowRight.setVisibility(View.GONE);
            }

            if (this.pageIndicators != null) {
                int total = this.pageIndicators.getChildCount();
                // The bound check keeps getChildAt within the indicators; all are reset to
                // inactive, then only the current one is marked active.
                if (this.length > 0 && this.index < total) {
                    for (int i = 0; i < total; i++) {
                        ImageView pageIndicator = (ImageView) this.pageIndicators.getChildAt(i);
                        pageIndicator.setImageResource(R.drawable.page_indicator);
                    }
                    ImageView pageIndicator = (ImageView) this.pageIndicators.getChildAt(this.index);
                    pageIndicator.setImageResource(R.drawable.page_indicator_active);
                }
            }
        });
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
        if (this.onPageChangeListener != null) {
            this.onPageChangeListener.onPageChange();
        }
        this.update();
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Appends indicators after any children already in LLPageIndicators, inside the root view set
     * at call time.
     */
    private void createPageIndicators() {
        this.pageIndicators = this.rootView.findViewById(R.id.LLPageIndicators);
        this.pageIndicators.setVisibility(View.VISIBLE);
        LayoutInflater layoutInflater = LayoutInflater.from(this.rootView.getContext());
        for (int i = 0; i < this.length; i++) {
            ImageView pageIndicator = (ImageView) layoutInflater
                    .inflate(R.layout.page_indicator, this.pageIndicators, false);
            pageIndicator.setImageResource(R.drawable.page_indicator);
            this.pageIndicators.addView(pageIndicator);
        }
    }

    /**
     * Does not refresh arrows; they change on the next setIndex or update().
     */
    public void setLength(int value) {
        this.length = value;
        this.createPageIndicators();
    }
}
