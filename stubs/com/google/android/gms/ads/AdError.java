// Stand-in for Google Mobile Ads, which no registry here serves: an ad service, not rebuilt. See README.md.
package com.google.android.gms.ads;

public class AdError {
    /**
     * The code and message are not kept; the real AdError returns them from getCode and
     * getMessage.
     */
    public AdError(int code, String message) {
    }
}
