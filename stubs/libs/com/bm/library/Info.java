/*
 * Stand-in for com.bm.library.Info (bm PhotoView, not served): where a PhotoView and its image sat
 * on screen, taken by PhotoView.getInfo() and used by animaFrom/animaTo.
 */
package com.bm.library;

import android.graphics.RectF;
import android.widget.ImageView;

public class Info {
    /** The view's rect on screen. */
    final RectF mRect = new RectF();
    /** The drawn image's rect on screen. */
    final RectF mImgRect = new RectF();
    final ImageView.ScaleType mScaleType;

    Info(RectF rect, RectF imgRect, ImageView.ScaleType scaleType) {
        mRect.set(rect);
        mImgRect.set(imgRect);
        mScaleType = scaleType;
    }
}
