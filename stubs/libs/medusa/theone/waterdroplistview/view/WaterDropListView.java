/*
 * Stand-in for medusa.theone.waterdroplistview.view.WaterDropListView (not served): a ListView with
 * pull-down-to-refresh (a header row that grows as the list is dragged down at its top; let go past
 * the mark and onRefresh runs) and a "加载更多" footer (onLoadMore when it is clicked or scrolled
 * into view). Text only; no water drop is drawn.
 */
package medusa.theone.waterdroplistview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class WaterDropListView extends ListView implements AbsListView.OnScrollListener {
    /** The header grows by half the finger's travel. */
    private static final float DRAG_RATE = 2f;

    private IWaterDropListViewListener mListViewListener;
    /** The scroll listener the app sets; this view keeps the real one for itself. */
    private OnScrollListener mScrollListener;
    private TextView mHeaderView;
    private TextView mFooterView;
    private int mRefreshHeight;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    private boolean mPullRefreshing;
    private int mScrollState = SCROLL_STATE_IDLE;
    private float mLastY = -1;

    public WaterDropListView(Context context) {
        super(context);
        initView(context);
    }

    public WaterDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mRefreshHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                context.getResources().getDisplayMetrics());
        // the header text sits in a holder row so its height can go down to 0
        LinearLayout headerHolder = new LinearLayout(context);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setText("下拉刷新");
        headerHolder.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerHolder, null, false);

        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setMinHeight(mRefreshHeight * 2 / 3);
        mFooterView.setText("加载更多");
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        super.setOnScrollListener(this);
    }

    public void setWaterDropListViewListener(IWaterDropListViewListener listener) {
        mListViewListener = listener;
    }

    /** Shows or hides the "加载更多" footer. */
    public void setPullLoadEnable(boolean enable) {
        if (enable == mEnablePullLoad) {
            return;
        }
        mEnablePullLoad = enable;
        if (enable) {
            mFooterView.setText("加载更多");
            addFooterView(mFooterView, null, false);
        } else {
            mPullLoading = false;
            removeFooterView(mFooterView);
        }
    }

    public boolean isRefreshing() {
        return mPullRefreshing;
    }

    public void stopRefresh() {
        mPullRefreshing = false;
        mHeaderView.setText("下拉刷新");
        setHeaderHeight(0);
    }

    public boolean isLoadmoreing() {
        return mPullLoading;
    }

    public void stopLoadMore() {
        mPullLoading = false;
        mFooterView.setText("加载更多");
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (deltaY > 0 || getHeaderHeight() > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / DRAG_RATE));
                    mHeaderView.setText(getHeaderHeight() > mRefreshHeight ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (!mPullRefreshing && getHeaderHeight() > 0) {
                    if (getHeaderHeight() > mRefreshHeight) {
                        mPullRefreshing = true;
                        mHeaderView.setText("正在刷新...");
                        setHeaderHeight(mRefreshHeight);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int getHeaderHeight() {
        return mHeaderView.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        lp.height = Math.max(0, height);
        mHeaderView.setLayoutParams(lp);
    }

    private void startLoadMore() {
        if (mPullLoading || mPullRefreshing || !mEnablePullLoad) {
            return;
        }
        mPullLoading = true;
        mFooterView.setText("加载中...");
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // only a scroll by the user loads more, not the first layout of a short list
        if (mScrollState != SCROLL_STATE_IDLE && mEnablePullLoad
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }

    public interface IWaterDropListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
