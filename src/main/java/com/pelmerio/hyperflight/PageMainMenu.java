/*
 * Main menu page whose three buttons each play the "menu_touch_button_1" sound before acting: the
 * start button launches VehicleCreatorActivity, and the other two switch the activity's view pager
 * to the challenge selection or game options page through their PAGE_INDEX constants.
 */
package com.pelmerio.hyperflight;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PageMainMenu extends BasePage {
    /**
     * Pager position of the menu, addressed the same way as the other pages' PAGE_INDEX constants.
     */
    public static final byte PAGE_INDEX = 0;

    public PageMainMenu(MainActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.page_main_menu, container, false);

        rootView.findViewById(R.id.BTStartGame).setOnClickListener(v -> {
            activity.soundHandler.play("menu_touch_button_1");
            Intent intent = new Intent(activity, VehicleCreatorActivity.class);
            activity.startActivity(intent);
        });
        rootView.findViewById(R.id.BTChallenges).setOnClickListener(v -> {
            activity.soundHandler.play("menu_touch_button_1");
            activity.getViewPager().setCurrentItem(PageChallengeSelect.PAGE_INDEX);
        });
        rootView.findViewById(R.id.BTGameOptions).setOnClickListener(v -> {
            activity.soundHandler.play("menu_touch_button_1");
            activity.getViewPager().setCurrentItem(PageGameOptions.PAGE_INDEX);
        });

        return rootView;
    }
}
