/*
 * Loads and shows an AdMob interstitial, but only on every fourth request. show counts skipped
 * requests in shared preferences under "ad_show_count" and shows the ad only once it is loaded and
 * the count has reached 3. Otherwise it bumps the count and calls the listener at once. When an ad
 * is dismissed or fails to show, onAdClosed resets the count, starts loading the next ad and calls
 * the listener once.
 */
package com.pelmerio.hyperflight.app;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pelmerio.hyperflight.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdManager {
    private final Activity activity;
    private final SharedPreferences preferences;
    private boolean loading = false;
    private InterstitialAd interstitialAd;
    private OnAdCloseListener onAdCloseListener;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void onAdClosed() {
        load();

        // Resetting the stored count means the next three show calls skip the ad again.
        preferences.edit().putInt("ad_show_count", 0).apply();

        if (onAdCloseListener != null) {
            onAdCloseListener.onAdClose(false);
            // The listener is cleared after it is called so a single show request notifies it only
            // once.
            onAdCloseListener = null;
        }
    }

    public void load() {
        try {
            // The flag stops overlapping loads; it is cleared in the load callbacks and when the
            // load call itself throws.
            if (loading) {
                return;
            }

            interstitialAd = null;
            loading = true;

            InterstitialAd.load(activity, activity.getString(R.string.admob_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            onAdClosed();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The ad is dropped as soon as it is on screen so the same instance
                            // cannot be shown twice; the next one is loaded from onAdClosed.
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            onAdClosed();
                        }
                    });
                    interstitialAd = ad;
                    loading = false;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError ignored) {
                    interstitialAd = null;
                    loading = false;
                }
            });
        } catch (Exception ignored) {
            loading = false;
        }
    }

    public InterstitialAdManager show(OnAdCloseListener onAdCloseListener) {
        this.onAdCloseListener = onAdCloseListener;

        try {
            int count = preferences.getInt("ad_show_count", 0);
            // Example: starting at 0, the first three calls skip and raise the count to 1, 2 and
            // 3; the fourth shows the ad if it has loaded, and the listener then runs from
            // onAdClosed.
            if (interstitialAd != null && count >= 3) {
                interstitialAd.show(activity);
                return this;
            }
            // When no ad is ready the count keeps growing past 3, so the ad is shown on the first
            // call after loading finishes.
            preferences.edit().putInt("ad_show_count", ++count).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached whenever no ad was shown, so the caller carries on right away with cancel set to
        // false.
        if (onAdCloseListener != null) {
            onAdCloseListener.onAdClose(false);
            this.onAdCloseListener = null;
        }

        return this;
    }

    public interface OnAdCloseListener {
        void onAdClose(boolean cancel);
    }
}
