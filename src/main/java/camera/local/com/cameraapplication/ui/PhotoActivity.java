/*
 * Shows photos and videos synced from a camera on two ViewPager pages, and saves or deletes the
 * local photos. Photo sync runs as a loop: startSynchronous reads how many photos remain,
 * startDownload fetches a batch of up to four on a thread, receiveDataCallback writes each photo
 * to disk, and the handler acknowledges the batch and starts the next. Video sync compares the
 * camera's list with VideoDao in receiveVideoCallback, then fetches first frames one by one, paced
 * by volatile flags that onEvent sets. setFrameCount starts a video download that
 * recordBackVideoData feeds, and background threads post to the main-thread handler to update the
 * views.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.InfoBean.PhotoBean;
import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.CameraType;
import camera.local.com.cameraapplication.Utils.DialogUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.SDCardTools;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.Utils.VedioAdmin;
import camera.local.com.cameraapplication.Utils.WifiListner;
import camera.local.com.cameraapplication.adapter.MyPagerAdapter;
import camera.local.com.cameraapplication.callback.TcpReceiveCallBack;
import camera.local.com.cameraapplication.callback.VideoFrameReceiveCallBack;
import camera.local.com.cameraapplication.callback.VideoReceiveCallBack;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.dialog.SycnPopupWindow;
import camera.local.com.cameraapplication.jni.EyemoreJni;
import camera.local.com.cameraapplication.niosocket.DataSocketClient;
import camera.local.com.cameraapplication.otherview.BaseViewPage;
import camera.local.com.cameraapplication.otherview.CustomDialog;
import camera.local.com.cameraapplication.otherview.DeleteDialog;
import camera.local.com.cameraapplication.otherview.MultiOnPageChangeListener;
import camera.local.com.cameraapplication.otherview.PhotoViewPage;
import camera.local.com.cameraapplication.otherview.VideoViewPage;
import camera.local.com.cameraapplication.otherview.ViewPagerSkip;
import camera.local.com.cameraapplication.otherview.WarningView;
import camera.local.com.cameraapplication.otherview.WifiLayout;
import camera.local.com.cameraapplication.rencoder.MediaMuxerRunnable;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camera.local.com.imagegallery.activities.FullScreenImageGalleryActivity;
import camera.local.com.imagegallery.util.ImageGalleryUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 功能：照片视频
 */
public class PhotoActivity extends Activity implements View.OnClickListener, WifiListner, TcpReceiveCallBack, VideoReceiveCallBack, VideoFrameReceiveCallBack, EyemoreJni.RecordCallBackInterface {
    /**
     * Values of msg.what for the handler below. Java requires the case labels of one switch to be
     * distinct, so a new code must not reuse any of these numbers. The public ones can be
     * referenced from other classes, and the handler itself is handed to mVedioAdmin.
     */
    public static final int MEDIARUNNER_STOP = 2306;
    public static final int MEDIARUNNER_STOP_ERROR = 2307;
    public static final int REFRESH_PHOTO = 2308;
    public static final int VEDIO_STOP_REFRESH = 2309;
    public static final int REFRESH_ONE_ITEM = 2310;
    public static final int complete_handle = 2311;
    public static final int TOAST_DOWNLOAD_STATE = 2312;
    /***图片页索引*/
    private static final int VIEW_IMAGE = 2333;
    /**
     * 视频页索引
     */
    private static final int VIEW_VEDIO = 2334;
    /**
     * dialog_progress_dismiss closes the video progress dialog and reloads the video list.
     * refreshVedio and receiveVideoCallback post it with a delay.
     */
    public static final int dialog_progress_dismiss = 2305;
    public static final int image_null_handle = 1;
    private static final int image_download_complete_handle = 2;
    private static final int image_write_done_handle = 3;
    private static final int wifi_have_handle = 4;
    private static final int wifi_no_handle = 5;
    private static final int show_photo_count_dialog_handle = 6;
    private static final int image_tongbu_complete_handle = 7;
    private static final int no_photo_value = 8;
    private static final int set_progress_max = 9;
    private static final int set_progress_value = 256;
    private static final int show_delete_dialog_value = 257;
    private static final int dismiss_delete_dialog_value = 258;
    public static final int show_vedio_count_dialog_handle = 1794;
    public static final int vedio_null_handle = 1793;
    public static final int vedio_download_complete_handle = 1795;
    public static final int video_image_write_done_handle = 2050;
    public static final int video_refresh_frame = 2051;
    public static final int getRecordFilesize_again = 2052;
    public static final int frame_write_done_handle = 2053;
    public static final int delete_vedio_success = 2049;
    /**
     * Broadcast action that RefreshPhotoBroadcast acts on; any sender of it makes the photo page
     * reload through REFRESH_PHOTO. The receiver is registered in onCreate and unregistered in
     * onDestroy.
     */
    public static final String FRESH_BRODCAST_PHOTO_STRING = "com.camera.refresh.photo.view";
    /***顶部状态栏*/
    private RelativeLayout title_layout;
    private WifiLayout wifiView;
    /**
     * Photos the camera still holds. Each count reply sets it, each photo received lowers it by
     * one, and image_download_complete_handle checks it to decide whether startSynchronous runs
     * again.
     */
    private int imageCount = 0;
    /**
     * Photos read in the current batch. The reader thread posts image_download_complete_handle
     * when it equals the batch size, and both that handler case and startDownload set it back to
     * 0.
     */
    private int dowloadCount = 0;
    /**
     * Set by wifiChangeCallback. Without it, the sync icon and the Wi-Fi view show the warning
     * popup instead of syncing, and refreshVedio skips the camera request.
     */
    private boolean isHaveWifi = false;
    private SDCardTools mSDCardTools;
    /**
     * Stays true until the first getImageFile, which sets the grid's column count; later calls
     * scroll to currentPosition instead.
     */
    boolean isPhotoFirstInit = true;
    /**
     * Queue of received photo buffers, taken from the head by one writer thread per buffer. The
     * same object is also the lock of the first-frame loop, so two such loops, or a loop and a
     * photo write, never run at once.
     */
    private ArrayList<ByteBuffer> dataArray = new ArrayList<>();
    /**
     * Queue of first-frame buffers, drained the same way as dataArray but locked on itself.
     */
    private ArrayList<ByteBuffer> videoArray = new ArrayList<>();
    /**
     * 保存照片对话框
     */
    private CustomDialog.Builder savePhotoBuilder;
    private CustomDialog savePhotoDialog;
    /**
     * Total number of photos in the running save; set_progress_value closes the dialog once the
     * saved count reaches it.
     */
    private int save_photo_count = 0;
    private DeleteDialog.Builder deletePhotoBuilder;
    private DeleteDialog deletePhotoDialog;
    private int delete_photo_count = 0;
    private RefreshPhotoBroadcast refreshPhotoBroadcast;
    private ImageButton mSynchronous_btn;
    private PhotoViewPage mPhotoViewPage;
    private VideoViewPage mVideoViewPage;
    /**
     * Holds VIEW_IMAGE or VIEW_VEDIO and is set by the page listener in onCreate. onClick reads it
     * to choose between photo sync and video sync.
     */
    private int viewpage_tag = VIEW_IMAGE;
    /**
     * Last video whose first frame was written; REFRESH_ONE_ITEM adds it to the video page.
     */
    private VideoBean mVideoBean;

    /***同步对话框*/
    private SycnPopupWindow mPp;
    private DataSocketClient dataSocketClient;
    private VedioAdmin mVedioAdmin;
    /**
     * Rows that VideoDao reports as synced. They are read when new videos are counted and trimmed
     * in receiveVideoCallback.
     */
    private ArrayList<VideoBean> allsynced;
    /**
     * Gate of the first-frame loop: true means the next request may go out. The loop clears it
     * before each request. It is set again by the receiveVideoDataCallback event, by a zero-frame
     * video, by a timed-out wait and by onStop.
     */
    private volatile boolean isReGetFirst = true;
    /**
     * Set for the last video of a batch. Whichever path finishes that video, the first-frame
     * writer or the zero-frame branch, clears it and posts video_image_write_done_handle.
     */
    private boolean isLastFirstFrame = false;
    /**
     * Set by the firstFrameIsComplete event or by the zero-frame branch. The loop waits on it and
     * clears it before moving to the next video.
     */
    private volatile boolean firstFrameIsComplete = false;
    private VideoDao mVideoDao;
    private boolean isAudioAlread = false;
    private boolean isVideoAlread = false;
    /**
     * 同步进度框
     */
    private AlertDialog mAlertDialog;
    /**
     * Index in photoArrayList to scroll to. doImageClick and each photo write set it, and
     * getImageFile uses it while it is inside the list.
     */
    private int currentPosition;
    /**
     * One-shot flag: when true, the next photo count reply shows a confirm dialog and clears it.
     * The following batches of the same sync then download without asking again.
     */
    private boolean showDialog;
    private boolean isShowPopWindowFirst = false;
    /**
     * Frames expected for the video being downloaded. recordBackVideoData ends the download when
     * the frame index reaches it, and SIZE_IS_REALDY events lower it.
     */
    private int mFrameCount;
    private int sycnVedioCount;
    Object mObject = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        EventBus.getDefault().register(this);
        byte[] bytes = Utils.intToBytes(250);
        LogUtils.printByte("test", bytes);
        int index = Utils.bytesToInt(new byte[]{-6, 0, 0, 0});
        LogUtils.d("test", "  int : " + index);
        title_layout = (RelativeLayout) findViewById(R.id.title_layout);
        mSDCardTools = SDCardTools.getInstance();
        ViewPager vp_photo = (ViewPager) findViewById(R.id.vp_photo);
        // Set as the pager's one listener; the tab strip and the activity's own listener below are
        // added to it.
        MultiOnPageChangeListener listeners = new MultiOnPageChangeListener();
        vp_photo.setOnPageChangeListener(listeners);
        ViewPagerSkip vps_tab = (ViewPagerSkip) findViewById(R.id.vps_tab);
        mSynchronous_btn = (ImageButton) findViewById(R.id.synchronous_btn);
        vps_tab.setViewPager(vp_photo);
        List<String> SlideTexts = new ArrayList<>();
        SlideTexts.add(getString(R.string.photo_tab));
        SlideTexts.add(getString(R.string.video_tab));
        vps_tab.setItems(SlideTexts);
        listeners.addOnPageChangeListener(vps_tab);
        vps_tab.setCurrent(0);
        //显示视图
        mPhotoViewPage = new PhotoViewPage(this);
        mVideoViewPage = new VideoViewPage(this);
        List<BaseViewPage> vp_lists = new ArrayList<>();
        vp_lists.add(mPhotoViewPage);
        vp_lists.add(mVideoViewPage);
        // The page order in this list matches the tab labels, index 0 photos and 1 videos, as the
        // page listener below expects.
        MyPagerAdapter adapter = new MyPagerAdapter(vp_lists);
        vp_photo.setAdapter(adapter);
        vp_photo.setCurrentItem(0);
        // Runs before the activity's listener is added below, so that listener's page-0 branch
        // does not run at start; viewpage_tag already starts as VIEW_IMAGE.
        listeners.onPageSelected(0);
        listeners.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the photo page, where the sync button opens the photo popup. Any other
                // page is the video page: the button is hidden and the list is reloaded, unless a
                // sync's progress dialog is showing, because that sync reloads the list itself
                // when it finishes.
                if (position == 0) {
                    LogUtils.d("test", "---------------------------" + "VIEW_IMAGE;");
                    viewpage_tag = VIEW_IMAGE;
                    mSynchronous_btn.setImageDrawable(getResources().getDrawable(R.drawable.sync_selector));
                    mSynchronous_btn.setVisibility(View.VISIBLE);
                } else {
                    LogUtils.d("test", "---------------------------" + "VIEW_VEDIO;");
                    viewpage_tag = VIEW_VEDIO;
                    mSynchronous_btn.setVisibility(View.GONE);
                    if (mAlertDialog == null || mAlertDialog.isShowing() == false) {
                        if (mVideoViewPage != null) {
                            mVideoViewPage.setRefreshEnable(false);
                        }
                        refreshVedio();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        wifiView = (WifiLayout) findViewById(R.id.wifi_status_view);
        wifiView.setVisibility(View.VISIBLE);
        mSynchronous_btn.setVisibility(View.VISIBLE);
        findViewById(R.id.synchronous_btn).setOnClickListener(this);
        wifiView.setOnClickListener(this);
        refreshPhotoBroadcast = new RefreshPhotoBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FRESH_BRODCAST_PHOTO_STRING);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(refreshPhotoBroadcast, filter);

        dataSocketClient = DataSocketClient.getInstance();
        mVedioAdmin = VedioAdmin.getInstance();
        // The application calls back into this activity for video lists and video frames. The TCP
        // and Wi-Fi callbacks are set in onResume instead.
        CameraApplication cameraApplication = (CameraApplication) getApplication();
        cameraApplication.setVideoReceiveCallBack(this);
        cameraApplication.setVideoFrameReceiveCallBack(this);
        Intent intent = getIntent();
        if (intent != null) {
            // An extra "sycn" of 1 opens the video tab and starts video sync with the count
            // dialog. Any other value, or no extra (read as 0), leaves the photo tab selected.
            int sycn = intent.getIntExtra("sycn", 0);
            if (sycn == 1) {
                vps_tab.setCurrent(1);
                showVedioDialog = true;
                startSynVedio();
            }
        }
        mVideoDao = VideoDao.getInstance(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.e("test", "-----------------stop");
        if (mVideoViewPage != null) {
            mVideoViewPage.setRefreshEnable(true);
        }
        // Reopens the first-frame gate, so a loop held there can send its next request while the
        // activity is stopped.
        isReGetFirst = true;
    }

    /**
     * Handles the activity's own buttons and also the popup's buttons ib_syncIcon, ib_download and
     * ib_trashBox, since showShareWindow receives this activity as well.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.synchronous_btn:
                // On the photo page the button opens the popup, whose actions come back here. On
                // the video page it starts video sync with the count dialog directly.
                if (viewpage_tag == VIEW_IMAGE) {
                    mPp = new SycnPopupWindow(this);
                    mPp.showShareWindow(title_layout, this);
                } else {
                    showVedioDialog = true;
                    startSynVedio();
                }
                break;
            case R.id.wifi_status_view:
                if (isHaveWifi == false) {
                    showWifiDialog();
                }
                break;
            case R.id.ib_syncIcon:
                // Sync needs the camera link. Without Wi-Fi only the warning popup is shown, and
                // the sync popup stays open.
                if (isHaveWifi == false) {
                    showWifiDialog();
                    break;
                }
                if (viewpage_tag == VIEW_IMAGE) {
                    // showDialog makes the first count reply ask the user for confirmation.
                    showDialog = true;
                    startSynchronous();
                } else {
                    showVedioDialog = true;
                    startSynVedio();
                }
                if (mPp != null) {
                    mPp.dismiss();
                }
                break;
            // Saving and deleting work on local files, so they need no Wi-Fi.
            case R.id.ib_download:
                showSaveDialog();
                if (mPp != null) {
                    mPp.dismiss();
                }
                break;
            case R.id.ib_trashBox:
                showDeleteDialog();
                if (mPp != null) {
                    mPp.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraApplication cameraApplication = (CameraApplication) getApplication();
        // TCP data and Wi-Fi changes reach this activity while it is in front. The Wi-Fi callback
        // is removed again in onPause.
        cameraApplication.setTcpReceiveCallBack(this);
        cameraApplication.setmWifiCallBack(this);
        // Switches the device mode with SDB_SET_DEV_WORK_MODE. Any reply, whatever its state,
        // records Synchronous_Type as the current camera type.
        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_SET_DEV_WORK_MODE, 0,
                0, new ControlCallBack() {
                    @Override
                    public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                        CameraApplication cameraApplication = (CameraApplication) getApplication();
                        cameraApplication.setCurrentCameraType(CameraType.Synchronous_Type);
                    }
                });
        isSetSynchronouMode = false;
        // Rebinds the photo grid, which also restores the scroll position after returning from the
        // full-screen gallery.
        getImageFile();
    }

    private boolean isSetSynchronouMode;

    @Override
    public void wifiChangeCallback(boolean isConnectedWifi) {
        if (isConnectedWifi) {
            isHaveWifi = true;
            handler.sendEmptyMessage(wifi_have_handle);
            if (isSetSynchronouMode == false) {
                isSetSynchronouMode = true;
            }
        } else {
            isSetSynchronouMode = false;
            isHaveWifi = false;
            handler.sendEmptyMessage(wifi_no_handle);
        }
    }

    /**
     * Returns the flag kept up to date by wifiChangeCallback.
     */
    public boolean isHavaWifi() {
        return isHaveWifi;
    }

    /**
     * Built during construction on the main thread, so the default constructor binds it to the
     * main looper and every case below runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case image_null_handle:
                    ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_plusback,
                            getString(R.string.no_photo));
                    break;
                // A batch has been read in full, and SDB_SET_RECV_OK tells the camera. On a good
                // reply the loop either queries the count again or, when imageCount is 0, reports
                // success. If the camera reports 10 photos and each reply counts what remains, the
                // batches are 4, 4 and 2 before the success toast.
                case image_download_complete_handle:
                    dowloadCount = 0;
                    RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_SET_RECV_OK, 1, 0, new ControlCallBack() {
                        @Override
                        public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                            if (state) {
                                if (imageCount > 0) {
                                    startSynchronous();
                                } else {
                                    handler.sendEmptyMessage(image_tongbu_complete_handle);
                                }
                            }
                        }
                    });
                    break;
                // Posted after each photo is written; it rebinds the grid and scrolls to the new
                // photo.
                case image_write_done_handle:
                    getImageFile();
                    break;
                case wifi_have_handle:
                    wifiView.haveNoWifi(true);
                    break;
                case wifi_no_handle:
                    wifiView.haveNoWifi(false);
                    if (!isShowPopWindowFirst) {
                        isShowPopWindowFirst = true;
                    }
                    break;
                case show_photo_count_dialog_handle:
                    // arg1 carries the camera's photo count. A count of 0 shows the no-photo toast
                    // instead of a dialog.
                    imageCount = msg.arg1;
                    if (imageCount == 0) {
                        handler.sendEmptyMessage(image_null_handle);
                        break;
                    }
                    CustomDialog.Builder builder = new CustomDialog.Builder(PhotoActivity.this);
                    builder.setTitle(getString(R.string.update_photo));
                    builder.setMessage(String.format("相机内有%d张新照片未同步,立即同步?", imageCount));
                    builder.setPositiveButton(getString(R.string.cam_upsize),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    CameraApplication.isPhotoSysValue = true;
                                    // A batch holds at most four photos, so a count of 9 downloads
                                    // 4 now and the rest in later rounds of the loop.
                                    if (imageCount >= 4) {
                                        startDownload(4);
                                    } else {
                                        startDownload(imageCount);
                                    }
                                }
                            });
                    builder.setNegativeButton(getString(R.string.cancle),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
                case image_tongbu_complete_handle:
                    // Clears the sync flag that was set when the user confirmed.
                    CameraApplication.isPhotoSysValue = false;

                    ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_check,
                            getString(R.string.photo_update_success));
                    break;
                case no_photo_value:
                    ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_plusback,
                            getString(R.string.no_photo));
                    break;

                case set_progress_max: {
                    // saveAllPhotoAction sends this once, before any progress message. Messages
                    // run in order, so save_photo_count is set before set_progress_value reads it.
                    save_photo_count = msg.arg1;
                    savePhotoBuilder = new CustomDialog.Builder(PhotoActivity.this);
                    savePhotoBuilder.setProgressMax(save_photo_count);
                    savePhotoBuilder.setMessage(getString(R.string.saving_photos));
                    savePhotoDialog = savePhotoBuilder.create();
                    savePhotoDialog.setCancelable(false);
                    savePhotoDialog.show();
                    break;
                }
                case set_progress_value: {
                    // 注意Dialog 和进度条的显示同步
                    int value = msg.arg1;
                    // arg1 is the zero-based index of the photo just handled, so adding one gives
                    // the number done. With 3 photos, arg1 values 0 and 1 set progress 1 and 2.
                    // arg1 2 gives 3, which closes the dialog, reloads the grid and shows the
                    // toast.
                    ++value;
                    if (value >= save_photo_count) {
                        savePhotoDialog.dismiss();
                        refreshPhotoView();
                        ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_check,
                                getString(R.string.photo_save_success));
                        break;
                    }
                    savePhotoBuilder.setProgress(value);
                    break;
                }
                case show_delete_dialog_value: {
                    // Shown just before the directory is removed on a background thread. The
                    // dismiss case then calls refreshPhotoView, which empties the in-memory list,
                    // so the grid matches the removed files.
                    deletePhotoBuilder = new DeleteDialog.Builder(PhotoActivity.this);
                    deletePhotoBuilder.setMessage(getString(R.string.deleting_photos));
                    deletePhotoDialog = deletePhotoBuilder.create();
                    deletePhotoDialog.setCancelable(false);
                    deletePhotoDialog.show();
                    break;
                }
                case dismiss_delete_dialog_value:
                    deletePhotoDialog.dismiss();

                    ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_check,
                            getString(R.string.delete_photos_success));
                    refreshPhotoView();
                    break;
                case show_vedio_count_dialog_handle:
                    // Resets the flag that goes with each video count request.
                    showVedioDialog = false;
                    int vCount = msg.arg1;
                    allsynced = mVideoDao.findAllSynced();
                    LogUtils.d("test", "-------------已同步视频数： " + allsynced.size());
                    LogUtils.d("test", "-------------检查视频数： " + vCount);
                    // New videos are the camera's count minus the synced rows. For example, 7 on
                    // the camera and 5 synced gives 2.
                    videoCount = vCount - allsynced.size();
                    // Rows of videos gone from the camera since the list was read make it
                    // negative: no new video either.
                    if (videoCount <= 0) {
                        handler.sendEmptyMessage(vedio_null_handle);
                        break;
                    }
                    CustomDialog.Builder builder2 = new CustomDialog.Builder(PhotoActivity.this);
                    builder2.setTitle(getString(R.string.update_vedio));
                    builder2.setMessage(String.format("相机内有%d张新视频未同步,立即同步?", videoCount));
                    builder2.setPositiveButton(getString(R.string.cam_upsize),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    CameraApplication.isPhotoSysValue = true;
                                    // Confirming opens the progress dialog and asks the camera for
                                    // its record info.
                                    syncVedioInRecycleView();
                                }
                            });
                    builder2.setNegativeButton(getString(R.string.cancle),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder2.create().show();
                    break;
                case vedio_null_handle:
                    ToastUtils.showCustomToast(getBaseContext(), R.drawable.toolbar_plusback, getString(R.string.no_vedio));
                    break;
                case vedio_download_complete_handle:
                    // Only clears the sync flag; nothing is reloaded.
                    CameraApplication.isPhotoSysValue = false;
                    LogUtils.d("test", "视频首帧获取出错");
                    break;

                case video_image_write_done_handle:
                    LogUtils.d("test", "视频首帧同步完成");
                    // Sent when the last first frame of a batch has been written, or the last
                    // video has none. It closes the progress dialog and reloads the whole video
                    // list.
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }
                    mVideoViewPage.refreshDatas();
                    break;
                case video_refresh_frame:
                    // obj holds the videos left after the comparison in receiveVideoCallback.
                    @SuppressWarnings("unchecked")
                    ArrayList<VideoBean> beans = (ArrayList<VideoBean>) msg.obj;
                    final int size = beans.size();
                    // Opens the gate so the loop's first request is sent at once.
                    isReGetFirst = true;
                    LogUtils.d("test", "-----------------下载首帧： " + beans.size() + "  " + isReGetFirst);
                    // Fetches first frames on a new thread, one video at a time. Each attempt
                    // sleeps 200 ms, sends the request and waits up to 2 s. A video is retried
                    // until it succeeds, and 30 failures in a row end the whole loop, so later
                    // videos are not fetched.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Locking dataArray makes a second loop, and any photo write, wait
                            // until this one ends.
                            synchronized (dataArray) {
                                int reDownload = 0;
                                // i advances only after firstFrameIsComplete has been seen, so a
                                // failed attempt repeats the same video.
                                for (int i = 0; i < size; ) {
                                    if (reDownload >= 30) {
                                        break;
                                    }
                                    // 等待上一个首帧下载结束
                                    if (isReGetFirst == false) {
                                        continue;
                                    }
                                    isReGetFirst = false;
                                    VideoBean videoBean = beans.get(i);
                                    // A non-numeric id throws NumberFormatException, which is not
                                    // caught here and ends the loop thread.
                                    int vedio_id = Integer.parseInt(videoBean.getVedio_id());
                                    // Marks the last bean so the matching first-frame write in
                                    // receiveDataCallback (or, for a video of 0 frames, the
                                    // branch below) sends video_image_write_done_handle.
                                    if (i == beans.size() - 1) {
                                        isLastFirstFrame = true;
                                    }
                                    try {
                                        Thread.sleep(200);
                                        LogUtils.d("test", "下载首帧 beans: " + vedio_id + " all: ");
                                        // A video of 0 frames has no first frame to fetch. It
                                        // counts as done at once and is passed to deleteVedio.
                                        if ("0".equals(videoBean.getFramecount())) {
                                            LogUtils.d("test", vedio_id + "--Framecoun===0");
                                            firstFrameIsComplete = true;
                                            isReGetFirst = true;
                                            CameraApplication.isPhotoSysValue = false;
                                            mVedioAdmin.deleteVedio(true, Integer.parseInt(videoBean.getVedio_id()), dataSocketClient);
                                            // No first frame is written for it, so the last
                                            // bean ends the batch here.
                                            if (isLastFirstFrame) {
                                                isLastFirstFrame = false;
                                                handler.sendEmptyMessage(video_image_write_done_handle);
                                            }
                                        } else {
                                            // The handler goes along with the request; the
                                            // getRecordFilesize_again case repeats this same call
                                            // from the handler thread.
                                            mVedioAdmin.getRecordFilesize(vedio_id, dataSocketClient, handler, videoBean);
                                        }
                                        // Waits up to 2 s for the reply, so the test below does
                                        // not send the same request again before it arrives.
                                        for (int w = 0; w < 20 && !firstFrameIsComplete; w++) {
                                            Thread.sleep(100);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Success moves to the next video and resets the retry count.
                                    // Otherwise the gate is reopened for another try of the same
                                    // video.
                                    if (firstFrameIsComplete) {
                                        firstFrameIsComplete = false;
                                        i++;
                                        reDownload = 0;
                                    } else {
                                        isReGetFirst = true;
                                        reDownload++;
                                        LogUtils.d("test", "再次下载中...reDownload: " + reDownload);
                                    }
                                }
                            }
                        }
                    }).start();
                    break;
                case getRecordFilesize_again:
                    // arg1 is the video id and obj its bean, the same arguments the loop passes.
                    VideoBean videoBeanMsg = (VideoBean) msg.obj;
                    int id = msg.arg1;
                    mVedioAdmin.getRecordFilesize(id, dataSocketClient, handler, videoBeanMsg);
                    break;
                case complete_handle:
                    // Ends a photo sync whose batch request failed or came back empty.
                    if (CameraApplication.isPhotoSysValue) {
                        CameraApplication.isPhotoSysValue = false;
                    }
                    break;
                case REFRESH_ONE_ITEM:
                    // Adds the bean whose first frame was written last, as stored by
                    // receiveDataCallback.
                    if (mVideoBean != null) {
                        LogUtils.e("test", "----------------------mVideoBean!=null");
                        mVideoViewPage.notifyAddOne(mVideoBean);
                    }
                    break;
                case VEDIO_STOP_REFRESH:
                    if (mVideoViewPage != null) {
                        mVideoViewPage.stopRefresh();
                    }
                    break;
                case REFRESH_PHOTO:
                    // Reloads the grid from the shared list in SDCardTools.
                    if (mPhotoViewPage != null) {
                        mPhotoViewPage.refreshDatas(mSDCardTools);
                    }
                    break;
                case dialog_progress_dismiss:
                    LogUtils.d("test", "----------------------dialog_progress_dismiss");
                    // Posted when no new video remains after the comparison, or when there is no
                    // Wi-Fi; it also reloads the list.
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }
                    mVideoViewPage.refreshDatas();
                    break;
                case MEDIARUNNER_STOP:
                    // Normal end of a video download. The progress dialog is closed before the
                    // muxer is stopped, and a frame loop still waiting after a timeout ends.
                    mVideoViewPage.stopProgressDialog();
                    MediaMuxerRunnable.stopMuxer();
                    mVideoViewPage.stopGetFrame();
                    break;
                case MEDIARUNNER_STOP_ERROR:
                    // On error the muxer stops before the dialog closes, the reverse of the
                    // MEDIARUNNER_STOP order.
                    MediaMuxerRunnable.stopMuxer();
                    mVideoViewPage.stopProgressDialog();
                    mVideoViewPage.stopGetFrame();
                    Toast.makeText(PhotoActivity.this, "视频下载失败，请从新下载", Toast.LENGTH_LONG).show();
                    // "init" means no vedio_path event arrived, so there is no file to delete.
                    // Otherwise the incomplete output file is removed.
                    if (!vedio_path.equals("init")) {
                        LogUtils.e("test", "视频混合失败--------删除视频");
                        new File(vedio_path).delete();
                    }
                    // Registers this activity with the native side again, as setFrameCount does,
                    // so the next download gets its frame callbacks.
                    EyemoreJni jni = EyemoreJni.getInstance();
                    if (jni != null) {
                        jni.attach();
                        jni.setRecordActivity(PhotoActivity.this);
                    }
                    break;
                case TOAST_DOWNLOAD_STATE:
                    // obj is the text built by the watcher thread in setFrameCount.
                    String toastMesg = (String) msg.obj;
                    Toast.makeText(PhotoActivity.this, toastMesg, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    private void getImageFile() {
        // Rebinds the adapter on every call. The first call also sets four columns, the same in
        // either orientation, and later calls scroll back to currentPosition if it still lies
        // inside the list.
        LogUtils.d("test", "-getImageFile----------");
        setUpRecyclerView();
        if (!isPhotoFirstInit) {
            if (currentPosition < mSDCardTools.photoArrayList.size()) {
                mPhotoViewPage.scrollToPosition(currentPosition);
            }
        } else {
            isPhotoFirstInit = false;
            int numOfColumns;
            if (ImageGalleryUtils.isInLandscapeMode(this)) {
                numOfColumns = 4;
            } else {
                numOfColumns = 4;
            }
            mPhotoViewPage.setManagerInfo(numOfColumns);
        }
    }

    /**
     * 设置相册照片
     */
    private void setUpRecyclerView() {
        mPhotoViewPage.inAdapter(mSDCardTools);
    }

    /**
     * Android calls this only for changes the manifest declares as handled. The grid is rebound so
     * it lays out for the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUpRecyclerView();
    }

    public void doImageClick(int position) {
        // Keeps the position so onResume, through getImageFile, scrolls back to this photo after
        // the gallery closes.
        currentPosition = position;
        FullScreenImageGalleryActivity.actionFullScreenAcitivity(getBaseContext(), mSDCardTools.photoArrayList, position);
    }

    /**
     * Passed with each video count request. User-started syncs and the "sycn" intent extra set it
     * to true.
     */
    private boolean showVedioDialog;

    private void startSynVedio() {
        mVedioAdmin.getRecordVedioCount(handler, dataSocketClient, showVedioDialog);
    }

    private void startSynchronous() {
        // Asks the camera for the remaining photo count. The reply needs at least 5 bytes; a
        // shorter reply or a failed state is dropped without any message, so no dialog or toast
        // appears.
        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_NORMAL_PHOTO_COUNT, 0, 0,
                new ControlCallBack() {
                    @Override
                    public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                        LogUtils.d("test", "-------------开始查询还有多少张照片");
                        if (state && dataByte != null && dataByte.length > 4) {
                            // Byte 4 is read unsigned, so 0xF0 gives 240 rather than -16, and
                            // counts up to 255 fit.
                            int count = dataByte[4] & 0xff;
                            LogUtils.d("test", "-------------开始查询还有多少张照片 count: " + count);
                            imageCount = count;
                            if (count == 0) {
                                handler.sendEmptyMessage(image_null_handle);
                            } else if (showDialog) {
                                showDialog = false;
                                Message msg = handler.obtainMessage(show_photo_count_dialog_handle);
                                msg.arg1 = count;
                                handler.sendMessage(msg);
                            } else {
                                if (imageCount >= 4) {
                                    startDownload(4);
                                } else {
                                    startDownload(imageCount);
                                }
                            }
                        }
                    }
                });
    }

    private void startDownload(final int count) {
        // Requests up to count photos. Byte 1 of the reply says how many came, and from byte 4 on
        // each photo has a 4-byte length. A short or failed reply ends the sync through
        // complete_handle.
        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_BLOCK_NORMAL_PHOTOS, count, 0,
                new ControlCallBack() {
                    @Override
                    public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                        // Fewer than 8 bytes cannot hold even one length after the 4-byte head.
                        if (!state || dataByte == null || dataByte.length < 8) {
                            handler.sendEmptyMessage(complete_handle);
                        } else {
                            int count = dataByte[1] & 0xff;
                            // Caps the count to the length fields actually present. A 12-byte
                            // reply holds (12 - 4) / 4 = 2 fields, so a count byte of 3 becomes 2.
                            int maxCount = (dataByte.length - 4) / 4;
                            if (count > maxCount) {
                                count = maxCount;
                            }
                            if (count <= 0) {
                                handler.sendEmptyMessage(complete_handle);
                                return;
                            }
                            final int[] lengthList = new int[count];
                            for (int i = 0; i < count; i++) {
                                // Photo i's length starts at byte 4 + 4i: bytes 4 to 7 for the
                                // first photo and 8 to 11 for the second.
                                byte[] lengthByte = Utils.subBytes(dataByte, 1 + i * 4 + 3, 4);
                                int length = Utils.byteToInt(lengthByte);
                                lengthList[i] = length;
                            }
                            LogUtils.d("test", "图片接受长度 lengthList： " + lengthList[0] + " dataByte[1]: " + dataByte[1] +
                                    " dataByte[2]: " + dataByte[2] + " dataByte[3]: " + dataByte[3] +
                                    " dataByte[4]: " + dataByte[4]);
                            // Counted from zero for each batch, also after one whose read
                            // failed and so never completed.
                            dowloadCount = 0;
                            // Reads the photos in lengthList order, one receiveData call each. A
                            // failed read is skipped, so dowloadCount then falls short and
                            // image_download_complete_handle is not posted for this batch.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    for (int i = 0; i < lengthList.length; i++) {
                                        boolean value = dataSocketClient.receiveData(
                                                lengthList[i], 0, null);
                                        if (value) {
                                            ++dowloadCount;
                                            // Keeps imageCount at 0 or above.
                                            if (imageCount > 0) {
                                                --imageCount;
                                            }
                                            if (dowloadCount == lengthList.length) {
                                                handler.sendEmptyMessage(image_download_complete_handle);
                                            }
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                });

    }

    @Override
    protected void onDestroy() {
        LogUtils.e("test", "-----------------onDestroy");
        if (mVideoViewPage != null) {
            mVideoViewPage.onDestory();
        }
        if (handler != null) {
            // Drops pending messages so no case runs against views that are being torn down.
            handler.removeCallbacksAndMessages(null);
        }
        // Undoes the registrations made in onCreate.
        unregisterReceiver(refreshPhotoBroadcast);
        EventBus.getDefault().unregister(this);
        VideoDao.getInstance(this).onDestory();
        super.onDestroy();
    }

    private DialogUtils mInstance;

    /**
     * 同步时点击进度查看
     */
    private void syncVedioInRecycleView() {
        // Shows the download progress dialog. The video_image_write_done_handle and
        // dialog_progress_dismiss cases close it, and a getRecordinfo_error event closes it too.
        getInfoIndex = 0;
        mInstance = DialogUtils.getInstance(getApplicationContext());
        mAlertDialog = mInstance.showDownloadProgress(this, getString(R.string.downloading));
        mVedioAdmin.startGetRecordInfo(-1, dataSocketClient);
    }

    /**
     * 视频界面刷新
     */
    public void refreshVedio() {
        // Without Wi-Fi the camera is not asked. After 500 ms the dialog is closed and the video
        // list reloaded.
        if (!isHaveWifi) {
            handler.sendEmptyMessageDelayed(dialog_progress_dismiss, 500);
        } else {
            getInfoIndex = 0;
            LogUtils.d("test", "----------------------------refreshVedio");
            mVedioAdmin.startGetRecordInfo(-1, dataSocketClient);
        }
    }

    /**
     * Reset before each record-info request and logged on error.
     */
    private int getInfoIndex = 0;

    /**
     * 照片修改后刷新
     */
    private void refreshPhotoView() {
        // Clears the shared photo list off the main thread. REFRESH_PHOTO then has the page reload
        // it through refreshDatas.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SDCardTools.getInstance().photoArrayList.clear();
                handler.sendEmptyMessage(REFRESH_PHOTO);
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the warning popup so it does not outlive the paused screen, then removes the
        // Wi-Fi callback that onResume set.
        if (warningWindow != null && warningWindow.isShowing()) {
            warningWindow.dismiss();
        }
        ((CameraApplication) getApplication()).removeWifiCallBack(this);
    }

    /**
     * 保存照片对话框
     */
    private void showSaveDialog() {
        // The positive button runs saveAllPhotoAction.
        DialogUtils.getInstance(this).showSaveDialog(this, new DialogUtils.PosBtnClickListener() {
            @Override
            public void setTwoPosBtnOnClickListener() {
                saveAllPhotoAction();
            }
        });
    }

    /**
     * 删除照片对话框
     */
    private void showDeleteDialog() {
        DialogUtils.getInstance(this).showDeleteDialog(this, new DialogUtils.PosBtnClickListener() {
            @Override
            public void setTwoPosBtnOnClickListener() {
                deleteAllPhotoAction();
            }
        });
    }

    /**
     * 保存照片
     */
    private void saveAllPhotoAction() {
        // Resets the total before the thread posts the real count in set_progress_max.
        save_photo_count = 0;
        new Thread() {
            @Override
            public void run() {
                ArrayList<PhotoBean> fileArrayList = new ArrayList<>();
                // Copies the list so the loop works on a fixed set while new photos may be added
                // to the shared one.
                fileArrayList.addAll(SDCardTools.getInstance().photoArrayList);
                int count = fileArrayList.size();
                if (count == 0) {
                    handler.sendEmptyMessage(no_photo_value);
                } else {
                    Message msg = handler.obtainMessage(set_progress_max);
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                    ImageGalleryUtils mImageGalleryUtils = new ImageGalleryUtils(
                            getBaseContext(), 1);
                    for (int i = 0; i < count; i++) {
                        File file = fileArrayList.get(i).getPhotoFile();
                        String path = file.getAbsolutePath();
                        // A local file is deleted only after it was saved to the gallery; a failed
                        // save keeps it.
                        boolean value = mImageGalleryUtils.saveImageToGallery(PhotoActivity.this, path);
                        if (value) {
                            file.delete();
                        }
                        // Progress is posted for every photo, saved or not, so the last message
                        // always closes the dialog.
                        msg = handler.obtainMessage(set_progress_value);
                        msg.arg1 = i;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * 删除照片
     */
    private void deleteAllPhotoAction() {
        delete_photo_count = 0;
        new Thread() {
            @Override
            public void run() {
                // The show and dismiss messages bracket the directory removal, and both run on the
                // handler in that order.
                handler.sendEmptyMessage(show_delete_dialog_value);
                Utils.deleteDir(new File("/sdcard/3dbInternal/image/"));
                handler.sendEmptyMessage(dismiss_delete_dialog_value);
            }
        }.start();
    }

    /**
     * Inner, non-static class so it can post to the activity's handler. Only the refresh action is
     * acted on.
     */
    public class RefreshPhotoBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FRESH_BRODCAST_PHOTO_STRING)) {
                handler.sendEmptyMessage(REFRESH_PHOTO);
            }
        }

    }

    /**
     * 视频录制部分
     */

    @Override
    public void receiveVideoCallback(List<VideoBean> beans) {
        // Compares the camera's list with the synced rows on a thread. Rows missing from the
        // camera are deleted, and beans already synced are dropped, which changes beans in place.
        // For example, camera ids 1, 2, 3 and synced 2, 4 delete the row for 4 and leave 1 and 3
        // for video_refresh_frame. An empty result posts dialog_progress_dismiss after 300 ms
        // instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mVideoDao = VideoDao.getInstance(getApplicationContext());
                allsynced = mVideoDao.findAllSynced();
                LogUtils.printList("idbean", allsynced);
                LogUtils.d("idbean", "----------allsynced: " + allsynced.size());
                List<String> beanIds = Utils.getIdFromList(beans);
                List<String> allsyncedIds = Utils.getIdFromList(allsynced);
                LogUtils.e("test", "allsyncedId: " + allsyncedIds.size() + "--allsynced: " + allsynced.size());
                LogUtils.printList("idbean", beans);
                // Walking backward keeps j aligned with allsynced, because removing index j shifts
                // only entries already visited.
                for (int j = allsyncedIds.size() - 1; j >= 0; j--) {
                    String allsyncedId = allsyncedIds.get(j);
                    LogUtils.d("idbean", "allsyncedId: " + allsyncedId);
                    if (!beanIds.contains(allsyncedId)) {
                        if (allsynced.size() == 0) {
                            continue;
                        }
                        mVideoDao.delete(allsynced.get(j));
                        LogUtils.d("idbean", "remove----: " + j);
                        allsynced.remove(j);
                    }
                }
                LogUtils.printList("idbean", allsyncedIds);
                // Also walks backward, for the same reason, since beans shrinks while beanIds does
                // not.
                for (int i = beanIds.size() - 1; i >= 0; i--) {
                    String beanId = beanIds.get(i);
                    LogUtils.d("idbean", "beanId: " + beanId);
                    if (allsyncedIds.contains(beanId)) {

                        if (beans.size() == 0) {
                            continue;
                        }
                        LogUtils.d("idbean", "remove: " + i);
                        beans.remove(i);
                    }
                }
                if (beans.size() > 0) {
                    Message mes = Message.obtain();
                    mes.obj = beans;
                    LogUtils.d("test", "beans: " + beans.size() + "--" + beans.get(0));
                    mes.what = PhotoActivity.video_refresh_frame;
                    handler.sendMessage(mes);
                } else {

                    LogUtils.d("test", "-------------------------------获取所有视频信息的回调 " + "dialog_progress_dismiss");
                    handler.sendEmptyMessageDelayed(PhotoActivity.dialog_progress_dismiss, 300);
                }
            }
        }).start();

    }

    /**
     * Holds "init" until a vedio_path event names the output file. It is reset for each download
     * and checked when the download ends.
     */
    private String vedio_path = "init";

    /**
     * Number of new videos counted in show_vedio_count_dialog_handle.
     */
    private int videoCount;

    @Override
    public void receiveVideoFrameCallback(List<byte[]> buffer, List<Integer> sizeList, List<byte[]> audioList, VideoBean videoBean) {
        final ArrayList<byte[]> audiolist = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObject) {
                    for (int i = 0; i < sizeList.size(); i++) {
                        Integer integer = sizeList.get(i);
                        byte[] bs = buffer.get(i);
                    }
                }
            }
        }).start();
    }

    /**
     * Name of the last photo written; it is read and written only inside synchronized (dataArray).
     */
    private long lastPhotoName;

    @Override
    public void receiveDataCallback(final ByteBuffer buffer, int dataType, final VideoBean videoBean) {
        // dataType tells the payload type: 0 is a full photo, 1 is a video first frame. Other
        // values are ignored.
        if (dataType == 0) {
            // Each buffer starts its own writer thread. That thread takes the head of the queue,
            // which need not be this buffer, so files are written in arrival order.
            dataArray.add(buffer);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    synchronized (dataArray) {
                        if (dataArray.size() > 0) {
                            ByteBuffer ioBuffer = dataArray.get(0);
                            byte[] dataBuf = ioBuffer.array();
                            // Photos of one batch can arrive within the same millisecond:
                            // each takes a later name than the last, so none overwrites another.
                            lastPhotoName = Math.max(lastPhotoName + 1, System.currentTimeMillis());
                            File file = Utils.writeImageToDisk(getApplicationContext(),
                                    dataBuf, "" + lastPhotoName);
                            LogUtils.d("test", "照片保存： " + file.getAbsolutePath());
                            dataArray.remove(0);
                            PhotoBean photoBean = new PhotoBean();
                            photoBean.setPhotoFile(file);
                            // The new photo joins the shared list and becomes currentPosition, and
                            // image_write_done_handle rebinds the grid and scrolls to it.
                            mSDCardTools.photoArrayList.add(photoBean);
                            currentPosition = mSDCardTools.photoArrayList.size() - 1;
                            handler.sendEmptyMessage(image_write_done_handle);
                        }
                    }
                }
            }.start();
        } else if (dataType == 1) {
            // First frames are queued and written the same way, each into a file named by the
            // current time.
            videoArray.add(buffer);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    synchronized (videoArray) {
                        if (videoArray.size() > 0) {
                            ByteBuffer ioBuffer = videoArray.get(0);
                            byte[] dataBuf = ioBuffer.array();
                            File file = Utils.writeVideoImageToDisk(dataBuf,
                                    "" + System.currentTimeMillis());
                            LogUtils.d("test", "视频首帧保存： " + file.getAbsolutePath());
                            videoArray.remove(0);
                            //更新施图之后刷新视频页面
                            if (videoBean != null) {
                                videoBean.setIsSync("1");
                                videoBean.setImage_url(file.getAbsolutePath());
                            }
                            mVideoDao = VideoDao.getInstance(getApplicationContext());
                            // A row is added the first time a video's first frame is written and
                            // updated after that, with isSync set to "1" and the image path.
                            VideoBean videoInfo = mVideoDao.findVideoInfo(videoBean.getVedio_id());
                            if (videoInfo == null) {
                                LogUtils.d("idbean", "视频首帧-------------add " + videoBean.getVedio_id() + "--" + videoBean.getIsSync());
                                mVideoDao.add(videoBean);
                            } else {
                                LogUtils.d("idbean", "视频首帧-------------update " + videoBean.getVedio_id() + "--" + videoBean.getIsSync());
                                mVideoDao.update(videoBean);
                            }
                            mVideoBean = videoBean;
                            // EventBus delivers this on the posting thread by default, so onEvent
                            // reopens the first-frame gate and posts REFRESH_ONE_ITEM before the
                            // code below runs.
                            EventBus.getDefault().post(new FrameDownEvent("receiveVideoDataCallback"));
                            if (isLastFirstFrame) {
                                isLastFirstFrame = false;
                                LogUtils.d("refresh", "-----------------视频帧同步完成--1");
                                handler.sendEmptyMessage(video_image_write_done_handle);
                            }
                        }
                    }
                }
            }.start();
        }
    }


    /**
     * Handles string-keyed events. With the default thread mode, each one runs on the thread that
     * posted it, which need not be the main thread.
     */
    @Subscribe
    public void onEvent(FrameDownEvent event) {

        LogUtils.d("test", "FrameDownEvent: " + event.getMsg());
        if ("receiveVideoDataCallback".equals(event.getMsg())) {
            LogUtils.e("test", "------------------------------上一次下载完毕");
            // A written first frame lets the loop send its next request, but the loop advances
            // only on the separate firstFrameIsComplete event.
            isReGetFirst = true;
            handler.sendEmptyMessage(REFRESH_ONE_ITEM);
        } else if ("firstFrameIsComplete".equals(event.getMsg())) {
            firstFrameIsComplete = true;
        } else if ("vedio_path".equals(event.getMsg())) {
            LogUtils.d("test", "视频保存地址确认--：" + event.getDesc());
            vedio_path = event.getDesc();
        } else if ("muxer_error".equals(event.getMsg())) {
            // The watcher in setFrameCount counts these and gives up after more than 40.
            muxerError++;
            LogUtils.d("muxerError", "---------------muxerError-------------------" + muxerError);
        } else if ("add_vedio_head".equals(event.getMsg())) {
            isHeadAdd = true;
        } else if ("getRecordinfo_error".equals(event.getMsg())) {
            LogUtils.d("test", "------------------------------" + "getRecordinfo_error" + " : " + getInfoIndex);
            // A failed record-info request ends video sync: the refresh stops after 300 ms and the
            // progress dialog closes.
            CameraApplication.isPhotoSysValue = false;
            handler.sendEmptyMessageDelayed(VEDIO_STOP_REFRESH, 300);
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
        } else if ("SIZE_IS_REALDY".equals(event.getMsg())) {
            // desc holds a frame count to subtract; 0, negative values and non-numbers change
            // nothing. With mFrameCount at 300 and a desc of 20, the download ends at frame 280.
            String allR = event.getDesc();
            if (!TextUtils.isEmpty(allR)) {
                try {
                    int allSize = Integer.parseInt(allR);
                    if (allSize > 0) {
                        LogUtils.e("reset", "  修改前总帧数： " + mFrameCount);
                        mFrameCount = mFrameCount - allSize;
                        LogUtils.e("reset", "重置总帧数---------------------allSize ：" + allSize + "  修改后总帧数： " + mFrameCount);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * 1-based index of the next frame; setFrameCount sets it back to 1.
     */
    private int mFrameIndex = 1;//索引，第一帧从1 开始
    private int muxerError = 0;
    /**
     * Set by the add_vedio_head event. The watcher gives up if 10 frames pass without it.
     */
    private boolean isHeadAdd = false;

    /**
     * Callback registered through EyemoreJni.setRecordActivity, called once per video frame. The
     * frame goes to the muxer, and the frame whose index reaches mFrameCount marks the video done.
     * With mFrameCount 3, frames 1 and 2 pass, and frame 3 sets isVideoAlread.
     */
    @Override
    public void recordBackVideoData(byte[] videobuf, int len, int width, int height) {
        LogUtils.d("temp", "videobuf: " + videobuf.length + " -------len :" + len + " mFrameIndex: " + mFrameIndex);
        MediaMuxerRunnable.addVideoFrameData(videobuf);
        if (mFrameIndex >= mFrameCount) {
            LogUtils.d("test", "结束-------录制-----------" + mFrameIndex);
            isVideoAlread = true;
        }
        mFrameIndex++;
    }

    int audioCount = 0;

    /**
     * Ends the download without waiting for the frame count; the watcher sees it within about 100
     * ms.
     */
    public void setAlread() {
        isVideoAlread = true;
        LogUtils.d("test", "结束-------录制-----------" + mFrameIndex + "---mFrameCount: " + mFrameCount);
    }

    boolean isFirst = true;

    //传过来视频所有的帧数，和当前录制到的帧索引相比较
    public void setFrameCount(int framecount, VideoBean vedio) {
        // Must run before the video's frames arrive: it registers for native callbacks, starts the
        // muxer and resets the per-download fields. Width and height are parsed as int, so a
        // non-number throws NumberFormatException before anything starts.
        LogUtils.d("test", "------------------setFrameCount with: " + vedio.getWidth() + "--heigh: " + vedio.getHeight());
        int withD = Integer.parseInt(vedio.getWidth());
        int heighD = Integer.parseInt(vedio.getHeight());
        // A height of 540 is passed to the muxer as 536; other sizes pass unchanged.
        if (heighD == 540) {
            heighD = 536;
        }
        EyemoreJni jni = EyemoreJni.getInstance();
        if (jni != null) {
            jni.attach();
            jni.setRecordActivity(this);
        }
        MediaMuxerRunnable.startMuxer(withD, heighD);
        mFrameIndex = 1;
        audioCount = 0;
        isVideoAlread = false;
        isAudioAlread = false;
        isHeadAdd = false;
        muxerError = 0;
        isFirst = true;
        vedio_path = "init";
        mFrameCount = framecount;
        LogUtils.d("test", "-------------------------视频所以帧数： " + mFrameCount);
        // The watcher polls every 100 ms. More than 40 muxer errors, or passing frame 10 with no
        // header, post MEDIARUNNER_STOP_ERROR. A finished video posts a toast and then
        // MEDIARUNNER_STOP 2 s later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean flag = true;
                while (flag) {
                    try {
                        Thread.sleep(100);
                        if (muxerError > 40) {
                            flag = false;
                            handler.sendEmptyMessage(MEDIARUNNER_STOP_ERROR);
                        }
                        // mFrameIndex starts at 1, so it exceeds 10 once ten frames have been fed.
                        if (mFrameIndex > 10 && !isHeadAdd) {
                            flag = false;
                            handler.sendEmptyMessage(MEDIARUNNER_STOP_ERROR);
                        }
                        if (isVideoAlread) {
                            flag = false;
                            // No output path counts as a failure: only the toast is shown, and the
                            // database and the camera are left unchanged.
                            if (vedio_path.equals("init")) {
                                LogUtils.d("test", "视频下载失败" + mFrameCount);
                                Message obtain = Message.obtain();
                                obtain.obj = "视频下载失败";
                                obtain.what = TOAST_DOWNLOAD_STATE;
                                handler.sendMessage(obtain);
                            } else {
                                Message obtain = Message.obtain();
                                obtain.obj = "视频保存成功:" + vedio_path;
                                obtain.what = TOAST_DOWNLOAD_STATE;
                                handler.sendMessage(obtain);
                                // With a saved file, the row is marked synced with its path and
                                // frame count, and the video is passed to deleteVedio with false.
                                VideoDao.getInstance(getApplicationContext()).setSycned(vedio.getVedio_id(), vedio_path, framecount);
                                VedioAdmin.getInstance().deleteVedio(false, Integer.parseInt(vedio.getVedio_id()), dataSocketClient);
                                LogUtils.d("refresh", "-----------------视频帧同步完成--3--视频下载失败");
                                if (mVideoViewPage != null) {
                                    mVideoViewPage.refreshDatas();
                                }
                            }

                            // Both branches post MEDIARUNNER_STOP, which closes the dialog and
                            // stops the muxer.
                            handler.sendEmptyMessageDelayed(MEDIARUNNER_STOP, 2000);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the watcher without posting any message.
                        flag = false;
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Created on first use and reused afterwards; onPause dismisses it.
     */
    private WarningView warningWindow;

    /**
     * 当前和镜头的网络连接中断
     */
    public void showWifiDialog() {
        // Anchors the warning popup under the title bar; tapping it opens the system Wi-Fi
        // settings.
        if (warningWindow == null) {
            warningWindow = new WarningView(this);
        }
        warningWindow.setTitleText(getString(R.string.not_connected_eyemore));
        warningWindow.setContentText(getString(R.string.click_to_wifisetting));
        warningWindow.showPopupWindow(title_layout);
        warningWindow.setOnclickListner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}
