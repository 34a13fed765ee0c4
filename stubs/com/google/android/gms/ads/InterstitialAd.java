// Stand-in for Google Mobile Ads (before v20) com.google.android.gms.ads.InterstitialAd. Never loaded.
package com.google.android.gms.ads;

public class InterstitialAd {
    public boolean isLoaded() {
        return false;
    }

    /** Nothing to show: no ad is ever loaded. */
    public void show() {
    }
}
