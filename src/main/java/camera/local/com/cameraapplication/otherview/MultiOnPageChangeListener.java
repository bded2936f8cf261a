package camera.local.com.cameraapplication.otherview;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans out one pager callback to several listeners, called in the order they were added.
 */
public class MultiOnPageChangeListener implements ViewPager.OnPageChangeListener {
    List<ViewPager.OnPageChangeListener> listeners = new ArrayList<ViewPager.OnPageChangeListener>();

    /**
     * Duplicates are not checked, so adding the same listener twice calls it twice.
     */
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        for (ViewPager.OnPageChangeListener l : listeners) {
            l.onPageScrollStateChanged(arg0);
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        for (ViewPager.OnPageChangeListener l : listeners) {
            l.onPageScrolled(arg0, arg1, arg2);
        }
    }

    @Override
    public void onPageSelected(int arg0) {
        for (ViewPager.OnPageChangeListener l : listeners) {
            l.onPageSelected(arg0);
        }

    }
}
