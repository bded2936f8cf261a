package camera.local.com.cameraapplication.ui;

import android.support.v4.app.Fragment;

/**
 * Fragment that loads its data only when it is shown to the user: lazyLoad() runs each time the
 * pager makes it visible while its view exists. Subclasses also call it from onCreateView, for a
 * fragment made visible before its view existed (or again).
 */
public abstract class LazyFragment extends Fragment {
    /**
     * 当前是否对用户可见
     */
    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser && getView() != null) {
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();
}
