/*
 * Shows a camera's videos as two three-column grids: an inner RecyclerView, placed as a header
 * inside a pull-to-refresh XRecyclerView, shows mAllSynced, and the outer list shows mAllDownload.
 * refreshDatas loads both lists from VideoDao on a worker thread and passes them to the views
 * through mHandler, which also drives the SpotsDialog progress dialog. Tapping a video opens a
 * dialog. In the inner grid, download fetches the video's frames from the device in batches on a
 * worker thread, paced by volatile flags that onEvent sets from EventBus FrameDownEvents. The
 * constructor registers with EventBus and onDestory unregisters, so the two calls must be paired.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.DialogUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.VedioAdmin;
import camera.local.com.cameraapplication.adapter.VedioAdapter;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.jni.EyemoreJni;
import camera.local.com.cameraapplication.niosocket.DataSocketClient;
import camera.local.com.cameraapplication.otherview.spotsloading.SpotsDialog;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camera.local.com.cameraapplication.ui.VideoPlayActivity;
import camera.local.com.imagegallery.util.ImageGalleryUtils;
import camera.local.com.imagegallery.view.GridSpacesItemDecoration;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoViewPage extends BaseViewPage implements VedioAdapter.OnImageClickListener {
    /**
     * Message codes for mHandler; each value must stay distinct because handleMessage switches on
     * it.
     */
    private static final int REFRESH_VIEWS = 104;
    private static final int PROGRESS_INCRESS = 100;
    private static final int PROGRESS_RESET_TITLE = 101;
    private static final int PROGRESS_DISMISS = 102;
    private static final int SHOW_PROGRESS = 103;
    private static final int REFRESH_RECYCLEVIEW = 106;
    private static final int DELETE_SUCCESS = 105;
    private View mView;
    private final XRecyclerView mVedio_sycned;
    private final ArrayList<VideoBean> lists;
    private final VedioAdapter mVedioAdapter;
    private final PhotoActivity photoActivity;
    private final VedioAdapter mSycnedAdapter;
    public static final int SYCN_YES = 1;
    public static final int SYCN_NO = 0;
    /**
     * Data of mVedioAdapter (the inner grid) after REFRESH_VIEWS; type 0 clicks index it directly
     * by position. refreshDatas and DELETE_SUCCESS replace the whole list, and notifyAddOne
     * appends to it.
     */
    private ArrayList<VideoBean> mAllSynced = new ArrayList<>();
    /**
     * Data of mSycnedAdapter after REFRESH_VIEWS; click positions are shifted by 4 before indexing
     * it.
     */
    private ArrayList<VideoBean> mAllDownload = new ArrayList<>();
    private final EyemoreJni mInstance;
    /**
     * Gate for the frame download loop: the worker sends a request only while this is true and
     * clears it at once, and onEvent sets it again on receiveVideoFrameCallback. It is volatile
     * because the EventBus posting thread writes it and the worker reads it.
     */
    private volatile boolean isReStart = true;
    /**
     * Set by onEvent on VideoFrameDownComplete; the worker polls it after each request and clears
     * it.
     */
    private volatile boolean isVideoFrameDownComplete = false;
    /**
     * Cleared by stopGetFrame to end the download loop at its next pass; each new download sets it
     * back to true.
     */
    private volatile boolean initSuccess = true;
    /**
     * 视频路径的 Intent 键
     */
    public static final String VEDIO_URL = "vedio_url";
    /**
     * YUV存放路径
     */
    public static final String SDCardFileVideoYUV = "/sdcard/3dbInternal/videoimage/yy.mp4";
    private RecyclerView mRecyclerView;

    /**
     * Builds the views: the outer XRecyclerView gets three headers in this order, a header view,
     * the inner grid and a second header view, so its adapter rows follow them. Both adapters
     * start on the same empty list until REFRESH_VIEWS gives each its own. Pull-to-refresh calls
     * the activity's refreshVedio, and loading more is turned off.
     */
    public VideoViewPage(final PhotoActivity context) {
        super(context);
        photoActivity = context;
        // Must be matched by onDestory, which unregisters; until then the bus keeps a reference to
        // this page.
        EventBus.getDefault().register(this);
        if (mView == null) {
            mView = View.inflate(context, R.layout.video_viewpager_item, null);
        }
        mVedio_sycned = (XRecyclerView) mView.findViewById(R.id.xrecycle);
        mVedio_sycned.setRefreshProgressStyle(7);
        mVedio_sycned.setPullRefreshEnabled(true);
        View viewhead = View.inflate(context, R.layout.xvedio_header, null);
        View viewhead_sycned = View.inflate(context, R.layout.xvedio_header_sycned, null);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(ImageGalleryUtils.dp2px(context, 2), 3));
        mVedio_sycned.setLayoutManager(new GridLayoutManager(context, 3));
        mVedio_sycned.addItemDecoration(new GridSpacesItemDecoration(ImageGalleryUtils.dp2px(context, 2), 3));
        mRecyclerView.setHasFixedSize(true);
        mVedio_sycned.setHasFixedSize(true);
        mVedio_sycned.addHeaderView(viewhead);
        mVedio_sycned.addHeaderView(mRecyclerView);
        mVedio_sycned.setLoadingMoreEnabled(false);
        mVedio_sycned.addHeaderView(viewhead_sycned);
        mVedio_sycned.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                LogUtils.d("test", "mVedio_sycned---------------onRefresh");
                context.refreshVedio();
            }

            @Override
            public void onLoadMore() {
            }
        });
        lists = new ArrayList<>();
        mVedioAdapter = new VedioAdapter(lists, 0, context);
        mVedioAdapter.setOnImageClickListener(this);
        mRecyclerView.setAdapter(mVedioAdapter);
        mSycnedAdapter = new VedioAdapter(lists, 1, context);
        mSycnedAdapter.setOnImageClickListener(this);
        mVedio_sycned.setAdapter(mSycnedAdapter);
        // getInstance may return null, in which case attach is skipped and the null mInstance is
        // still passed to later frame requests.
        mInstance = EyemoreJni.getInstance();
        if (mInstance != null) {
            mInstance.attach();
        }

    }

    /**
     * 允许刷新
     *
     * @param isrefresh 是否允许下拉刷新
     */
    public void setRefreshEnable(boolean isrefresh) {
        // REFRESH_VIEWS also calls this to turn pull-refresh back on once the lists are reloaded.
        if (mVedio_sycned != null) {
            LogUtils.d("test", "-----------------------------setPullRefreshEnabled： " + isrefresh);
            mVedio_sycned.setPullRefreshEnabled(isrefresh);
        }

    }

    @Override
    public View getView() {
        return mView;
    }


    /**
     * Type 0 opens the dialog in mode 1, acting on mAllSynced with download and delete. Any other
     * type opens it in mode 0, acting on mAllDownload with play and delete. Each button reads the
     * list field when it is pressed, so the position must still match that list.
     */
    @Override
    public void onImageClick(final int position, RecyclerView.Adapter adapter, int type) {
        if (type == 0) {//未同步的点击
            DialogUtils.getInstance(context.getApplicationContext()).showVedioDialog(context, 1, new DialogUtils.VedioBtnClickListener() {
                @Override
                public void setPlayBtnOnClickListener() {

                }

                @Override
                public void setDownloadBtnOnClickListener() {
                    // Download needs Wi-Fi; without it, only the activity's Wi-Fi dialog is shown.
                    if (!photoActivity.isHavaWifi()) {
                        photoActivity.showWifiDialog();
                    } else {
                        if (mAllSynced != null && mAllSynced.size() > 0) {
                            final VideoBean videoBean = mAllSynced.get(position);
                            String framecount = videoBean.getFramecount();
                            // An empty frame count ends the click with no download and no progress
                            // dialog; a non-numeric one makes Integer.parseInt below throw.
                            if (!TextUtils.isEmpty(framecount)) {

                                // Both flags are reset so that a download ended by stopGetFrame,
                                // or one left waiting, does not block this one.
                                isReStart = true;
                                initSuccess = true;
                                // Frames are fetched in batches of 15. Example: with 40 frames,
                                // flag runs 0, 1, 2 and the batch sizes are 15, 15 and 10; with
                                // 30 frames, 0 and 1, with no empty third batch.
                                final int mFramecount = Integer.parseInt(framecount);
                                LogUtils.d("test", "VedioAdapter onImageClick mFramecount: " + mFramecount);
                                ((PhotoActivity) context).setFrameCount(mFramecount, videoBean);
                                // SHOW_PROGRESS is queued before the thread starts, so on the same
                                // handler queue the dialog exists before any progress or title
                                // message from the worker.
                                mHandler.sendEmptyMessage(SHOW_PROGRESS);
                                // firstTime marks the last sign of progress, and the 25 s timeout
                                // below is measured from it.
                                firstTime = System.currentTimeMillis();

                                //分批读取帧图片
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // mod is the number of batches and serves as the divisor
                                        // for progress, so the last batch reports 100.
                                        int mod = (mFramecount + 14) / 15;
                                        // flag advances only on a confirmed batch, so a failed
                                        // batch is retried at the same offset. While isReStart is
                                        // false, the loop keeps passing without sleeping until
                                        // onEvent sets it again or stopGetFrame clears
                                        // initSuccess.
                                        for (int flag = 0; flag < mod; ) {

                                            if (!initSuccess) {
                                                break;
                                            }
                                            if (isReStart) {
                                                isReStart = false;
                                                try {
                                                    // The 500 ms pause comes before each request. The
                                                    // completion flag is read once the reply is in.
                                                    Thread.sleep(500);
                                                    int size = 15;
                                                    if (flag == mod - 1) {
                                                        size = mFramecount - flag * 15;
                                                    }
                                                    LogUtils.d("test", "-------------flag : " + flag + "---size: " + size + " mod: " + mod);
                                                    // Requests size frames starting at frame flag * 15
                                                    // of this video's numeric id, over the shared
                                                    // DataSocketClient. Example: flag 2 asks from offset
                                                    // 30.
                                                    VedioAdmin.getInstance().getRecordVedio(size, mInstance, Integer.parseInt
                                                            (videoBean.getVedio_id()), flag * 15, size, DataSocketClient
                                                            .getInstance());
                                                    // Waits up to 2 s for the reply, so the same batch is
                                                    // not requested again before it arrives.
                                                    for (int w = 0; w < 20 && !isVideoFrameDownComplete; w++) {
                                                        Thread.sleep(100);
                                                    }

                                                    // A confirmed batch clears the flag first, so the
                                                    // next batch waits for its own reply, then resets
                                                    // the timeout clock and posts its percentage.
                                                    // isReStart stays false here, so the next request
                                                    // waits for a receiveVideoFrameCallback event.
                                                    if (isVideoFrameDownComplete) {
                                                        isVideoFrameDownComplete = false;
                                                        firstTime = System.currentTimeMillis();
                                                        Message obtain = Message.obtain();
                                                        obtain.what = PROGRESS_INCRESS;
                                                        if (mod == 0) {
                                                            obtain.obj = 0;
                                                        } else {
                                                            // Example with 40 frames, where mod is 3: the
                                                            // batches report 33, 66 and 100.
                                                            obtain.obj = (flag + 1) * 100 / mod;
                                                        }
                                                        LogUtils.d("test", "---------------------progress: " + (int) obtain.obj + "---flag: " + flag
                                                                + "--mFramecount: " + mFramecount);
                                                        mHandler.sendMessage(obtain);
                                                        flag++;
                                                    } else {
                                                        // No reply within the 2 s wait: isReStart is set, so
                                                        // the next pass asks for the same batch again.
                                                        isReStart = true;
                                                        LogUtils.d("test", "再次下载视频中");
                                                        long denitTime = System.currentTimeMillis();
                                                        // After 25 s with no confirmed batch, the dialog
                                                        // title changes and the activity's setAlread runs.
                                                        // isReStart is then cleared, so the loop waits for a
                                                        // receiveVideoFrameCallback event, and firstTime
                                                        // restarts so this branch cannot fire again for
                                                        // another 25 s.
                                                        if (denitTime - firstTime > 25000) {
                                                            LogUtils.d("test", "下载超时，自带封装");
                                                            Message obtain = Message.obtain();
                                                            obtain.obj = "下载超时，开始编码...";
                                                            obtain.what = PROGRESS_RESET_TITLE;
                                                            mHandler.sendMessage(obtain);
                                                            ((PhotoActivity) context).setAlread();


                                                            isReStart = false;
                                                            firstTime = System.currentTimeMillis();
                                                        }
                                                    }
                                                } catch (InterruptedException e) {
                                                    // An interrupted sleep also parks the loop until
                                                    // onEvent sets isReStart again.
                                                    isReStart = false;
                                                }
                                            }
                                            // Reached once, on the pass that confirms the last
                                            // batch; the loop condition then ends the thread.
                                            if (flag >= mod) {
                                                Message obtain = Message.obtain();
                                                obtain.obj = "编码中...";
                                                obtain.what = PROGRESS_RESET_TITLE;
                                                mHandler.sendMessage(obtain);
                                            }
                                        }

                                    }
                                }).start();
                            }
                        }

                    }
                }

                @Override
                public void setDeleteBtnOnClickListener() {
                    if (!photoActivity.isHavaWifi()) {
                        photoActivity.showWifiDialog();
                    } else {

                        // The on-screen list is not updated here; it reloads only when the
                        // device's delete_success event leads to DELETE_SUCCESS.
                        final VideoBean videoBean = mAllSynced.get(position);
                        VideoDao.getInstance(context).delete(videoBean);

                        // Asks the device to delete the video by its numeric id through the shared
                        // socket client.
                        VedioAdmin.getInstance().deleteVedio(true, Integer.parseInt(videoBean.getVedio_id()), DataSocketClient
                                .getInstance());
                        // The thumbnail file is removed on a worker thread, after the database row
                        // and the device request.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File imageFile = new File(videoBean.getImage_url());
                                if (imageFile.exists()) {
                                    imageFile.delete();
                                }
                            }
                        }).start();
                    }
                }

                @Override
                public void setCancelOnClickListener() {

                }
            });
        } else {
            // 减去列表头部占用的位置
            final int position_click = position - 4;
            // position_click is computed once for all three buttons, and each reads mAllDownload
            // when it is pressed.
            DialogUtils.getInstance(context.getApplicationContext()).showVedioDialog(context, 0, new DialogUtils.VedioBtnClickListener() {
                @Override
                public void setPlayBtnOnClickListener() {
                    LogUtils.d("test", "SycnedAdapter onImageClick : " + mAllDownload.get(position_click).getVedio_url());
                    File file = new File(mAllDownload.get(position_click).getVedio_url());
                    // A missing file marks the record as stale: instead of playing it, the record
                    // is dropped from VideoDao and both lists reload.
                    if (file.exists()) {
                        // VideoPlayActivity receives the file path under the VEDIO_URL key.
                        Intent intent = new Intent(context, VideoPlayActivity.class);
                        intent.putExtra(VEDIO_URL, mAllDownload.get(position_click).getVedio_url());
                        VideoViewPage.this.context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "视频不存在", Toast.LENGTH_SHORT).show();
                        VideoDao.getInstance(context).delete(mAllDownload.get(position_click));
                        refreshDatas();

                    }

                }

                @Override
                public void setDownloadBtnOnClickListener() {

                }

                @Override
                public void setDeleteBtnOnClickListener() {
                    // The local file is removed if present and the database record is deleted
                    // either way; unlike the inner grid, no request goes to the device.
                    File file = new File(mAllDownload.get(position_click).getVedio_url());
                    if (file.exists()) {
                        file.delete();
                    }
                    VideoDao.getInstance(context).delete(mAllDownload.get(position_click));
                    refreshDatas();
                }

                @Override
                public void setCancelOnClickListener() {

                }
            });
        }

    }

    /**
     * A one-item list adapter whose only row is a newly inflated xvedio_header view on each
     * getView call; convertView is never reused.
     */
    class HeaderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View header = View.inflate(context, R.layout.xvedio_header, null);
            return header;
        }
    }


    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the page; worker threads post here to change the dialog and views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each download creates a new dialog that cannot be cancelled, then queues a 0%
                // progress message. An exception from show is swallowed, and spotsDialog stays
                // set.
                case SHOW_PROGRESS:
                    LogUtils.e("test", "--------\u521b\u5efa\u8fdb\u5ea6\u5bf9\u8bdd\u6846");
                    spotsDialog = new SpotsDialog(context);
                    spotsDialog.setCancelable(false);
                    try {
                        spotsDialog.show();
                    } catch (Exception e) {

                    }
                    Message obtain = Message.obtain();
                    obtain.what = PROGRESS_INCRESS;
                    obtain.obj = 0;
                    mHandler.sendMessage(obtain);
                    break;
                // obj must be an Integer percentage here and a String for PROGRESS_RESET_TITLE;
                // both casts rely on the senders in this class.
                case PROGRESS_INCRESS:
                    int progress = (int) msg.obj;
                    spotsDialog.setProgress(progress);
                    break;
                case PROGRESS_RESET_TITLE:
                    String title = (String) msg.obj;
                    spotsDialog.reSetTitle(title);
                    break;
                // Does nothing when no dialog was created or it is already hidden.
                case PROGRESS_DISMISS:
                    if (spotsDialog != null && spotsDialog.isShowing()) {
                        spotsDialog.stopLoading();
                        spotsDialog.dismiss();
                        spotsDialog.cancel();
                    }
                    break;
                // Shows the pull-refresh indicator from code instead of from a user gesture.
                case REFRESH_RECYCLEVIEW:
                    LogUtils.d("test", "setrefreshing--------------------------");
                    mVedio_sycned.setRefreshing(true);
                    mVedio_sycned.invalidate();
                    break;
                // Gives each adapter its own list, so the two no longer share the constructor's
                // empty list. It then re-enables pull-refresh and ends the refresh animation.
                case REFRESH_VIEWS:

                    mVedioAdapter.setDatas(mAllSynced);
                    mSycnedAdapter.setDatas(mAllDownload);
                    mVedioAdapter.notifyDataSetChanged();
                    mSycnedAdapter.notifyDataSetChanged();
                    setRefreshEnable(true);
                    mVedio_sycned.refreshComplete();
                    LogUtils.d("test", "refreshComplete--------------------------");
                    break;
                // Reloads only mAllSynced, on this handler's thread; mAllDownload keeps its
                // contents.
                case DELETE_SUCCESS:
                    mAllSynced = VideoDao.getInstance(context).findAllSynced();
                    LogUtils.printList("test", mAllSynced);
                    mVedioAdapter.setDatas(mAllSynced);
                    mVedioAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };
    private SpotsDialog spotsDialog;
    /**
     * Time in ms of the last download start, confirmed batch or timeout report.
     */
    long firstTime;
    int i = 0;

    /**
     * Delayed by 1 s, so progress or title updates posted in that time still reach the dialog
     * before it closes.
     */
    public void stopProgressDialog() {
        mHandler.sendEmptyMessageDelayed(PROGRESS_DISMISS, 1000);
    }

    public void stopRefresh() {
        refreshDatas();
    }

    /**
     * Only clears the flag; the worker sees it on its next pass, so a request already sent and its
     * 2 s wait still finish first.
     */
    public void stopGetFrame() {
        initSuccess = false;
    }


    /**
     * Reads both lists on a worker thread and assigns the fields there; the adapters get them 200
     * ms later through REFRESH_VIEWS.
     */
    public void refreshDatas() {
        LogUtils.e("test", "------------------refreshDatas");
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAllSynced = VideoDao.getInstance(context).findAllSynced();
                mAllDownload = VideoDao.getInstance(context).findAllDown();
                mHandler.sendEmptyMessageDelayed(REFRESH_VIEWS, 200);

            }
        }).start();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onShow() {
    }

    /**
     * Closes any open progress dialog and undoes the EventBus registration made in the
     * constructor, so the page and its activity receive no more events.
     */
    public void onDestory() {
        LogUtils.e("test", " 进度对话框销毁----------------------------------");
        // Sent with no delay, unlike stopProgressDialog.
        mHandler.sendEmptyMessage(PROGRESS_DISMISS);
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onHidden() {

    }

    /**
     * Appends one video to mAllSynced and redraws the inner grid without writing to the database;
     * the next refreshDatas replaces the list with what VideoDao returns.
     */
    public void notifyAddOne(VideoBean videoBean) {
        LogUtils.e("test", "----------------------notifyAddOne");
        if (mAllSynced != null) {
            mAllSynced.add(videoBean);
            mVedioAdapter.setDatas(mAllSynced);
            LogUtils.e("test", "------------------------------notifyAddOne: " + mAllSynced.size());
            mVedioAdapter.notifyDataSetChanged();
        }
    }

    /**
     * EventBus's default thread mode runs this on the posting thread, so the delete branch
     * switches to the UI thread and the flags set here are volatile.
     */
    @Subscribe
    public void onEvent(FrameDownEvent event) {
        // receiveVideoFrameCallback lets the worker send its next request, and
        // VideoFrameDownComplete confirms the current batch; messages other than the three checked
        // are ignored.
        if ("receiveVideoFrameCallback".equals(event.getMsg())) {
            isReStart = true;
        } else if ("VideoFrameDownComplete".equals(event.getMsg())) {
            LogUtils.e("test", "--------------------VideoFrameDownComplete");
            isVideoFrameDownComplete = true;
        } else if ("delete_success".equals(event.getMsg())) {
            LogUtils.d("test", "---------------------删除成功");
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showCustomToast(context, -1, "删除成功");
                    // The inner grid's list is reloaded from VideoDao 500 ms later through
                    // DELETE_SUCCESS.
                    mHandler.sendEmptyMessageDelayed(DELETE_SUCCESS, 500);
                }
            });

        }
    }

}
