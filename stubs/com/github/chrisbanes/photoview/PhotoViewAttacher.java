// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoViewAttacher (the members that
// utils/SuperPhotoViewAttacher uses): a small zoom helper for an ImageView. It shows the drawable fitted
// in the view through the image matrix, pinch (ScaleGestureDetector) and double tap zoom it between 1x and
// 3x about the focus point through onScale, a drag pans while zoomed, and a single tap is forwarded to
// the click listener.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private View.OnClickListener onClickListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A new view size refits the drawable.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) update();
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
                PhotoViewAttacher.this.onScale(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onClickListener != null) onClickListener.onClick(PhotoViewAttacher.this.imageView);
                return onClickListener != null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = getScale() < DOUBLE_TAP_SCALE ? DOUBLE_TAP_SCALE : MIN_SCALE;
                PhotoViewAttacher.this.onScale(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= MIN_SCALE || scaleDetector.isInProgress()) return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        update();
    }

    /** The current zoom: 1 when the drawable is shown fitted. */
    public float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Refits the drawable in the view (after the drawable or the view's size changed) at scale 1. */
    public void update() {
        zoomMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    /** Zooms by scaleFactor about (focusX, focusY), kept between 1x and 3x. */
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float current = getScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, current * scaleFactor));
        if (target <= MIN_SCALE) {
            zoomMatrix.reset();
        } else {
            float factor = target / current;
            zoomMatrix.postScale(factor, factor, focusX, focusY);
        }
        applyMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev == null) return false;
        boolean handled = scaleDetector.onTouchEvent(ev);
        handled = gestureDetector.onTouchEvent(ev) || handled;
        if (v != null && v.getParent() != null) {
            // While zoomed the image keeps the gesture; at 1x the parent (a pager) may take it.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || scaleDetector.isInProgress());
        }
        return handled;
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }
}
