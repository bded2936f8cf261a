/*
 * Fans ViewPager page-change callbacks out to any number of registered listeners, while itself
 * acting as a single OnPageChangeListener. Each callback goes to every listener in the order the
 * listeners were added.
 */
package camera.local.com.cameraapplication.otherview;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class MultiOnPageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Duplicates are kept, so a listener added twice is called twice; there is no way to remove
     * one.
     */
    List<ViewPager.OnPageChangeListener> listeners = new ArrayList<ViewPager.OnPageChangeListener>();

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener l : listeners) {
            l.onPageScrollStateChanged(state);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (ViewPager.OnPageChangeListener l : listeners) {
            l.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (ViewPager.OnPageChangeListener l : listeners) {
            l.onPageSelected(position);
        }

    }
}
