/*
 * Shows a list of page objects in a ViewPager. Each page's own view is added to the container when
 * the pager asks for that position and removed when the pager drops it.
 */
package camera.local.com.cameraapplication.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import camera.local.com.cameraapplication.otherview.BaseViewPage;

import java.util.List;

/**
 * Pager adapter over BaseViewPage pages; each page is shown through the view it builds itself.
 */
public class MyPagerAdapter extends PagerAdapter {
    private List<BaseViewPage> mPages;

    public MyPagerAdapter(List<BaseViewPage> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a plain identity check
        // matches view to key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Asks the page for its view each time that position is instantiated.
        View view = mPages.get(position).getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the view returned by instantiateItem, so the cast is safe.
        container.removeView((View) object);
    }
}
