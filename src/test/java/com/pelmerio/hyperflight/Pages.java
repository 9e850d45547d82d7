package com.pelmerio.hyperflight;

import android.view.View;

/** The root view of the home page holding the view with the given id (the pages share ids like BTBack). */
final class Pages {
    static View of(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // The id must lie inside a pager page. The walk stops at the view whose parent is the
        // ViewPager itself.
        while (view.getParent() != activity.getViewPager()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
