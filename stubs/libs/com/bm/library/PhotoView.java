/*
 * Stand-in for com.bm.library.PhotoView (bm PhotoView, not served): an ImageView that, once
 * enable() is called, zooms by pinch or double tap (through the image matrix) and pans while
 * zoomed, and that can grow out of another view's spot (animaFrom) and shrink back into it
 * (animaTo) with a ValueAnimator.
 */
package com.bm.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private static final int ANIMA_DURATION = 300;
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private boolean isEnable;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /** The matrix the scale type gave before zooming, and the zoom put on top of it. */
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private float mScale = 1f;
    /** Scale type to go back to when the zoom ends; null while not zoomed. */
    private ScaleType mSavedScaleType;
    private ValueAnimator mAnimator;
    /** Run when the running animaTo ends. */
    private Runnable mCompleteCallBack;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns on the zoom gestures. Taps and long presses still reach the click listeners. */
    public void enable() {
        isEnable = true;
        if (mGestureDetector == null) {
            GestureListener listener = new GestureListener();
            mGestureDetector = new GestureDetector(getContext(), listener);
            mScaleDetector = new ScaleGestureDetector(getContext(), listener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnable) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** The view's and the image's rects on screen, and the scale type. */
    public Info getInfo() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        RectF rect = new RectF(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
        RectF imgRect = new RectF();
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            imgRect.set(rect);
        } else if (getScaleType() == ScaleType.FIT_XY) {
            imgRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            imgRect.offset(loc[0], loc[1]);
        } else {
            imgRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            getImageMatrix().mapRect(imgRect);
            imgRect.offset(loc[0] + getPaddingLeft(), loc[1] + getPaddingTop());
        }
        return new Info(rect, imgRect, getScaleType());
    }

    /** Grows from the spot in info to this view's own place. */
    public void animaFrom(final Info info) {
        if (info == null) {
            return;
        }
        // coming back in: a shrink still running must not run its end action now
        mCompleteCallBack = null;
        endAnima();
        if (getWidth() == 0 || getHeight() == 0 || isLayoutRequested()) {
            // just shown or given a new image: wait for the layout
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    startAnima(info, true, null);
                    return true;
                }
            });
            return;
        }
        startAnima(info, true, null);
    }

    /** Shrinks into the spot in info, then runs completeCallBack. */
    public void animaTo(Info info, Runnable completeCallBack) {
        endAnima();
        resetZoom();
        if (info == null) {
            if (completeCallBack != null) {
                completeCallBack.run();
            }
            return;
        }
        startAnima(info, false, completeCallBack);
    }

    private void startAnima(Info info, final boolean from, Runnable completeCallBack) {
        setAnimaValues(1f, 1f, 0f, 0f);
        Info own = getInfo();
        RectF src = own.mImgRect;
        RectF dst = info.mImgRect;
        if (src.isEmpty() || dst.isEmpty()) {
            src = own.mRect;
            dst = info.mRect;
        }
        if (src.isEmpty()) {
            if (completeCallBack != null) {
                completeCallBack.run();
            }
            return;
        }
        // with the pivot at the view's top left, this scale and shift put src onto dst
        final float sx = dst.width() / src.width();
        final float sy = dst.height() / src.height();
        final float tx = dst.left - own.mRect.left - sx * (src.left - own.mRect.left);
        final float ty = dst.top - own.mRect.top - sy * (src.top - own.mRect.top);
        setPivotX(0);
        setPivotY(0);
        mCompleteCallBack = completeCallBack;

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIMA_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // from: info -> own place; to: own place -> info
                float k = from ? 1f - f : f;
                setAnimaValues(1f + (sx - 1f) * k, 1f + (sy - 1f) * k, tx * k, ty * k);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                Runnable callBack = mCompleteCallBack;
                mCompleteCallBack = null;
                if (callBack != null) {
                    callBack.run();
                }
                setAnimaValues(1f, 1f, 0f, 0f);
            }
        });
        if (from) {
            setAnimaValues(sx, sy, tx, ty);
        }
        mAnimator.start();
    }

    private void endAnima() {
        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    private void setAnimaValues(float sx, float sy, float tx, float ty) {
        setScaleX(sx);
        setScaleY(sy);
        setTranslationX(tx);
        setTranslationY(ty);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        if (target <= 1f) {
            resetZoom();
            return;
        }
        if (mSavedScaleType == null) {
            // keep what the scale type drew as the base, then draw through our matrix
            mBaseMatrix.set(getImageMatrix());
            mSavedScaleType = getScaleType();
            setScaleType(ScaleType.MATRIX);
        }
        mSuppMatrix.postScale(target / mScale, target / mScale, focusX, focusY);
        mScale = target;
        applyZoom();
    }

    private void applyZoom() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    private void resetZoom() {
        mSuppMatrix.reset();
        mScale = 1f;
        if (mSavedScaleType != null) {
            setScaleType(mSavedScaleType);
            mSavedScaleType = null;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            performClick();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mScale > 1f) {
                resetZoom();
            } else {
                zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mScale <= 1f) {
                return false;
            }
            // pan the zoomed image; the parent must not take the drag
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            mSuppMatrix.postTranslate(-distanceX, -distanceY);
            applyZoom();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
