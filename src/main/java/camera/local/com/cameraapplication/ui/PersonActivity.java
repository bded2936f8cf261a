/*
 * Shows a user's profile: a collapsing app bar with avatar and follow button, over a ViewPager
 * whose three tab fragments list the user's photos, the users they follow and their fans. Two
 * Handlers carry the work: `handler` switches fragment lists between content and empty layouts,
 * updates the follow button and runs the save-image dialog, while `select_Handler` turns
 * photo-item actions (comment, like, share, delete, full-screen view) into requests, activity
 * launches and list refreshes. Results from the comment screen come back through onActivityResult
 * and are replayed as `select_Handler` messages. The full-screen PhotoView overlay shares mInfo
 * between the open, close and back paths so it can animate back to the tapped thumbnail.
 */
package camera.local.com.cameraapplication.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.AttentionBean;
import camera.local.com.cameraapplication.InfoBean.CommentBean;
import camera.local.com.cameraapplication.InfoBean.DiscoverBlogBean;
import camera.local.com.cameraapplication.InfoBean.LikesBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.DialogUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ShareSDKUtilsx;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.adapter.DiscoverAdspter;
import camera.local.com.cameraapplication.adapter.FragmentAdapter;
import camera.local.com.cameraapplication.callback.AppBarStateChangeListener;
import camera.local.com.cameraapplication.otherview.CircleImageView;
import camera.local.com.cameraapplication.otherview.LoadingDialog;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.bm.library.Info;
import com.bm.library.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersonActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message codes handled by `handler`; the public ones can be posted by other classes, which
     * reach that handler through getDefaultHandler.
     */
    public static final int get_photo_success_handler = 1;
    public static final int get_attention_success_handler = 0x101;
    public static final int get_fans_success_handler = 0x102;
    /**
     * Bundle keys read in onCreate: a serialized blog bean, a uid string and an avatar URL. The
     * same keys are written when this activity or CommentActivity is launched from here.
     */
    public static final String Discover_Blog_Hanlder = "Discover_Blog_Hanlder";
    public static final String Discover_Uid_Hanlder = "Discover_Uid_Hanlder";
    public static final String Discover_Header_Hanlder = "Discover_Header_Hanlder";

    /**
     * Also a `handler` code; it ends any refresh or load-more in progress on the photos list.
     */
    public static final int stop_listview_refresh_handler = 0x401;

    /**
     * Private codes, posted only from inside this activity.
     */
    private static final int set_attention_success_handler = 0x201;
    private static final int refresh_list_data_handler = 0x301;
    private TextView attentionButton;
    private CircleImageView personHeaderView;
    private Context context;
    private int personUid;
    private String headerUrl;
    private PhotosFragment mPhotosFragment;
    private LikedFragment mLikedFragment;
    private FensiFragment mFensiFragment;

    private ViewPager mVp_person;
    private TabLayout mTabLayout;
    private FragmentAdapter mFragmentAdapteradapter;
    private ShareSDKUtilsx mShareSDKUtilsx;
    /**
     * True when the current user follows personUid. It is set from the application's attention
     * list in onCreate and flipped after each successful follow request.
     */
    private boolean hadAttentionValue;
    private FrameLayout fl_person;
    private ImageButton mBack_button;
    /**
     * The progress dialog for saving an image; the dialog_progress_dismiss message closes it.
     */
    private AlertDialog mAlertDialog;

    private DialogUtils mDialogUtils;
    private LoadingDialog loadingDialog;
    /**
     * Bean passed in the launching intent; onCreate falls back on it for the uid and avatar when
     * those extras are absent.
     */
    private DiscoverBlogBean discoverBlogBean;
    /**
     * Photo item chosen by the latest `select_Handler` message; the long-click save also downloads
     * its first image.
     */
    private DiscoverBlogBean mBean;
    private AppBarLayout mAbl_person;

    private View mBg;
    private View mParent;
    private PhotoView mPhotoView;
    /**
     * Geometry of the tapped thumbnail, captured when the overlay opens and given to animaTo when
     * it closes, so the image shrinks back to where it came from.
     */
    private Info mInfo;
    /**
     * Fade-in and fade-out for the overlay background; onCreate sets their 300 ms durations and
     * makes `out` hide mBg when it ends.
     */
    private AlphaAnimation in = new AlphaAnimation(0, 1);
    private AlphaAnimation out = new AlphaAnimation(1, 0);
    /**
     * Indices returned by CommentActivity; 9999 is the default read when the extra is absent, and
     * it skips any update.
     */
    private int mIndexC;
    private int mIndexS;

    /**
     * Codes for the save-image flow: success, failure, then a delayed dismissal.
     */
    private static final int image_download_success = 0x501;
    private static final int image_download_fail = 0x502;
    private static final int dialog_progress_dismiss = 0x503;

    private int appBarState = 0;//0展开,1折叠,2中间状态

    /**
     * Created when the activity is constructed, so it runs on that thread's looper. Its cases
     * reach straight into fragment fields, so the fragments must have built their views before
     * these messages arrive.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case get_photo_success_handler:
                    if (mPhotosFragment.photoList == null || mPhotosFragment.photoList.size() <= 0) {
                        mLikedFragment.interestedListView.setVisibility(View.GONE);
                        mLikedFragment.attentionNobodyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mPhotosFragment.discoverAdspter.notifyDataSetChanged();
                        mLikedFragment.interestedListView.setVisibility(View.VISIBLE);
                        mLikedFragment.attentionNobodyLayout.setVisibility(View.GONE);
                    }
                    break;
                // A null or empty attention list hides the list and shows the empty layout.
                // Otherwise the adapter is notified before the list is shown, so it shows current
                // rows.
                case get_attention_success_handler:
                    if (mLikedFragment.attentionArrayList == null || mLikedFragment.attentionArrayList.size() <= 0) {
                        mLikedFragment.interestedListView.setVisibility(View.GONE);
                        mLikedFragment.attentionNobodyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mLikedFragment.attentionAdspter.notifyDataSetChanged();
                        mLikedFragment.interestedListView.setVisibility(View.VISIBLE);
                        mLikedFragment.attentionNobodyLayout.setVisibility(View.GONE);
                    }
                    break;
                case get_fans_success_handler:
                    if (mFensiFragment.fansArrayList == null || mFensiFragment.fansArrayList.size() <= 0) {
                        mFensiFragment.fansListView.setVisibility(View.GONE);
                        mFensiFragment.fansNobodyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mFensiFragment.fansAdspter.notifyDataSetChanged();
                        mFensiFragment.fansListView.setVisibility(View.VISIBLE);
                        mFensiFragment.fansNobodyLayout.setVisibility(View.GONE);
                    }
                    break;
                // onClick's onSuccess flips hadAttentionValue before posting this message, so the
                // text follows the new follow state.
                case set_attention_success_handler:
                    if (hadAttentionValue) {
                        attentionButton.setText(getString(R.string.is_focued));
                    } else {
                        attentionButton.setText(getString(R.string.focued_tab));
                    }
                    break;
                case refresh_list_data_handler:
                    mPhotosFragment.discoverAdspter.notifyDataSetChanged();
                    break;
                // Each stop call is guarded, so only the refresh or load-more that is actually
                // running gets ended.
                case stop_listview_refresh_handler:
                    if (mPhotosFragment.imageList.isRefreshing()) {
                        mPhotosFragment.imageList.stopRefresh();
                    }
                    if (mPhotosFragment.imageList.isLoadmoreing()) {
                        mPhotosFragment.imageList.stopLoadMore();
                    }
                    break;
                // The result is shown in the dialog first, and the dismissal is queued 500 ms
                // later so the user can read it.
                case image_download_success:
                    mDialogUtils.setState(getString(R.string.photo_save_success), true);
                    handler.sendEmptyMessageDelayed(dialog_progress_dismiss, 500);
                    break;
                case image_download_fail:
                    // obj holds the failure text passed to onFailDownLoadListener.
                    String mesg = (String) msg.obj;
                    mDialogUtils.setState(mesg, false);
                    handler.sendEmptyMessageDelayed(dialog_progress_dismiss, 500);
                    break;
                case dialog_progress_dismiss:
                    // isShowing is checked because the user may already have closed the dialog
                    // before the delayed dismissal runs.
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
     * Handler for item actions from the photos list. arg1 is read as an index into
     * mPhotosFragment.photoList before the switch for every message; an index past the list's end
     * (the loading and timeout messages, arg1 0, on an empty list) leaves mBean null.
     */
    private Handler select_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int select = msg.arg1;
            mBean = select < mPhotosFragment.photoList.size() ? mPhotosFragment.photoList.get(select) : null;
            Intent mIntent = new Intent(PersonActivity.this, PersonActivity.class);
            Bundle mBundle = new Bundle();
            switch (msg.what) {
                // Opens CommentActivity with the item bean and its index; its result returns
                // through onActivityResult under COMMENT_AC_RE.
                case DiscoverAdspter.image_comment_onclick_handler:
                    //评论
                    Intent intent = new Intent(PersonActivity.this, CommentActivity.class);
                    mBundle.putSerializable(Discover_Blog_Hanlder, mBean);
                    intent.putExtras(mBundle);
                    intent.putExtra("select", select);
                    startActivityForResult(intent, DiscoverActivity.COMMENT_AC_RE);
                    break;
                case DiscoverAdspter.image_comment_onclick_handler_2:
                    if (msg.obj != null) {
                        ArrayList<CommentBean> msgBeanArrayList= (ArrayList<CommentBean>) msg.obj;
                        // The item to update is picked by mIndexC, which onActivityResult sets
                        // before sending, not by msg.arg1. It also holds 9999 until a comment
                        // result has arrived.
                        if (mIndexC!= 9999) {
                            // This local shadows the field of the same name; it is the photo-list
                            // entry at mIndexC.
                            DiscoverBlogBean discoverBlogBean = mPhotosFragment.photoList.get(mIndexC);
                            discoverBlogBean.setComments(msgBeanArrayList);
                            LogUtils.printList(mPhotosFragment.photoList.get(mIndexC).comments);
                        }
                        LogUtils.w("test", "---------评论操作 回调 select: " + select
                                + " discoverBlogBean: " + mBean.toString());
                        // The redraw goes through `handler`, so both the refresh and the other
                        // list updates run from that queue.
                        handler.sendEmptyMessage(refresh_list_data_handler);
                    }
                    break;
                case DiscoverAdspter.image_like_onclick_handler:
                    // On success an empty LikesBean is appended to the item's likes, so the shown
                    // count grows by one without reloading the list.
                    HttpRequest.getInstance().sendAccountLike(Integer.valueOf(mBean.id), new JsonResponseHandler() {
                        @Override
                        public void onSuccess(String results) {
                            System.out.println("点赞成功");
                            LikesBean likesBean = new LikesBean();
                            mBean.likes.add(likesBean);
                            handler.sendEmptyMessage(refresh_list_data_handler);
                        }

                        @Override
                        public void onFailure(String error) {
                            // One specific server failure text is replaced by the localized
                            // already-liked message; any other error text is shown as is.
                            if (error.equals("操作失败")) {
                                ToastUtils.showCustomToast(context, -1, getString(R.string.you_has_liked));
                            } else {
                                ToastUtils.showCustomToast(context, -1, error);
                            }
                        }
                    });
                    break;
                // Changes local state only: for a like reported back through onActivityResult, an
                // empty LikesBean is appended and the list redrawn, with no request sent.
                case DiscoverAdspter.image_like_onclick_handler_2:
                    LikesBean likesBean = new LikesBean();
                    mBean.likes.add(likesBean);
                    handler.sendEmptyMessage(refresh_list_data_handler);
                    break;
                // obj is the tapped thumbnail. Its Info and bitmap are copied into the overlay,
                // the background fades in and the image grows from the thumbnail's bounds. The
                // cast needs the thumbnail to hold a BitmapDrawable, or a ClassCastException is
                // thrown.
                case DiscoverAdspter.image_onclick_handler:
                    PhotoView p = (PhotoView) msg.obj;
                    mInfo = p.getInfo();
                    Bitmap image = ((BitmapDrawable)p.getDrawable()).getBitmap();
                    mPhotoView.setImageBitmap(image);
                    mBg.startAnimation(in);
                    mBg.setVisibility(View.VISIBLE);
                    mParent.setVisibility(View.VISIBLE);
                    mPhotoView.animaFrom(mInfo);
                    break;
                case DiscoverAdspter.image_share_onclick_handler:
                    LogUtils.w("test", "mBean.avator: " + mBean.avator);
                    // Shares the item's first image and its title, with fl_person passed as the
                    // view argument; each of the three callbacks only shows a toast.
                    mShareSDKUtilsx.showShare(PersonActivity.this, "lenscraft", mBean.images.get(0),
                            mBean.title, fl_person, new PlatformActionListener() {
                                @Override
                                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                    ToastUtils.showMessage(PersonActivity.this, getString(R.string.share_success));

                                }

                                @Override
                                public void onError(Platform platform, int i, Throwable throwable) {
                                    ToastUtils.showMessage(PersonActivity.this, getString(R.string.share_fail));
                                }

                                @Override
                                public void onCancel(Platform platform, int i) {
                                    ToastUtils.showMessage(PersonActivity.this, getString(R.string.cancle_toshare));
                                }
                            });

                    break;
                // obj carries the delete result text. Only "delete_success" removes the item at
                // arg1 and redraws; any other text is shown as a toast.
                case DiscoverAdspter.blog_delete_handler:
                    String result = (String) msg.obj;
                    int selectIndex = msg.arg1;
                    if ("delete_success".equals(result)) {
                        ToastUtils.showCustomToast(context, -1, getString(R.string.delete_success));
                        mPhotosFragment.photoList.remove(selectIndex);
                        handler.sendEmptyMessage(refresh_list_data_handler);
                    } else {
                        ToastUtils.showCustomToast(context, -1, result);
                    }
                    break;
                case DiscoverAdspter.show_delete_progress:
                    // A new dialog is built on every request and replaces the field, and a timeout
                    // message is queued 7000 ms later.
                    loadingDialog = new LoadingDialog(PersonActivity.this);
                    loadingDialog.setTitle(getString(R.string.doing_now));
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                        select_Handler.sendEmptyMessageDelayed(DiscoverAdspter.show_progress_dismiss, 7000);
                    }
                    break;
                // If the newest dialog is still showing when the 7 s timeout arrives, the request
                // is treated as timed out: a toast is shown and the dialog closed.
                case DiscoverAdspter.show_progress_dismiss:
                    if (loadingDialog.isShowing()) {
                        ToastUtils.showCustomToast(context, -1, getString(R.string.connect_timeout));
                        loadingDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the framework
        // throws, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API 21 and later, content is laid out behind the status and navigation bars, and both
        // bars are made transparent.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_person);
        context = PersonActivity.this;
        Bundle bundle = getIntent().getExtras();
        // The uid extra takes precedence; the bean's uid is used only when that extra is missing.
        // If both are missing, Integer.valueOf(null) throws NumberFormatException.
        discoverBlogBean = (DiscoverBlogBean) bundle.getSerializable(Discover_Blog_Hanlder);
        String uid = bundle.getString(Discover_Uid_Hanlder);
        String url = bundle.getString(Discover_Header_Hanlder);
        if (uid == null && discoverBlogBean != null) {
            personUid = Integer.valueOf(discoverBlogBean.uid);
        } else {
            personUid = Integer.valueOf(uid);
        }
        // Same precedence for the avatar. With no URL and no bean, headerUrl stays null and no
        // header image is loaded.
        if (url == null && discoverBlogBean != null) {
            headerUrl = discoverBlogBean.avator;
        } else {
            headerUrl = url;
        }

        mShareSDKUtilsx = ShareSDKUtilsx.getInstance();
        mDialogUtils = DialogUtils.getInstance(getApplicationContext());
        {
            fl_person = (FrameLayout) this.findViewById(R.id.fl_person);
            this.mVp_person = (ViewPager) this.findViewById(R.id.vp_person);
            this.mTabLayout = (TabLayout) this.findViewById(R.id.tabs);
            // Titles are in the same order as the fragments below, so tab i labels fragment i.
            List<String> titles = new ArrayList<>();
            titles.add(getString(R.string.photo));
            titles.add(getString(R.string.likeed));
            titles.add(getString(R.string.fensi));
            for (int i = 0; i < titles.size(); i++) {
                mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(i)));
            }
            List<Fragment> fragments = new ArrayList<>();
            mPhotosFragment = new PhotosFragment();
            mLikedFragment = new LikedFragment();
            mFensiFragment = new FensiFragment();
            fragments.add(mPhotosFragment);
            fragments.add(mLikedFragment);
            fragments.add(mFensiFragment);
            mFragmentAdapteradapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);
            mVp_person.setAdapter(mFragmentAdapteradapter);
            // setupWithViewPager clears the tabs added above and builds new tabs from the
            // adapter's page titles.
            mTabLayout.setupWithViewPager(mVp_person);
        }
        mBack_button = (ImageButton) this.findViewById(R.id.back_button);
        mBack_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonActivity.this.finish();
            }
        });
        mAbl_person = (AppBarLayout) this.findViewById(R.id.abl_person);

        personHeaderView = (CircleImageView) this.findViewById(R.id.person_header_imageview);
        attentionButton = (TextView) this.findViewById(R.id.person_header_button);
        attentionButton.setOnClickListener(this);

        // `out` hides mBg only once its fade has finished, so the background stays visible while
        // it fades.
        in.setDuration(300);
        out.setDuration(300);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) { mBg.setVisibility(View.INVISIBLE); }
        });
        mParent = findViewById(R.id.person_parent);
        mBg = findViewById(R.id.person_bg);
        mPhotoView = (PhotoView) findViewById(R.id.person_img);
        mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mPhotoView.enable();
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing fades the background out while the image shrinks back to mInfo; the
                // overlay is hidden only when that animation completes.
                mBg.startAnimation(out);
                mPhotoView.animaTo(mInfo, new Runnable() {
                    @Override
                    public void run() {
                        mParent.setVisibility(View.GONE);
                    }
                });
            }
        });
        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Saving works only while the overlay is visible and an item has been chosen; it
                // downloads mBean's first image, with the application's watermark setting.
                if(mParent.isShown()) {
                    LogUtils.d("test", "mParent.isShown ");
                    if (mBean != null) {
                        LogUtils.d("test", "长安保存图片 ："+mBean.images.get(0) );
                        mAlertDialog = mDialogUtils.showDownloadProgress(PersonActivity.this,
                                getString(R.string.downloading));
                        // Both download callbacks post to `handler`, which updates the dialog text
                        // and then closes it after a delay.
                        HttpRequest.getInstance().downloadPic(CameraApplication.getInstance().isWaterMark(), PersonActivity.this,
                                mBean.images.get(0), new HttpRequest.DownLoadListener() {
                                    @Override
                                    public void onFailDownLoadListener(String mesg) {
                                        Message message = handler.obtainMessage(image_download_fail);
                                        message.obj = mesg;
                                        message.sendToTarget();
                                    }

                                    @Override
                                    public void onSuccessDownLoadListener() {
                                        handler.obtainMessage(image_download_success).sendToTarget();
                                    }
                                });
                    }
                }
                return false;
            }
        });

        if (headerUrl != null) {
            ImageLoader.getInstance().displayImage(headerUrl, personHeaderView);
        }

        // Each cached attention entry is compared by uid; any match marks this user as followed.
        ArrayList<AttentionBean> attentionBeanArrayList = ((CameraApplication) this.getApplication()).getSelfAttentionList();
        hadAttentionValue = false;
        for (AttentionBean attentionBean : attentionBeanArrayList) {
            if (attentionBean.getUid() == personUid) {
                hadAttentionValue = true;
            }
        }
        // Only the followed text is set here; otherwise the button keeps the text from the layout.
        if (hadAttentionValue) {
            attentionButton.setText(getString(R.string.is_focued));
        }
        final CollapsingToolbarLayout ctl = (CollapsingToolbarLayout) this.findViewById(R.id.ctl);
        // The collapsed toolbar's scrim color is taken from the dark muted swatch of the
        // background drawable, computed off the main thread. With no such swatch, the default
        // scrim stays.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.person_background);
        Palette.generateAsync(bmp, new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Palette.Swatch swatch = palette.getDarkMutedSwatch();
                if (swatch != null) {
                    ctl.setContentScrimColor(swatch.getRgb());
                } else {
                    LogUtils.d("test", "-----------------swatch is null");
                }
            }
        });
        // Maps the bar state to appBarState as 0 expanded, 1 collapsed, 2 in between. The back
        // button is hidden when collapsed and shown in between; expanding leaves it as it was.
        mAbl_person.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                LogUtils.d("test", state.name());
                if (state == State.EXPANDED) {
                    //展开状态
                    appBarState = 0;
                } else if (state == State.COLLAPSED) {
                    //折叠状态
                    appBarState = 1;
                    mBack_button.setVisibility(View.GONE);
                } else {
                    appBarState = 2;
                    mBack_button.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns false only when the bar is fully collapsed, so the in-between state also counts as
     * scrollable.
     */
    public boolean getBarStateScrollCan(){
        if(appBarState!=1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Collapses the app bar with an animation; the total scroll range is only logged.
     */
    public void closeCordingBar(){
        int totalScrollRange = mAbl_person.getTotalScrollRange();
        LogUtils.d("dc","-------------totalScrollRange: "+totalScrollRange);
        mAbl_person.setExpanded(false, true);
    }

    public int getAppBarState(){
        return appBarState;
    }

    /**
     * Returns `select_Handler` for item actions; getDefaultHandler returns the other handler.
     */
    public Handler getHandler() {
        return select_Handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10002 returns a like index (and a comment index plus a list when both happened), 10003
        // a comment index plus a list. They are sent on to select_Handler as 770 and 514.
        if (requestCode==DiscoverActivity.COMMENT_AC_RE && data != null){
            switch (resultCode){
                case DiscoverActivity.COMMENT_AC_LIKE:
                    mIndexS = data.getIntExtra("like_select", 9999);
                    if (mIndexS!= 9999) {
                        Message msg = select_Handler.obtainMessage(DiscoverAdspter.image_like_onclick_handler_2);
                        LogUtils.w("test", "点赞 ");
                        msg.arg1 = mIndexS;
                        select_Handler.sendMessage(msg);
                    }
                    // Comments sent in the same visit come with the like.
                    if (!data.hasExtra("comm_select")) {
                        break;
                    }
                // Reached directly for a comment result, or by fall-through from the like case
                // when a comment index came back as well.
                case DiscoverActivity.COMMENT_AC_COMMENT:
                    mIndexC = data.getIntExtra("comm_select", 9999);
                    if (mIndexC!= 9999){
                        Message msg = select_Handler.obtainMessage(DiscoverAdspter.image_comment_onclick_handler_2);
                        // The comment list is read under the "DiscoverBlogBean" key. If it is
                        // absent, obj stays null and the handler case then skips the update.
                        ArrayList<CommentBean> commentBeanArrayList= data.getParcelableArrayListExtra("DiscoverBlogBean");
                        if (commentBeanArrayList != null){
                            msg.obj = commentBeanArrayList;
                        }
                        msg.arg1 = mIndexC;
                        select_Handler.sendMessage(msg);
                    }
                break;
            }
        }
        // super runs for every request code, so FragmentActivity can still route the results of
        // requests started by its fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setListViewListener(ListView listView) {
        // The list's tag must be an Integer: 2 reads the attention list, 3 the fans list, and 1
        // only prints. Unboxing a null tag throws NullPointerException.
        final int tag = (int) listView.getTag();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (tag) {
                    case 1:
                        System.out.println("----111111");
                        break;
                    case 2:
                    case 3:
                        AttentionBean bean;
                        if (tag == 2) {
                            //如果有数据的时候点击的item判断
                            bean = mLikedFragment.attentionArrayList.get(i);
                        } else {
                            bean = mFensiFragment.fansArrayList.get(i);
                        }
                        // Opens another PersonActivity for the chosen user with only a uid string
                        // and avatar, so onCreate takes the explicit-uid path.
                        Intent intent = new Intent(PersonActivity.this, PersonActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putString(Discover_Uid_Hanlder, String.valueOf(bean.getUid()));
                        mBundle.putString(Discover_Header_Hanlder, bean.getAvator());
                        intent.putExtras(mBundle);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.person_header_button:
                // On success the local follow flag is flipped, the button text is updated through
                // `handler`, and getFlowList is called on the application. Failures only show the
                // error text.
                HttpRequest.getInstance().sentAttention(personUid + "", new JsonResponseHandler(this) {
                    @Override
                    public void onSuccess(String results) {
                        hadAttentionValue = !hadAttentionValue;
                        handler.sendEmptyMessage(set_attention_success_handler);
                        CameraApplication application = (CameraApplication) getApplication();
                        application.getFlowList();
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.showCustomToast(context, -1, error);
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the full-screen image is open, back closes it with the same animation as a tap;
        // only when it is hidden does back leave the activity.
        if (mParent.getVisibility() == View.VISIBLE) {
            mBg.startAnimation(out);
            mPhotoView.animaTo(mInfo, new Runnable() {
                @Override
                public void run() {
                    mParent.setVisibility(View.GONE);
                }
            });
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears `handler`'s pending messages, such as the delayed dialog dismissal, so none run
        // after the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public int getUid() {
        return personUid;
    }

    public Handler getDefaultHandler() {
        return handler;
    }

}
