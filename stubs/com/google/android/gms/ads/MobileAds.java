// Stand-in for Google Mobile Ads, which no registry here serves: an ad service, not rebuilt. See README.md.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /** There is no ad network here: nothing is started and the listener is never called. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }

    public interface OnInitializationCompleteListener {
        /**
         * Takes Object here; the real listener receives an InitializationStatus.
         */
        void onInitializationComplete(Object initializationStatus);
    }
}
