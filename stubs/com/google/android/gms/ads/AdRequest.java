// Stand-in for Google Mobile Ads (before v20) com.google.android.gms.ads.AdRequest.
package com.google.android.gms.ads;

public class AdRequest {
    /** The load failed because no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
