// Stand-in for Google Mobile Ads (before v20) com.google.android.gms.ads.formats.MediaView: an empty
// FrameLayout that inflates from layouts.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
