/*
 * Shows one user's blog entries as a paged pull-to-refresh list inside PersonActivity, which it
 * casts its host to and from which it takes the handlers, the user id and the recording bar it
 * closes. onCreateView wires up the list and calls lazyLoad, which starts from page 1; onRefresh
 * restarts in the same way and onLoadMore asks for the next page. Each response goes to parseData,
 * which appends it to photoList, the list handed to the adapter, and signals the activity through
 * handler messages. Upward drags and upward touch scrolls both close the activity's recording bar.
 */
package camera.local.com.cameraapplication.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import camera.local.com.cameraapplication.InfoBean.BlogBean;
import camera.local.com.cameraapplication.InfoBean.DiscoverBlogBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.JsonUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.adapter.DiscoverAdspter;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import java.util.ArrayList;

import medusa.theone.waterdroplistview.view.WaterDropListView;

import org.json.JSONException;

public class PhotosFragment extends LazyFragment implements WaterDropListView.IWaterDropListViewListener {
    public WaterDropListView imageList;
    private PersonActivity mActivity;
    public DiscoverAdspter discoverAdspter;
    private BlogBean mBlogBean;
    private DiscoverBlogBean discoverBlogBean;
    /**
     * Holds every page loaded since the last reset; lazyLoad and onRefresh clear it, and parseData
     * appends to it.
     */
    public ArrayList<DiscoverBlogBean> photoList = new ArrayList<DiscoverBlogBean>();
    /**
     * Page numbers start at 1, and this is the page loadBlogList requests.
     */
    public int currentBlogPage = 1;
    /**
     * Taken from the last parsed response and starting at 1, so load-more is switched off until a
     * response reports more pages.
     */
    private int totalPage = 1;
    private View mRootView;
    private Handler select_Handler;
    private Handler handler;
    /**
     * Set at the end of view setup, so lazyLoad does nothing before onCreateView has run.
     */
    private boolean isPrepared;
    private boolean scrollFlag = false;// 标记是否滚动
    private int lastVisibleItemPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a PersonActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (PersonActivity) getActivity();
        LogUtils.d("test", "PhotosFragment---------onCreateView");
        mRootView = inflater.inflate(R.layout.layout_person_image, null);
        imageList = (WaterDropListView) mRootView.findViewById(R.id.person_image_list);
        imageList.setTag(1);
        imageList.setWaterDropListViewListener(this);
        imageList.setPullLoadEnable(true);
        imageList.setVerticalScrollBarEnabled(false);
        select_Handler = mActivity.getHandler();
        discoverAdspter = new DiscoverAdspter(mActivity, select_Handler, mActivity.getApplication());
        discoverAdspter.setResultsList(photoList);
        imageList.setAdapter(discoverAdspter);
        mActivity.setListViewListener(imageList);
        isPrepared = true;
        // isPrepared has just been set, so this loads at once only if the fragment is also
        // visible.
        lazyLoad();
        imageList.setOnTouchListener(new View.OnTouchListener() {

            public int mLastY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastY = (int) motionEvent.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int mY = ((int) motionEvent.getY());
                        int dLastY = mY - mLastY;
                        //上拉阀值
                        int upLastY = 35;
                        //-------判断当前拉动向上-----
                        if ((dLastY) <= -upLastY) {
                            Log.d("dc", "上滑");
                            //通知activity关闭掉录音条等
                            mActivity.closeCordingBar();
                            mLastY = mY;
                        }

                        break;

                    case MotionEvent.ACTION_UP:

                        break;
                }
                // Returning false leaves the event to the list, so its own scrolling and pull
                // gestures still work.
                return false;
            }
        });
        imageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only finger-driven scrolling sets the flag; fling and idle clear it, so onScroll
                // ignores position changes during a fling.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    scrollFlag = true;
                } else {
                    scrollFlag = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("dc", "firstVisibleItem：：" + firstVisibleItem + ":visibleItemCount:" + visibleItemCount + ":totalItemCount:" + totalItemCount);
                // 判断是否滚动
                if (scrollFlag) {
                    // 判断可视item的位置下标大于实际位置标
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        Log.d("dc", "上滑");
                        //先判断要隐藏的控件是否支持滑动隐藏
                        if (mActivity.getBarStateScrollCan()) {
                            mActivity.closeCordingBar();
                        }

                    }
                    // 判断可视item的位置下标小于实际位置标
                    if (firstVisibleItem < lastVisibleItemPosition) {
                        Log.d("dc", "下滑");

                    }
                    // 判断可视item的位置下标等于实际位置标
                    if (firstVisibleItem == lastVisibleItemPosition) {
                        return;
                    }
                    // Updated only while touch-scrolling, so the next touch scroll is compared
                    // against the last position seen under a finger.
                    lastVisibleItemPosition = firstVisibleItem;
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtils.d("test", "PhotosFragment---------onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        LogUtils.d("test", "PhotosFragment---------onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // The list is cleared before the request, so it stays empty until the response arrives;
        // load-more is turned back on because the last page may have turned it off.
        currentBlogPage = 1;
        photoList.clear();
        loadBlogList();
        imageList.setPullLoadEnable(true);

    }

    @Override
    public void onLoadMore() {
        // Example: with totalPage 3, pages 1 and 2 advance, and at page 3 load-more is switched
        // off. Before any response totalPage is 1, so this branch is taken then as well.
        if (currentBlogPage >= totalPage) {
            imageList.setPullLoadEnable(false);
        } else {
            currentBlogPage++;
            loadBlogList();
        }
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        // The response callbacks post to handler, which is assigned only here.
        handler = mActivity.getDefaultHandler();
        currentBlogPage = 1;
        photoList.clear();
        loadBlogList();
    }

    public void loadBlogList() {
        // Requests currentBlogPage with the fixed "new" argument and the host's uid. Because
        // parseData appends, callers reset the page and the list first when starting over.
        HttpRequest.getInstance().getPersonBlogList(currentBlogPage, "new", mActivity.getUid(), new JsonResponseHandler(mActivity) {

            @Override
            public void onSuccess(String results) {
                LogUtils.longInfo("test", "个人博客： " + results);
                parseData(results);
            }

            @Override
            public void onFailure(String error) {
                ToastUtils.showCustomToast(mActivity, -1, error);
                // A load-more page that failed is asked for again by the next load-more.
                if (currentBlogPage > 1) {
                    currentBlogPage--;
                }
                // Ends the list's refresh state even though no data arrived.
                handler.sendEmptyMessage(PersonActivity.stop_listview_refresh_handler);
            }
        });
    }

    private void parseData(String result) {
        try {
            mBlogBean = JsonUtils.parseData(result);
            // A null bean adds nothing but still reaches the stop message below.
            if (mBlogBean != null) {

                if (mBlogBean.resultsList != null && mBlogBean.resultsList.size() > 0) {
                    // Keeps the first entry of the latest non-empty page.
                    discoverBlogBean = mBlogBean.resultsList.get(0);
                }
                // Taken even from an empty page, and it bounds the next onLoadMore.
                totalPage = mBlogBean.total_page;
                ArrayList<DiscoverBlogBean> tempList = mBlogBean.resultsList;

                if (tempList != null && tempList.size() > 0) {
                    photoList.addAll(tempList);
                    discoverAdspter.setResultsList(photoList);
                    discoverAdspter.notifyDataSetChanged();
                    // Sent only when the page had entries; an empty page sends only the stop
                    // message.
                    handler.sendEmptyMessage(PersonActivity.get_photo_success_handler);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Placed outside the try, so the refresh state ends after success, empty data or a
        // JSONException alike.
        handler.sendEmptyMessage(PersonActivity.stop_listview_refresh_handler);
    }
}
