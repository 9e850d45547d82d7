/*
 * Pager holding three fixed menu pages: main menu, game options and challenge select. Touch
 * handling is turned off, so the user cannot swipe between them. The adapter builds each page
 * lazily with the activity stored by setMainActivity, so that call has to come before the pager
 * creates its pages. When a page is selected, its onResume is called if the page has already been
 * built.
 */
package com.pelmerio.hyperflight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.hyperflight.BasePage;
import com.pelmerio.hyperflight.MainActivity;
import com.pelmerio.hyperflight.PageChallengeSelect;
import com.pelmerio.hyperflight.PageGameOptions;
import com.pelmerio.hyperflight.PageMainMenu;

public class HomeViewPager extends ViewPager {
    public static final byte PAGE_COUNT = 3;

    public HomeViewPager(Context context) {
        this(context, null);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a limit of PAGE_COUNT on each side, all three pages stay attached once they are
        // created.
        this.setOffscreenPageLimit(PAGE_COUNT);
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getPageAt returns null for a position that has not been instantiated yet, hence
                // the null check.
                BasePage page = ((HomePagerAdapter) HomeViewPager.this.getAdapter()).getPageAt(position);

                if (page != null) {
                    page.onResume();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        this.setAdapter(new HomePagerAdapter());
    }

    /**
     * The activity is passed to each page constructor and used for the inflater in
     * instantiateItem.
     */
    public void setMainActivity(MainActivity activity) {
        ((HomePagerAdapter) this.getAdapter()).activity = activity;
    }

    /**
     * Returning false keeps the pager from taking touch events, so child views still receive their
     * own touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Not consuming touches means a drag never scrolls the pages.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    private static class HomePagerAdapter extends PagerAdapter {
        /**
         * Maps each position to the page built for it. Entries are overwritten when a position is
         * rebuilt, and destroyItem does not remove them.
         */
        private final SparseArray<BasePage> pages = new SparseArray<>();
        private MainActivity activity;

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page's view itself as the key object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BasePage page = null;

            // getCount limits positions to 0..2, which are exactly the cases handled here.
            switch (position) {
                case 0:
                    page = new PageMainMenu(activity);
                    break;
                case 1:
                    page = new PageGameOptions(activity);
                    break;
                case 2:
                    page = new PageChallengeSelect(activity);
                    break;
            }

            View view = page.onCreateView(LayoutInflater.from(activity), container);

            container.addView(view);
            pages.put(position, page);

            return view;
        }

        public BasePage getPageAt(int position) {
            return pages.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only the view is detached; the page object stays in the pages map.
            container.removeView((View) object);
        }
    }
}
