/*
 * Abstract menu page bound to MainActivity. A subclass inflates rootView in onCreateView, and only
 * after that may it call setTitle or setButtonsEventListeners, which look up views inside that
 * root. Back and done clicks go to hooks that subclasses can override.
 */
package com.pelmerio.hyperflight;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmerio.hyperflight.widget.MenuButton;

public abstract class BasePage {

    protected final MainActivity activity;

    protected ViewGroup rootView;

    public BasePage(MainActivity activity) {
        this.activity = activity;
    }

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    public void onResume() {

    }

    /**
     * Expects a TVTitle view in rootView.
     */
    protected void setTitle(int resId) {
        ((TextView) this.rootView.findViewById(R.id.TVTitle)).setText(resId);
    }

    /**
     * Wires only the buttons that exist in the current layout; a lookup that returns null is
     * skipped.
     */
    protected void setButtonsEventListeners() {
        MenuButton btBack = this.rootView.findViewById(R.id.BTBack);
        if (btBack != null) {
            btBack.setOnClickListener(v -> onBTBackClick());
        }

        MenuButton btDone = this.rootView.findViewById(R.id.BTDone);
        if (btDone != null) {
            btDone.setOnClickListener(v -> onBTDoneClick());
        }

        MenuButton btChallengeCreator = this.rootView.findViewById(R.id.BTChallengeCreator);
        if (btChallengeCreator != null) {
            btChallengeCreator.setOnClickListener(v -> this.activity.startActivity(new Intent(this.activity, ChallengeCreatorActivity.class)));
        }
    }

    protected void onBTBackClick() {
        // Back defers to the activity so its page navigation runs.
        this.activity.onBackPressed();
    }

    protected void onBTDoneClick() {

    }
}
