// Stand-in for RealtimeBlurView's com.github.mmin18.widget.RealtimeBlurView: a plain view that inflates
// from layouts and draws a translucent overlay colour over what lies behind it (no real blur). The colour
// is the layout's realtimeOverlayColor attribute when the app's resources declare one.
package com.github.mmin18.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    private static final int DEFAULT_OVERLAY_COLOR = 0x99FFFFFF;

    private final int overlayColor;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayColor = readOverlayColor(context, attrs);
    }

    private static int readOverlayColor(Context context, AttributeSet attrs) {
        int attr = context.getResources().getIdentifier("realtimeOverlayColor", "attr", context.getPackageName());
        if (attrs == null || attr == 0) return DEFAULT_OVERLAY_COLOR;
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        try {
            return a.getColor(0, DEFAULT_OVERLAY_COLOR);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(overlayColor);
    }
}
