/*
 * Shows a paged, pull-to-refresh list of blog posts, loading each page through HttpRequest and
 * appending the parsed posts to one list that the adapter shares. Network callbacks and adapter
 * events mostly hand their results to one of two handlers. handler drives page parsing, spinner
 * stopping and the save-image dialog, while select_Handler acts on a post chosen by its list
 * index. Tapping a thumbnail opens a zoomable full-screen overlay, and long-pressing that overlay
 * saves the image. Like and comment changes made in CommentActivity come back through
 * onActivityResult and are replayed as select_Handler messages.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.BlogBean;
import camera.local.com.cameraapplication.InfoBean.CommentBean;
import camera.local.com.cameraapplication.InfoBean.DiscoverBlogBean;
import camera.local.com.cameraapplication.InfoBean.LikesBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.DialogUtils;
import camera.local.com.cameraapplication.Utils.JsonUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ShareSDKUtilsx;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.WifiUtils;
import camera.local.com.cameraapplication.adapter.DiscoverAdspter;
import camera.local.com.cameraapplication.otherview.LoadingDialog;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.bm.library.Info;
import com.bm.library.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;

import medusa.theone.waterdroplistview.view.WaterDropListView;

import org.json.JSONException;

public class DiscoverActivity extends Activity implements View.OnClickListener, WaterDropListView.IWaterDropListViewListener {
    /**
     * Message codes for handler, posted by load and download callbacks and handled on the thread
     * that created the activity.
     */
    private static final int get_data_success_handler = 1;
    private static final int stop_listview_refresh_handler = 2;
    private static final int refresh_list_data_handler = 0x103;
    private static final int image_download_success = 0x201;
    private static final int image_download_fail = 0x202;
    private static final int dialog_progress_dismiss = 0x301;
    /**
     * Action the LoginBroadCastReceiver listens for; a broadcast with it reloads the list from
     * page 1.
     */
    public static final String Login_BroadCast_Receiver = "android.provider.Login.BroadCast.Receiver";
    /**
     * Request code used to start CommentActivity, then the two result codes onActivityResult tells
     * apart: a like (which may also carry comments) and comments only.
     */
    public static final int COMMENT_AC_RE = 0x2711;
    public static final int COMMENT_AC_LIKE = 0x2712;
    public static final int COMMENT_AC_COMMENT = 0x2713;
    public long lastRefreshTime;
    private WaterDropListView listView;
    private CameraApplication mCameraApplication;
    private DiscoverAdspter discoverAdspter;
    private String server_url = "http://203.0.113.10:8081/v2/blog/list?page=1&$sort=new|like&uid=1";
    private ArrayList<DiscoverBlogBean> discoverBlogBeanArrayList;
    /**
     * Page count from the last parsed response (total_page). Starting at 1 means a load-more
     * before any response has arrived just disables pulling.
     */
    private int totalPage = 1;
    /**
     * Page last requested: raised by onLoadMore, reset to 1 by onRefresh, lowered again when a
     * load-more fails.
     */
    private int currentPage = 1;
    private BlogBean discoverBlogBean;
    private LoadingDialog loadingDialog;
    private ShareSDKUtilsx mShareSDKUtilsx;
    private DialogUtils mDialogUtils;
    private Context context;
    /**
     * Post last addressed by select_Handler, looked up from msg.arg1; the long-press save, like
     * and share all act on it.
     */
    private DiscoverBlogBean mBean;
    /**
     * Position and size of the tapped thumbnail, so the overlay can zoom out from it and back into
     * it.
     */
    private Info mInfo;
    private View mParent;
    private PhotoView mPhotoView;
    /**
     * Fades for the dark background behind the overlay; both last 300 ms, and the end of the
     * fade-out hides mBg.
     */
    private AlphaAnimation in = new AlphaAnimation(0, 1);
    private AlphaAnimation out = new AlphaAnimation(1, 0);
    private View mBg;
    private AlertDialog mAlertDialog;
    private FrameLayout fl_discro;
    private int mSelect;
    /**
     * Indexes returned by CommentActivity; 0x270F is the default given to getIntExtra, so it marks
     * a missing extra.
     */
    private int mIndexS;
    private int mIndexC;
    private LoginBroadCastReceiver mLoginBroadCastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_discover);
        mShareSDKUtilsx = ShareSDKUtilsx.getInstance();
        fl_discro = (FrameLayout) findViewById(R.id.fl_discro);//覆盖试图
        mCameraApplication = (CameraApplication) getApplication();
        ImageButton find_login_button = (ImageButton) findViewById(R.id.discover_login_button);
        find_login_button.setOnClickListener(this);
        listView = (WaterDropListView) findViewById(R.id.discover_listview);
        listView.setWaterDropListViewListener(this);
        listView.setPullLoadEnable(true);

        // The adapter gets select_Handler, through which its row events reach this activity.
        discoverAdspter = new DiscoverAdspter(this, select_Handler, getApplication());
        discoverBlogBeanArrayList = new ArrayList<DiscoverBlogBean>();
        // The adapter holds this same list object, so new posts appear by changing this list and
        // calling notifyDataSetChanged; assigning a new list here would leave the adapter on the
        // old one.
        discoverAdspter.setResultsList(discoverBlogBeanArrayList);
        listView.setAdapter(discoverAdspter);

        //请求服务器
        mDialogUtils = DialogUtils.getInstance(getApplicationContext());

        // The first page is requested here only when isWifiOfDevice returns false; otherwise the
        // list stays empty until a pull-to-refresh or a login broadcast.
        if (!WifiUtils.getInstance(this).isWifiOfDevice()) {
            getData();
        }

        in.setDuration(300);
        out.setDuration(300);
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override public void onAnimationStart(Animation animation) {}

            @Override public void onAnimationRepeat(Animation animation) {}

            // Hiding the background once the fade ends keeps it from covering the list after the
            // photo has shrunk back.
            @Override public void onAnimationEnd(Animation animation) {
                mBg.setVisibility(View.INVISIBLE);
            }
        });

        mParent = findViewById(R.id.parent);
        mBg = findViewById(R.id.bg);
        mPhotoView = (PhotoView) findViewById(R.id.img);
        mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mPhotoView.enable();
        // A tap fades the background out and animates the photo back to the thumbnail's Info; the
        // overlay is hidden only after that animation finishes.
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mBg.startAnimation(out);//透明度变化
                mPhotoView.animaTo(mInfo, new Runnable() {
                    @Override public void run() {
                        mParent.setVisibility(View.GONE);
                    }
                });
            }
        });
        // A long press on the visible overlay saves mBean's first image. The download callbacks
        // post to handler, which updates the progress dialog and closes it.
        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                if (mParent.isShown()) {
                    LogUtils.d("test", "mParent.isShown ");
                    if (mBean != null) {
                        LogUtils.d("test", "长安保存图片 ：" + mBean.images.get(0));
                        mAlertDialog = mDialogUtils.showDownloadProgress(DiscoverActivity.this, getString(R.string
                                .downloading));
                        HttpRequest.getInstance()
                                .downloadPic(CameraApplication.getInstance().isWaterMark(), DiscoverActivity.this, mBean
                                        .images
                                        .get(0), new
                                        HttpRequest.DownLoadListener() {
                                            @Override public void onFailDownLoadListener(String mesg) {
                                                Message message = handler.obtainMessage(image_download_fail);
                                                message.obj = mesg;
                                                message.sendToTarget();
                                            }
                                            
                                            @Override public void onSuccessDownLoadListener() {
                                                handler.obtainMessage(image_download_success).sendToTarget();
                                            }
                                        });
                    }
                }
                return false;
            }
        });
        
        // The receiver reloads the list after a login broadcast. It is registered here and
        // unregistered in onDestroy.
        mLoginBroadCastReceiver = new LoginBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter(Login_BroadCast_Receiver);
        registerReceiver(mLoginBroadCastReceiver, intentFilter);
        
        
    }

    @Override
    public void onClick(View v) {
        // Both the login layout and the login button open MineActivity.
        switch (v.getId()) {
            case R.id.login_layout:
            case R.id.discover_login_button:
                Intent intent = new Intent(DiscoverActivity.this, MineActivity.class);
                startActivity(intent);
                break;
        }
    }

    // 获取服务器图片的列表
    private void getData() {
        // Asks the application to load the user profile when it has none yet.
        if (mCameraApplication.getProfileBean() == null) {
            mCameraApplication.getPersonProfile();
        }
        // Requests currentPage sorted by "new"; the raw JSON is passed to handler so parsing and
        // adapter updates run on the handler's thread.
        HttpRequest.getInstance().getAccountBlogList(currentPage, "new", -1, new JsonResponseHandler(this) {
            @Override
            public void onSuccess(String results) {
                System.out.println("获取成功........" + results);
                Message msg = handler.obtainMessage(get_data_success_handler);
                msg.obj = results;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String error) {

                if (!TextUtils.isEmpty(error)) {
                    ToastUtils.showCustomToast(context, -1, error);
                }
                // A load-more page that failed is asked for again by the next load-more.
                if (currentPage > 1) {
                    currentPage--;
                }

                // The one stop code ends whichever spinner, refresh or load-more, is running.
                handler.sendEmptyMessage(stop_listview_refresh_handler);
            }
        });
    }

    /**
     * Appends the page's posts rather than replacing them, so pages pile up in the order they
     * arrive; onRefresh empties the list first. totalPage is updated on every response. An empty
     * or missing result list leaves the list as it was but still stops the spinner.
     */
    private void parseData(String result) {
        try {

            discoverBlogBean = JsonUtils.parseData(result);
            if (discoverBlogBean != null) {
                totalPage = discoverBlogBean.total_page;
                ArrayList<DiscoverBlogBean> tempList = discoverBlogBean.resultsList;
                if (tempList != null && tempList.size() > 0) {
                    discoverBlogBeanArrayList.addAll(tempList);
                    discoverAdspter.notifyDataSetChanged();
                }
            }
            handler.sendEmptyMessage(stop_listview_refresh_handler);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case get_data_success_handler:
                    String results = (String) msg.obj;
                    parseData(results);
                    break;
                case stop_listview_refresh_handler:
                    // Each spinner is stopped only if it is active, so this case works after
                    // either a refresh or a load-more.
                    if (listView.isRefreshing()) {
                        listView.stopRefresh();
                    }
                    if (listView.isLoadmoreing()) {
                        listView.stopLoadMore();
                    }
                    break;
                case refresh_list_data_handler:
                    LogUtils.w("test", "刷新  discoverAdspter");
                    discoverAdspter.notifyDataSetChanged();
                    break;

                // The outcome is shown in the dialog, which is closed 500 ms later so the message
                // can be read.
                case image_download_success:
                    mDialogUtils.setState(getString(R.string.photo_save_success), true);
                    handler.sendEmptyMessageDelayed(dialog_progress_dismiss, 500);
                    break;
                case image_download_fail:
                    String mesg = (String) msg.obj;
                    mDialogUtils.setState(mesg, false);
                    handler.sendEmptyMessageDelayed(dialog_progress_dismiss, 500);
                    break;
                case dialog_progress_dismiss:
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives row events from the adapter and the results that onActivityResult replays.
     */
    private Handler select_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mSelect = msg.arg1;
            // Every code reads arg1 as a list index before the switch, so senders of a post's code
            // must set arg1 to a valid position. Codes that need no post (the loading and timeout
            // messages) may come while the list is empty; mBean is then null.
            mBean = mSelect < discoverBlogBeanArrayList.size() ? discoverBlogBeanArrayList.get(mSelect) : null;
            Intent intent = new Intent(DiscoverActivity.this, PersonActivity.class);
            Bundle mBundle = new Bundle();
            switch (msg.what) {
                // Tapping a post's header image opens PersonActivity with that post.
                case DiscoverAdspter.header_image_onclick_handler:
                    mBundle.putSerializable("Discover_Blog_Hanlder", mBean);
                    intent.putExtras(mBundle);
                    startActivity(intent);
                    break;
                // Opens CommentActivity with the post and its index; its result returns under
                // COMMENT_AC_RE.
                case DiscoverAdspter.image_comment_onclick_handler:
                    intent = new Intent(DiscoverActivity.this, CommentActivity.class);
                    mBundle.putSerializable("Discover_Blog_Hanlder", mBean);
                    intent.putExtra("select", mSelect);
                    intent.putExtras(mBundle);
                    startActivityForResult(intent, COMMENT_AC_RE);
                    break;
                // Replaces the comments of the post at mIndexC, which onActivityResult sets just
                // before sending, not at arg1. A message without a comment list changes nothing.
                case DiscoverAdspter.image_comment_onclick_handler_2:
                    if (msg.obj != null) {
                        ArrayList<CommentBean> msgBeanArrayList = (ArrayList<CommentBean>) msg.obj;
                        if (mIndexC != 0x270F) {
                            DiscoverBlogBean discoverBlogBean = discoverBlogBeanArrayList.get(mIndexC);
                            discoverBlogBean.setComments(msgBeanArrayList);
                            LogUtils.printList(discoverBlogBeanArrayList.get(mIndexC).comments);
                        }
                        LogUtils.w("test", "---------评论操作 回调 select: " + mSelect + " discoverBlogBean: " + discoverBlogBean
                                .toString());
                        handler.sendEmptyMessage(refresh_list_data_handler);
                    }
                    break;
                // Timeout scheduled by show_delete_progress: if the dialog is still open after
                // 7000 ms, the user is told the connection timed out. If blog_delete_handler has
                // already closed the dialog, this message finds it closed and does nothing.
                case DiscoverAdspter.show_progress_dismiss:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        ToastUtils.showCustomToast(context, -1, getString(R.string.connect_timeout));
                        loadingDialog.dismiss();
                    }
                    break;
                case DiscoverAdspter.show_delete_progress:
                    // A new dialog is built for each message, so it is shown and its 7000 ms
                    // timeout is scheduled every time.
                    loadingDialog = new LoadingDialog(DiscoverActivity.this);
                    loadingDialog.setTitle(getString(R.string.doing_now));
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                        select_Handler.sendEmptyMessageDelayed(DiscoverAdspter.show_progress_dismiss, 7000);
                    }
                    break;
                // Adds a blank like to the post locally, with no request, so only the count shown
                // rises.
                case DiscoverAdspter.image_like_onclick_handler_2://添加like
                    LikesBean likesBean = new LikesBean();
                    mBean.likes.add(likesBean);
                    handler.sendEmptyMessage(refresh_list_data_handler);
                    break;
                // Sends the like for mBean's id. On success a blank LikesBean is appended so the
                // shown count rises by one without a reload.
                case DiscoverAdspter.image_like_onclick_handler://点赞
                    HttpRequest.getInstance().sendAccountLike(Integer.valueOf(mBean.id), new JsonResponseHandler() {
                        @Override public void onSuccess(String results) {
                            System.out.println("点赞成功");
                            LikesBean likesBean = new LikesBean();
                            mBean.likes.add(likesBean);
                            handler.sendEmptyMessage(refresh_list_data_handler);
                        }
                        
                        @Override public void onFailure(String error) {
                            // A failure whose text equals this literal is shown as the
                            // already-liked message; any other error text is shown unchanged.
                            if (error.equals("操作失败")) {
                                ToastUtils.showCustomToast(context, -1, getString(R.string.you_has_liked));
                            } else {
                                ToastUtils.showCustomToast(context, -1, error);
                            }
                        }
                    });
                    break;
                // arg1 is the row to remove, and only the result string "delete_success" removes
                // it. Because remove(int) shifts every later post down by one, the refresh redraws
                // rows at their new indexes. Any other string is shown as the error.
                case DiscoverAdspter.blog_delete_handler:
                    String result = (String) msg.obj;
                    int selectIndex = msg.arg1;
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if ("delete_success".equals(result)) {
                        discoverBlogBeanArrayList.remove(selectIndex);
                        ToastUtils.showCustomToast(context, -1, getString(R.string.delete_success));
                        handler.sendEmptyMessage(refresh_list_data_handler);
                    } else {
                        ToastUtils.showCustomToast(context, -1, result);
                    }
                    break;
                // Shares mBean's first image and title; fl_discro is the view passed in for the
                // share UI.
                case DiscoverAdspter.image_share_onclick_handler:
                    mShareSDKUtilsx.showShare(DiscoverActivity.this, "eyemore", mBean.images.get(0), mBean.title, fl_discro,
                            new PlatformActionListener() {
                                @Override public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                    ToastUtils.showMessage(DiscoverActivity.this, getString(R.string.share_success));
                                }

                                @Override public void onError(Platform platform, int i, Throwable throwable) {
                                    LogUtils.w("test", "platform: " + platform.getName() + " throwable: " + throwable.getMessage());
                                    ToastUtils.showMessage(DiscoverActivity.this, getString(R.string.share_fail));
                                }

                                @Override public void onCancel(Platform platform, int i) {
                                    ToastUtils.showMessage(DiscoverActivity.this, getString(R.string.cancle_toshare));
                                }
                            });
                    break;
                case DiscoverAdspter.image_onclick_handler:
                    // obj must be the tapped PhotoView showing a BitmapDrawable, or the cast
                    // fails. Its Info and bitmap are copied into the overlay, then the background
                    // fades in and the photo zooms out from the thumbnail.
                    PhotoView p = (PhotoView) msg.obj;

                    mInfo = p.getInfo();

                    Drawable drawable = p.getDrawable();
                    BitmapDrawable bd = (BitmapDrawable) drawable;
                    Bitmap image = bd.getBitmap();

                    mPhotoView.setImageBitmap(image);
                    mBg.startAnimation(in);
                    mBg.setVisibility(View.VISIBLE);
                    mParent.setVisibility(View.VISIBLE);

                    mPhotoView.animaFrom(mInfo);
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        mShareSDKUtilsx.ppResume();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mLoginBroadCastReceiver);
        mShareSDKUtilsx.ppDestory();
        if (handler != null) {
            // Drops pending messages, including the delayed 500 ms dismiss and the 7000 ms
            // timeout, so none runs after the activity is gone.
            handler.removeCallbacksAndMessages(null);
        }
        if (select_Handler != null) {
            select_Handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only CommentActivity results that carry data are handled.
        if (requestCode == COMMENT_AC_RE && data != null) {
            switch (resultCode) {
                case COMMENT_AC_LIKE://like
                    // like_select falls back to 0x270F when it is missing, and then no like is
                    // replayed.
                    mIndexS = data.getIntExtra("like_select", 0x270F);
                    if (mIndexS != 0x270F) {
                        Message msg = select_Handler.obtainMessage(DiscoverAdspter.image_like_onclick_handler_2);
                        LogUtils.w("test", "点赞 ");
                        msg.arg1 = mIndexS;
                        select_Handler.sendMessage(msg);
                    }
                    // Comments sent in the same visit come with the like.
                    if (!data.hasExtra("comm_select")) {
                        break;
                    }
                // Reached directly for a comment result, or by fall-through from a like result
                // that also has comm_select.
                case COMMENT_AC_COMMENT://comment
                    // Stored in the field before sending, because the handler case reads mIndexC
                    // rather than arg1.
                    mIndexC = data.getIntExtra("comm_select", 0x270F);
                    if (mIndexC != 0x270F) {
                        Message msg = select_Handler.obtainMessage(DiscoverAdspter.image_comment_onclick_handler_2);
                        ArrayList<CommentBean> commentBeanArrayList = data.getParcelableArrayListExtra
                                ("DiscoverBlogBean");
                        // Without the list, obj stays null and the handler case ignores the
                        // message.
                        if (commentBeanArrayList != null) {
                            msg.obj = commentBeanArrayList;
                        }
                        msg.arg1 = mIndexC;
                        select_Handler.sendMessage(msg);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh() {
        //刷新重新加载数据
        currentPage = 1;
        // Clearing before the request makes page 1 replace the old posts instead of being appended
        // to them.
        discoverBlogBeanArrayList.clear();
        getData();
        // Load-more is re-enabled because an earlier pass may have reached the last page and
        // turned it off.
        listView.setPullLoadEnable(true);
    }

    @Override
    public void onLoadMore() {
        // With totalPage 3, the first two load-mores request pages 2 and 3, and the third turns
        // pulling off.
        if (currentPage >= totalPage) {
            listView.setPullLoadEnable(false);
        } else {
            currentPage++;
            getData();
        }
    }

    @Override
    public void onBackPressed() {
        // While the overlay is open, back closes it with the same animation as a tap instead of
        // leaving the activity.
        if (mParent.getVisibility() == View.VISIBLE) {
            mBg.startAnimation(out);//透明度变化
            mPhotoView.animaTo(mInfo, new Runnable() {
                @Override public void run() {
                    mParent.setVisibility(View.GONE);
                }
            });
        } else {
            super.onBackPressed();
        }
    }


    /**
     * 构造注册广播对象
     */
    public class LoginBroadCastReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Reloads from page 1, as a pull-to-refresh does.
            onRefresh();
        }
    }
    
}
