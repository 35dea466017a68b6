package com.selvetix.common;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch and pans with a drag; its listener hears of each change.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1f;
    private float mTranslateX;
    private float mTranslateY;
    private float mLastX;
    private float mLastY;
    private ScaleGestureDetector mScaleDetector;
    private OnTouchImageViewListener mListener;

    public interface OnTouchImageViewListener {
        void onMove();
    }

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(mZoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mListener = listener;
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    /** Zooms about the view's centre; below 1x the image is shown whole. */
    public void setZoom(float zoom) {
        mZoom = Math.max(0.5f, Math.min(MAX_ZOOM, zoom));
        updateMatrix();
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        super.setImageDrawable(drawable);
        // null while the ImageView constructor sets the layout's src
        if (mScaleDetector != null) updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mTranslateX += event.getX() - mLastX;
                    mTranslateY += event.getY() - mLastY;
                    updateMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        return true;
    }

    private void updateMatrix() {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        mMatrix.reset();
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getWidth() > 0) {
            float fit = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(),
                    (float) getHeight() / getDrawable().getIntrinsicHeight());
            mMatrix.postScale(fit, fit);
            mMatrix.postTranslate(centerX - getDrawable().getIntrinsicWidth() * fit / 2,
                    centerY - getDrawable().getIntrinsicHeight() * fit / 2);
        }
        mMatrix.postScale(mZoom, mZoom, centerX, centerY);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
        setImageMatrix(mMatrix);
        if (mListener != null) {
            mListener.onMove();
        }
    }
}
