// Stand-in for Google Mobile Ads (before v20) com.google.android.gms.ads.MobileAds. No ad network here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /** Nothing to set up: this stand-in serves no ads. */
    public static void initialize(Context context, String applicationCode) {
    }
}
