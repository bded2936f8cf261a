/*
 * Stand-in for HackyViewPager (not part of the served PhotoView 1.2.4 jar): a ViewPager that can be
 * locked against paging, and that swallows the IllegalArgumentException ViewPager can throw from
 * onInterceptTouchEvent when a zoomed PhotoView page sends it a broken multi-touch event.
 */
package uk.co.senab.photoview.scrollerproxy;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {
    private boolean isLocked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isLocked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index out of range after a pinch on a page
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isLocked) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /** A locked pager stays on its page; the touches go to the page's own view. */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean isLocked() {
        return isLocked;
    }
}
