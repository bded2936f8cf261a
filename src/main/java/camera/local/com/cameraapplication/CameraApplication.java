/*
 * Sets up process-wide state when the app starts and hands it to the rest of the app through
 * static fields and accessors. onCreate stores the context and singleton, configures the image
 * loader, and starts a timer that pushes Utils.isWifiConnect to every registered WifiListner twice
 * a second. Only when the phone has no Wi-Fi does it also request the attention list and profile
 * over HTTP. Screens later read those results through getSelfAttentionList and getProfileBean, and
 * put single video, frame and TCP callbacks into static slots. getInstance, getContext and
 * getDeviceId_2 give useful results only after onCreate has run.
 */
package camera.local.com.cameraapplication;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;

import camera.local.com.cameraapplication.InfoBean.AttentionBean;
import camera.local.com.cameraapplication.InfoBean.ProfileBean;
import camera.local.com.cameraapplication.Utils.CameraType;
import camera.local.com.cameraapplication.Utils.Foreground;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.Utils.WifiListner;
import camera.local.com.cameraapplication.Utils.WifiUtils;
import camera.local.com.cameraapplication.callback.TcpReceiveCallBack;
import camera.local.com.cameraapplication.callback.VideoFrameReceiveCallBack;
import camera.local.com.cameraapplication.callback.VideoReceiveCallBack;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraApplication extends Application {
    public static boolean isApplicationInBackground = false;
    /**
     * Base context captured in onCreate; getContext returns it and getDeviceId_2 uses it, so both
     * need onCreate to have run first.
     */
    private static Context mContext;
    private static CameraApplication mCameraApplication;
    /**
     * Each callback slot holds at most one listener: a setter replaces the previous one, and the
     * matching getter returns null until something is set.
     */
    private static VideoReceiveCallBack mVideoReceiveCallBack;
    private static TcpReceiveCallBack mTcpReceiveCallBack;
    private static VideoFrameReceiveCallBack mVideoFrameReceiveCallBack;
    public static CameraType currentCameraType;

    public static final String SDCardFileImage="/sdcard/3dbInternal/image/";       //读取照相机本地文件夹地址
    public static final String SDCardFileHeader="/sdcard/3dbInternal/header/";
    public static final String SDCardFileVideoImage="/sdcard/3dbInternal/videoimage/";    //视频实时渲染到 文件地址
    public static final String SDCardFileUpdate="/sdcard/3dbInternal/firmware/";    //固件升级地址
    public static final String FirmwareOutFileName = "/sdcard/3dbInternal/firmware/BOOT_V1.09.bin";
    public static final String FirmwareFileName = "BOOT_V1.09.bin";
    public static final String SDCardFileFrameImage="/sdcard/3dbInternal/Frameimage/";    //视频实时渲染到 文件地址
    public static boolean isPhotoSysValue=false;  //判断是否当前修改照相机参数了
    public static boolean isLoginSuccess=false;   //标记当前是否登录成功
    /**
     * Listeners polled by the timer started in checkWifiConnect. It is created in onCreate before
     * that timer starts, so the timer never sees null. Screens add and remove themselves on the
     * main thread while the timer iterates, so it is copy-on-write.
     */
    private CopyOnWriteArrayList<WifiListner> mWifiCallBackList;
    public static final String SDCardAUpdate="/sdcard/3dbInternal/apk/";    //APK 分享到outside 的apk 地址

    private ProfileBean profileBean;

    public static CameraApplication getInstance() {
        return mCameraApplication;
    }

    boolean isWaterMark = true;


    //关注的个人
    private ArrayList<AttentionBean> selfAttentionList = new ArrayList<AttentionBean>();

    public boolean isWaterMark() {
        return isWaterMark;
    }

    public void setWaterMark(boolean waterMark) {
        isWaterMark = waterMark;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These are set before anything else because the image loader configuration below is built
        // from mContext, and getInstance returns null until this line.
        mContext = getBaseContext();
        mCameraApplication = this;

        Foreground.init(this);


        // Images are cached in memory and on disk, disk files are named by an MD5 of the image
        // URI, and LIFO order loads the most recently queued image first; loader threads run at
        // NORM_PRIORITY - 2, that is 5 - 2 = 3.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory().cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                mContext)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config); //初始化imageLoader


        mWifiCallBackList = new CopyOnWriteArrayList<>();
        checkWifiConnect();
        // Read after the timer has started; when Wi-Fi is connected both fetches are skipped, so
        // the attention list stays empty and profileBean stays null until something else calls
        // them.
        boolean isWifiConnected=WifiUtils.getInstance(this).isWifiConnect();
        LogUtils.e("test", "-----------------------CameraApplication :wifi是否连接 " + isWifiConnected);
        //未连接wifi时更新用户数据和关注列表
        if(!isWifiConnected) {
            getFlowList();    //更新关注数据
            getPersonProfile();  //更新用户数据
        }
    }



    public void getFlowList(){
        HttpRequest.getInstance().getAttentionList(-1, new JsonResponseHandler() {
            @Override
            public void onSuccess(String results) {

                // Parsing runs before the clear, so a malformed body that makes Gson throw leaves
                // the previous list untouched; a failed request also leaves it as it was.
                Type collectionType = new TypeToken<List<AttentionBean>>(){}.getType();
               // Gson returns null for an empty or "null" body; the list is then left empty.
               List<AttentionBean> tempBeanArrayList  = new Gson().fromJson(results, collectionType);
                getSelfAttentionList().clear();
                if (tempBeanArrayList != null) {
                    getSelfAttentionList().addAll(tempBeanArrayList);
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });

    }


    public void getPersonProfile(){
        HttpRequest.getInstance().getPersonProfile(new JsonResponseHandler() {
            @Override
            public void onSuccess(String results) {
               // profileBean takes whatever Gson returns, null included, while isLoginSuccess is
               // only ever set to true here, so after a null parse it keeps its earlier value.
               profileBean = new Gson().fromJson(results, ProfileBean.class);
                if(profileBean!=null){
                    isLoginSuccess=true;
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }



    public static Context getContext() {
        return mContext;
    }

    private void checkWifiConnect() {
        LogUtils.e("test", "checkWifiConnect 开启时间调度");
        // Delay 0 fires the first run at once, then every 500 ms on the Timer's own background
        // thread, so wifiChangeCallback runs off the main thread and any UI work in a listener has
        // to be posted. Each tick sends the current value whether or not it changed.
        Timer heartBeatTimer = new Timer();
        TimerTask heartBeatTask = new TimerTask() {

            @Override
            public void run() {   //定时把wifi连接状态通知给所有监听者
                for (WifiListner mWifiCallBack : mWifiCallBackList) {
                    mWifiCallBack.wifiChangeCallback(Utils.isWifiConnect);
                }
            }
        };
        heartBeatTimer.schedule(heartBeatTask, 0, 500);
    }

    /**
     * The list accepts duplicates: a listener added twice is called twice per tick, and one
     * removeWifiCallBack call takes out only one copy.
     */
    public void setmWifiCallBack(WifiListner mWifiCallBack) {
        mWifiCallBackList.add(mWifiCallBack);

    }

    public void removeWifiCallBack(WifiListner mWifiCallBack) {
        mWifiCallBackList.remove(mWifiCallBack);
    }

    public void setCurrentCameraType(CameraType camera) {
        currentCameraType = camera;
    }

    //判断app是否运行在调试模式下
    public static boolean isApkDebugable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the app flags; a null context throws inside the try,
        // and the method then returns false.
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    public static VideoReceiveCallBack getVideoReceiveCallBack() {
        return mVideoReceiveCallBack;
    }

    public void setVideoReceiveCallBack(VideoReceiveCallBack mVideoReceiveCallBack) {
        this.mVideoReceiveCallBack = mVideoReceiveCallBack;
    }

    public static TcpReceiveCallBack getTcpReceiveCallBack() {
        return mTcpReceiveCallBack;
    }

    public void setTcpReceiveCallBack(TcpReceiveCallBack mTcpReceiveCallBack) {
        this.mTcpReceiveCallBack = mTcpReceiveCallBack;
    }

    public static VideoFrameReceiveCallBack getVideoFrameReceiveCallBack() {
        return mVideoFrameReceiveCallBack;
    }

    public void setVideoFrameReceiveCallBack(VideoFrameReceiveCallBack mVideoFrameReceiveCallBack) {
        this.mVideoFrameReceiveCallBack = mVideoFrameReceiveCallBack;
    }

    /**
     * 得到手机唯一deviceid标识方法2
     */
    public static String getDeviceId_2() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null return into the text "null", so the hashCode calls
        // below always have a string.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The high 64 bits are the androidId hash widened to long; the low 64 bits shift the
        // device id hash into the top half and OR in the serial hash, so the same three inputs
        // give the same string.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }


    public ArrayList<AttentionBean> getSelfAttentionList() {
        return selfAttentionList;
    }

    public void setSelfAttentionList(ArrayList<AttentionBean> selfAttentionList) {
        this.selfAttentionList = selfAttentionList;
    }


    public ProfileBean getProfileBean() {
        return profileBean;
    }

    public void setProfileBean(ProfileBean profileBean) {
        this.profileBean = profileBean;
    }
}
