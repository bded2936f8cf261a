/*
 * Hosts the app's main tab screen, wires Wi-Fi, foreground and camera-control callbacks into it,
 * and drives the app and camera-firmware update prompts. onCreate builds three tabs (photo,
 * discover, mine) plus a live-view button, registers for EventBus, Wi-Fi broadcasts and Foreground
 * changes, then starts the APK and firmware update checks and the log service. Update results
 * arrive as Messages on `handler`, while `update_handler` records that a local firmware file
 * exists and shows the camera-upgrade dialog that wifiChangeCallback asks for. onResume and onStop
 * start and stop the UDP camera check and the wake socket as the app enters and leaves the
 * foreground. doWakeUp repeats wake attempts while the phone is on the device's Wi-Fi and no
 * device-info ack has arrived.
 */
package camera.local.com.cameraapplication.ui;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.InfoBean.UpdateBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.Foreground;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.Utils.JsonUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.SDCardTools;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.Utils.WifiListner;
import camera.local.com.cameraapplication.Utils.WifiUtils;
import camera.local.com.cameraapplication.broad.WifiBroad;
import camera.local.com.cameraapplication.log.LogService;
import camera.local.com.cameraapplication.niosocket.CheckUdpClient;
import camera.local.com.cameraapplication.niosocket.ControlClient;
import camera.local.com.cameraapplication.otherview.CustomDialog;
import camera.local.com.cameraapplication.request.FoucUpCallBack;
import camera.local.com.cameraapplication.service.SocketService;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camera.local.com.cameraapplication.socket.VEDIO_RECORD_MODE;
import camera.local.com.cameraapplication.socket.WakeSocket;
import camera.local.com.cameraapplication.update.UpDateApkThread;
import camera.local.com.cameraapplication.update.UpDateThread;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页面，展示标记、发现和我的页面
 */
public class MainActivity extends TabActivity implements View.OnClickListener, Foreground.Listener,WifiListner,FoucUpCallBack {

    /**
     * Assigned to this activity in onCreate; the update threads, the signature check and
     * installApk all read it, so it must be set before updateApk and UpDateThread run.
     */
    private Context context;

    //是否第一次升级检测
    private boolean isUpdateCheck = false;
    //升级对话框
    private CustomDialog mFirmwareDialog, mApkDialog;
    //升级检测
    private UpdateBean updateBean, appUpdateBean;
    //是否存在固件文件
    private boolean isFirmWareExit = false;
    /**
     * Taken from getTabHost in initView; holds the tabs tagged "1" (photo), "2" (discover) and "4"
     * (mine).
     */
    private TabHost tabHost;
    /**
     * Registered in registerWifiBroad and unregistered in onDestroy when non-null.
     */
    private WifiBroad wifireceiver;
    //照片墙自定义标签
    private ImageView tab_photo_view, tab_mine_image, tab_device_image,
            tab_discove_image;
    private TextView tab_photo_text, tab_mine_text, tab_device_text, tab_discove_textview;

    private FrameLayout tab_photo_layout, tab_mine_layout, tab_real_layout,
            tab_device_layout, tab_discover_layout;

    /**
     * Message code on update_handler that builds the camera-firmware upgrade dialog; posted by
     * wifiChangeCallback.
     */
    private static final int show_dialog_hanlder = 0x103;
    private SocketService mSocketService;

    /**
     * Gates the live-view launch in onEvent and decides whether onCreate registers the Wi-Fi
     * callback and starts the SD-card copy.
     */
    private boolean DEBUG;
    private boolean isShow = false;

    /**
     * Receives FrameDownEvent from EventBus. Under the mObject lock only the first event after
     * isStop was cleared acts, by setting isStop itself, so a burst of events opens at most one
     * screen. With DEBUG on and message "MODE_CAPTION_DELAY_VEDIO" it opens RealTimeActivity,
     * passing that mode's value under the "VEDIO_RECORD_MODE" extra; "MODE_CAPTION_VEDIO" and any
     * other message do nothing.
     */
    @Subscribe
    public void onEvent(FrameDownEvent event) {
        synchronized (mObject) {
            if (!isStop) {
                isStop = true;
                if (DEBUG) {
                    if ("MODE_CAPTION_DELAY_VEDIO".equals(event.getMsg())) {
                        Intent toRealTimeActivity = new Intent();

                        toRealTimeActivity.putExtra("VEDIO_RECORD_MODE",
                                VEDIO_RECORD_MODE.MODE_CAPTION_DELAY_VEDIO.getValue());

                        toRealTimeActivity.setClass(MainActivity.this, RealTimeActivity.class);
                        startActivity(toRealTimeActivity);
                    } else if ("MODE_CAPTION_VEDIO".equals(event.getMsg())) {
                    }
                }
            }
        }
    }

    /**
     * One-shot latch for onEvent: cleared in onCreate, set by the first handled event and by
     * onStop.
     */
    private boolean isStop = false;
    /**
     * Lock that serialises onEvent's test-and-set of isStop when events are posted from several
     * threads.
     */
    Object mObject = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers this object with EventBus so onEvent receives FrameDownEvent posts.
        EventBus.getDefault().register(this);
        initView();
        // Assigned after initView, which touches only views; everything below that reads context
        // depends on this assignment.
        context = this;
        registerWifiBroad();
        SDCardTools.getInstance();

        // Foreground callbacks maintain isGoBackground, which doWakeUp and onResume require before
        // waking the device.
        Foreground.get().addListener(this);


        DEBUG = CameraApplication.isApkDebugable(context);
        DEBUG=false;

        // With DEBUG off, this activity becomes the application's Wi-Fi callback so
        // wifiChangeCallback runs on connection changes. The SD-card copy is handed
        // update_handler, whose firmware_update_handler case marks isFirmWareExit.
        if (!DEBUG) {
            //wifi状态更新，通知观察者
            ((CameraApplication) this.getApplication())
                    .setmWifiCallBack(MainActivity.this);
            Utils.copyBigDataToSD(context, update_handler);
        }
        isStop = false;

        //更新APK
        updateApk();
        //固件更新检查
        new UpDateThread(context, handler, false);
        //启动日志服务
        stateService = new Intent(this, LogService.class);
        // The Intent is kept in a field so onDestroy can stop the same LogService.
        startService(stateService);

        // Routes control-channel replies to onFoucUpCallback, which sets isConnected on a
        // device-info ack.
        ControlClient.getInstance().setFoucUpCallBack(this);
        // Starts the wake loop only if doWakeUp's conditions already hold; otherwise it just sets
        // stopWaking to 1.
        doWakeUp();
    }

    /**
     * 升级APK
     */
    private void updateApk() {
        // Runs on a worker thread because it reads a file. It starts a fresh APK update check and
        // also replays any JSON saved by an earlier check, so a pending update can be offered
        // before the new check finishes.
        new Thread() {
            public void run() {
                super.run();
                //启动APK更新检查
                new UpDateApkThread(context, handler);

                // Same cache file that the Download_Apk_Success_Hanlder case deletes when the
                // downloaded APK is gone.
                String filepath = context.getFilesDir() + File.separator + "apk_updata_json.txt";
                File file = new File(filepath);

                if (file.exists()) {

                    LogUtils.d("updateapk", " 主页面检查 json ");

                    String response_string = JsonUtils.readJson(filepath);

                    // The text is posted as Download_Apk_Parse_Hanlder so parsing and any dialog
                    // happen on the thread that owns `handler`, not on this worker.
                    if (!TextUtils.isEmpty(response_string)) {
                        Message msg = handler.obtainMessage(UpDateApkThread.Download_Apk_Parse_Hanlder);
                        msg.obj = response_string;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * 检查固件文件是否存在
     */
    private void doCheck() {
        // Looks for one fixed firmware file name on external storage; called from onResume's
        // worker thread.
        File file = new File("/sdcard/3dbInternal/firmware/BOOT_V1.09.bin");
        if (file.exists()) {
            // Only a message is posted; update_handler then sets isFirmWareExit, so the flag is
            // written on the handler's thread.
            update_handler.sendEmptyMessage(Utils.firmware_update_handler);
        }
    }

    /**
     * wifi连接状态变化回调，是否处理 相机固件升级，只处理一次
     */
    @Override
    public void wifiChangeCallback(boolean state) {
        // Acts only on a connect, only once per activity, and only when a firmware file was found
        // and camera info is known.
        if (state && !isUpdateCheck && isFirmWareExit && GlobalTools.getInstance().getCameraInfoBean() != null) {//连接状态变化
            String oldVersion = Utils.getVersionNumber(GlobalTools.getInstance().getCameraInfoBean().getCameraFirmware());
            // A camera version of "0" returns without setting isUpdateCheck, so a later Wi-Fi
            // callback tries again.
            if (!oldVersion.equalsIgnoreCase("0")) {
                // Set before the comparison, so an equal or older file also ends all further
                // checks in this activity.
                isUpdateCheck = true;
                String newVersion = Utils.getVersionNumber("BOOT_V1.09.bin");
                isShow = true;
                LogUtils.w("test", "newVersion: " + newVersion + " oldVersion: " + oldVersion);
                // Both strings go through Integer.valueOf, so non-digit text throws
                // NumberFormatException. For example, new "109" against old "108" gives 109 > 108
                // and posts show_dialog_hanlder; "109" against "109" shows nothing.
                if (Integer.valueOf(newVersion) > Integer.valueOf(oldVersion)) {
                    update_handler.sendEmptyMessage(show_dialog_hanlder);
                }
            }

        }
    }

    /**
     * app检测更新实现，只读取第一条记录
     * json格式：{"android": [{"version": "1.00","update_type": "1","info_zh": "update info","info_en": "update info","url": "http://update.example/.apk"}]}
     */
    private void parseAppResponse(String response) {

        // Parses the saved update JSON. A missing "android" key or any missing field throws, and
        // the empty catch means no success message is posted.
        try {

            JSONObject jsonObject = new JSONObject(response);

            JSONArray jsonArray = jsonObject.getJSONArray("android");

            // Only index 0 is read. An empty array leaves appUpdateBean unchanged but still posts
            // success, and the handler then skips the dialog if the bean is null.
            int i = 0;
            if (i < jsonArray.length()) {
                JSONObject object = jsonArray.getJSONObject(i);
                appUpdateBean = new UpdateBean();
                String version = object.getString("version");
                String mustUpdate = object.getString("update_type");
                String info_zh = object.getString("info_zh");
                String info_en = object.getString("info_en");
                String url = object.getString("url");

                appUpdateBean.setVersion(version);
                // update_type is stored through setAppversion; the success handler treats "0" as
                // an optional update and any other value as forced.
                appUpdateBean.setAppversion(mustUpdate);
                appUpdateBean.setUrl(url);

                appUpdateBean.setInfo_zh(info_zh);
                appUpdateBean.setInfo_en(info_en);

                LogUtils.d("updateapk", "解析已有json文档： jsonObject: " + jsonObject);
            }

            // Reuses the same success path as a fresh download, so version comparison and the
            // dialog live in one place.
            handler.sendEmptyMessage(UpDateApkThread.Download_Apk_Success_Hanlder);

        } catch (Exception e) {

        }


    }

    private Intent stateService;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before registerWifiBroad ran.
        if (wifireceiver != null) {
            unregisterReceiver(wifireceiver);
        }
        // Stops the LogService started in onCreate.
        stopService(stateService);
        ((CameraApplication) this.getApplication())
                .removeWifiCallBack(MainActivity.this);
        // Drops queued update messages so no update dialog is built for a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initView() {
        // Each tab hosts a child activity; the tag strings are what onClick passes to
        // setCurrentTabByTag.
        tabHost = getTabHost();

        Intent photoIntent = new Intent();
        photoIntent.setClass(MainActivity.this, PhotoActivity.class);
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator("1")
                .setContent(photoIntent));


        Intent discoverIntent = new Intent();
        discoverIntent.setClass(MainActivity.this, DiscoverActivity.class);
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator("2")
                .setContent(discoverIntent));
        tabHost.addTab(tabHost.newTabSpec("4").setIndicator("4")
                .setContent(new Intent(MainActivity.this, MineActivity.class)));

        // Five custom layouts act as the tab bar, and each routes its clicks to this activity's
        // onClick.
        tab_photo_layout = (FrameLayout) findViewById(R.id.tab_photo_layout);
        tab_mine_layout = (FrameLayout) findViewById(R.id.tab_mine_layout);
        tab_real_layout = (FrameLayout) findViewById(R.id.tab_real_layout);

        tab_photo_layout.setOnClickListener(this);
        tab_mine_layout.setOnClickListener(this);
        tab_real_layout.setOnClickListener(this);


        tab_device_layout = (FrameLayout) findViewById(R.id.tab_device_layout);
        tab_discover_layout = (FrameLayout) findViewById(R.id.tab_discover_layout);

        tab_device_layout.setOnClickListener(this);
        tab_discover_layout.setOnClickListener(this);

        tab_photo_view = (ImageView) findViewById(R.id.tab_photo_image);
        tab_mine_image = (ImageView) findViewById(R.id.tab_mine_image);
        tab_photo_text = (TextView) findViewById(R.id.tab_photo_text);
        tab_mine_text = (TextView) findViewById(R.id.tab_mine_textview);

        tab_device_image = (ImageView) findViewById(R.id.tab_device_image);
        tab_discove_image = (ImageView) findViewById(R.id.tab_discove_image);
        tab_device_text = (TextView) findViewById(R.id.tab_device_text);
        tab_discove_textview = (TextView) findViewById(R.id.tab_discove_textview);

        // Selects and styles the photo tab at start; this must come after all the views are found
        // because onClick recolours every label and icon.
        onClick(tab_photo_layout);

    }

    private void registerWifiBroad() {

        wifireceiver = new WifiBroad();
        // These raw action strings match the WifiManager constants RSSI_CHANGED_ACTION,
        // NETWORK_STATE_CHANGED_ACTION and WIFI_STATE_CHANGED_ACTION.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(wifireceiver, filter);
    }

    @Override
    public void onClick(View v) {

        // Each tab branch paints its own label red with its selected icon, resets the others to
        // dimgray with their normal icons, and then switches tabs.
        if (v == tab_photo_layout) {
            tabHost.setCurrentTabByTag("1");
            tab_photo_text.setTextColor(getResources().getColor(
                    R.color.red));
            tab_mine_text.setTextColor(getResources().getColor(
                    R.color.dimgray));
            tab_photo_view.setImageResource(R.drawable.tab_bang_click);
            tab_mine_image.setImageResource(R.drawable.tab_person);

            tab_device_text.setTextColor(getResources().getColor(R.color.dimgray));
            tab_device_image.setImageResource(R.drawable.device_normal);

            tab_discove_textview.setTextColor(getResources().getColor(R.color.dimgray));
            tab_discove_image.setImageResource(R.drawable.discover_normal);
        } else if (v == tab_mine_layout) {
            tab_photo_text.setTextColor(getResources().getColor(
                    R.color.dimgray));
            tab_mine_text.setTextColor(getResources().getColor(R.color.red));
            tab_photo_view.setImageResource(R.drawable.tab_bang);
            tab_mine_image.setImageResource(R.drawable.tab_person_click);

            tab_device_text.setTextColor(getResources().getColor(R.color.dimgray));
            tab_device_image.setImageResource(R.drawable.device_normal);

            tab_discove_textview.setTextColor(getResources().getColor(R.color.dimgray));
            tab_discove_image.setImageResource(R.drawable.discover_normal);


            tabHost.setCurrentTabByTag("4");
        } else if (v == tab_device_layout) {

            tab_photo_text.setTextColor(getResources().getColor(
                    R.color.dimgray));
            tab_mine_text.setTextColor(getResources().getColor(R.color.dimgray));
            tab_photo_view.setImageResource(R.drawable.tab_bang);
            tab_mine_image.setImageResource(R.drawable.tab_person);

            tab_device_text.setTextColor(getResources().getColor(R.color.red));
            tab_device_image.setImageResource(R.drawable.device_active_selected);

            tab_discove_textview.setTextColor(getResources().getColor(R.color.dimgray));
            tab_discove_image.setImageResource(R.drawable.discover_normal);
            // The device button shows the same tab "1" as the photo button; only the highlighted
            // label and icon differ.
            tabHost.setCurrentTabByTag("1");
        } else if (v == tab_discover_layout) {

            tab_photo_text.setTextColor(getResources().getColor(
                    R.color.dimgray));
            tab_mine_text.setTextColor(getResources().getColor(R.color.dimgray));
            tab_photo_view.setImageResource(R.drawable.tab_bang);
            tab_mine_image.setImageResource(R.drawable.tab_person);

            tab_device_text.setTextColor(getResources().getColor(R.color.dimgray));
            tab_device_image.setImageResource(R.drawable.device_normal);

            tab_discove_textview.setTextColor(getResources().getColor(R.color.red));
            tab_discove_image.setImageResource(R.drawable.discover_selected);
            tabHost.setCurrentTabByTag("2");
        }
        //实时监控
        else if (v == tab_real_layout) {
            if (!CameraApplication.isPhotoSysValue) {
                Intent realTimeIntent = new Intent();
                realTimeIntent.setClass(this, RealTimeActivity.class);
                startActivity(realTimeIntent);

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 安装apk
     */
    private void installApk() {

        // The local file name is the part of the download URL after the last '/'. For example, a
        // URL ending in "/cam_2.apk" maps to "cam_2.apk" in the apk folder.
        String tempString = appUpdateBean.getUrl();
        String temp_name = tempString.substring(tempString.lastIndexOf("/") + 1);

        // The path has a trailing slash plus File.separator; java.io.File collapses the doubled
        // separator.
        File file = new File("/sdcard/3dbInternal/apk/" + File.separator + temp_name);
        LogUtils.d("updateapk", "----------安装apk : " + file.getAbsolutePath());

        if (file.exists()) {
            // The installer is launched only for an archive whose signatures and package name
            // match the installed app; otherwise the method logs and returns.
            if (!isSignedLikeInstalledApp(file)) {
                LogUtils.d("updateapk", "----------安装apk : apk签名与当前应用不一致");
                return;
            }
            Intent install = new Intent();
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setAction(Intent.ACTION_VIEW);
            String type = "application/vnd.android.package-archive";
            // ACTION_VIEW with the package-archive MIME type opens the system installer. NEW_TASK
            // is added because the launch goes through a Context.
            install.setDataAndType(Uri.fromFile(file), type);

            context.startActivity(install);

        } else {

            LogUtils.d("updateapk", "----------安装apk : apk文件不存在");
        }

    }

    /**
     * Returns true only when the archive parses, has at least one signature, declares this app's
     * package name, and has the same set of signatures as the installed package. Comparing
     * HashSets ignores order and duplicates. Any null or a NameNotFoundException gives false.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Created during field initialisation, so it is bound to the main thread's looper; both
     * message cases change UI-side state.
     */
    private Handler update_handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Utils.firmware_update_handler:
                    // 固件文件存在
                    isFirmWareExit = true;
                    break;
                case show_dialog_hanlder:
                    CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.dialog_info));
                    builder.setMessage(getString(R.string.have_cam_to_update));
                    builder.setPositiveButton(getString(R.string.confirm),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, UploadActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Confirming the upgrade opens UploadActivity for a result;
                                    // cancelling only dismisses.
                                    startActivityForResult(intent, 10004);
                                }
                            });

                    builder.setNegativeButton(getString(R.string.cancle),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    mFirmwareDialog = builder.create();
                    mFirmwareDialog.show();

                    break;
                default:
                    break;
            }

        }

        ;
    };

    /**
     * Becomes true when Foreground reports the app came to the foreground and false when it went
     * to the background; doWakeUp and onResume wake the device only while it is true.
     */
    private boolean isGoBackground = false;

    //监听app前后台状态
    @Override
    public void onBecameForeground() {
        isGoBackground = true;
    }

    @Override
    public void onBecameBackground() {
        isGoBackground = false;
        if (isInBackgrounded) {

        }
    }

    /**
     * app检测更新返回,实现强制更新功能
     */
    private Handler handler = new Handler() {

        // Main-thread receiver for the update threads and the cached JSON; each case checks for an
        // open dialog first so repeated results do not stack dialogs.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UpDateThread.Download_Firmware_Success_Hanlder://固件下载成功
                    updateBean = (UpdateBean) msg.obj;
                    if (updateBean != null) {
                        if (mFirmwareDialog == null || !mFirmwareDialog.isShowing()) {
                            //固件版本号
                            String newVersion = Utils.getVersionNumber(updateBean.getVersion());
                            // The camera's current firmware version comes from GlobalTools' camera
                            // info.
                            String oldVersion = Utils.getVersionNumber(GlobalTools.getInstance().getCameraInfoBean().getCameraFirmware());
                            // The dialog is shown only when the offered number is strictly
                            // greater; equal or lower versions are ignored.
                            if (Integer.valueOf(newVersion) > Integer.valueOf(oldVersion)) {
                                String instruText;

                                // Only the Chinese release note is shown, even though info_en is
                                // also stored.
                                instruText = updateBean.getInfo_zh();

                                CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.this);
                                builder.setTitle(getString(R.string.have_cam_to_update));
                                builder.setMessage(getString(R.string.cam_update_info) + instruText);
                                builder.setPositiveButton(getString(R.string.confirm),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(MainActivity.this, UploadActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivityForResult(intent, 10004);
                                            }
                                        });
                                builder.setNegativeButton(getString(R.string.cancle),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                mFirmwareDialog = builder.create();
                                mFirmwareDialog.show();
                                System.out.println("Firmware下载成功");
                            }
                        }

                    }
                    break;
                case UpDateThread.Download_Firmware_Faile_Hanlder://固件下载失败
                    System.out.println("Firmware下载失败");
                    break;

                case UpDateApkThread.Download_Apk_Success_Hanlder:
                    if (appUpdateBean != null) {
                        if (mApkDialog == null || !mApkDialog.isShowing()) {
                            String newVersion = Utils.getVersionNumber(appUpdateBean.getVersion());
                            // The installed version comes from this package's versionName and goes
                            // through the same number conversion as the offered version.
                            String oldVersion = Utils.getVersionNumber(getPackageInfo(context).versionName);

                            LogUtils.d("updateapk", "对比新老版本------------+newAppVersion: " + newVersion + "--oldAppVersion: " + oldVersion);
                            if (Integer.valueOf(newVersion) > Integer.valueOf(oldVersion)) {
                                //1 先判断apk文件夹当中是否存在apk， 2 先判断APK版本和本软件的版本
                                String tempString = appUpdateBean.getUrl();
                                String temp_name = tempString.substring(tempString.lastIndexOf("/") + 1);

                                File file = new File("/sdcard/3dbInternal/apk/" + File.separator + temp_name);

                                // If the downloaded APK is missing, the cached JSON is deleted so
                                // the next start does not replay a stale record. A new download
                                // check then starts and no dialog is shown this time.
                                if (!file.exists()) {

                                    LogUtils.d("updateapk", " apk被删除了。。。。");

                                    String path = context.getFilesDir() + File.separator + "apk_updata_json.txt";
                                    File jsonFile = new File(path);
                                    if (jsonFile.exists()) {
                                        LogUtils.d("updateapk", " 删除旧的json文档记录");
                                        jsonFile.delete();
                                    }

                                    new UpDateApkThread(context, handler);

                                    break;
                                }
                                String instruText;

                                instruText = appUpdateBean.getInfo_zh();
                                CustomDialog.Builder appbuilder = new CustomDialog.Builder(MainActivity.this);
                                // update_type "0" gives an optional prompt whose cancel just
                                // dismisses; any other value is a forced update whose cancel ends
                                // the process with System.exit(1).
                                if (appUpdateBean.getAppversion().equalsIgnoreCase("0")) {
                                    //可选更新

                                    appbuilder.setMessage(getString(R.string.cam_update_info) + instruText);
                                    appbuilder.setTitle(getString(R.string.apk_update_info));
                                    appbuilder.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            installApk();
                                        }
                                    });
                                    appbuilder.setNegativeButton(getString(R.string.cancle), new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    //强制更新，取消则退出
                                    appbuilder.setMessage(getString(R.string.cam_update_info) + instruText);
                                    appbuilder.setTitle(getString(R.string.apk_update_now));
                                    appbuilder.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            installApk();
                                        }
                                    });
                                    appbuilder.setNegativeButton(getString(R.string.cancle), new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //立即退出
                                            System.exit(1);
                                        }
                                    });
                                }
                                mApkDialog = appbuilder.create();
                                // Not cancelable, so back or an outside tap cannot dismiss it; a
                                // forced update can only be installed or exited.
                                mApkDialog.setCancelable(false);
                                mApkDialog.show();
                                System.out.println("APP下载成功");
                            }
                        }

                    }
                    break;
                case UpDateApkThread.Download_Apk_Faile_Hanlder://APP下载失败
                    System.out.println("APP下载失败");
                    break;
                // Cached JSON from updateApk is parsed here; parseAppResponse then posts
                // Download_Apk_Success_Hanlder back to this same handler.
                case UpDateApkThread.Download_Apk_Parse_Hanlder: {//读取到已保存的json
                    String response = (String) msg.obj;
                    if (!TextUtils.isEmpty(response)) {
                        parseAppResponse(response);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Looks up this app's own PackageInfo. On any exception it prints the stack trace and returns
     * null; the caller reads only versionName.
     */
    private static PackageInfo getPackageInfo(Context context) {

        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Set true by a device-info ack in onFoucUpCallback and reset in every onResume; any true
     * value stops new wake attempts.
     */
    private boolean isConnected = false;
    private int count = 0;
    private boolean isInBackgrounded = false;
    /**
     * Starts false, so the first onResume starts the worker. onStop clears it only when the whole
     * app leaves the foreground, so moving between this app's own activities does not restart the
     * checks.
     */
    private boolean isAppActive;

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
        // The foreground test separates leaving the app from opening another of its activities,
        // such as RealTimeActivity. Only a real move to the background stops the UDP camera check
        // and the wake socket and sets the app-wide background flag.
        if (!isAppOnForeground()) {
            isAppActive = false;
            System.out.println("........................................切换后台");
            CameraApplication.isApplicationInBackground = true;
            CheckUdpClient.getInstance().stopCheckCamera();
            WakeSocket.getInstance().stopSocket();

        }
    }

    @Override
    public void onFoucUpCallback(int cmmand, boolean isSuccess, byte[] data) {
        // A device-info ack marks the device as connected; any other command stops the wake
        // socket. isSuccess and data are not read.
        if (cmmand == SDB_COMM_SIG_TYPE.SDB_GET_DEVICEINFO_ACK.getValue()) {
            //已连接
            isConnected = true;
        } else {
            WakeSocket.getInstance().stopSocket();
        }
    }

    /**
     * 0 keeps the wake loop running and 1 ends it at its next check; each doWakeUp call writes it.
     */
    int stopWaking = 0;

    //唤醒设备
    private void doWakeUp() {
        // A loop starts only when no ack has arrived, the phone is on the device's Wi-Fi and
        // isGoBackground is true. Any call where these do not all hold sets stopWaking to 1 and so
        // ends a running loop.
        if (!isConnected && WifiUtils.getInstance(MainActivity.this).isWifiOfDevice() && isGoBackground) {
            stopWaking = 0;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Tries the wake socket every 5 seconds until another doWakeUp call sets
                    // stopWaking to 1. An interrupted sleep just starts the next attempt early.
                    while (stopWaking == 0) {
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                        }
                        LogUtils.w("test", "-----------doWakeUp");
                        WakeSocket.getInstance().startClientSocket();
                    }
                }
            }).start();
        } else {
            stopWaking = 1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume assumes the device is not connected until a new device-info ack arrives.
        isConnected = false;
        if (!isAppActive) {
            isAppActive = true;
            System.out.println("........................................切换前台");
            // Runs off the main thread: it checks for the firmware file, sends one wake attempt
            // under the same conditions as doWakeUp, then starts the UDP camera check.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    doCheck();
                    if (!isConnected && WifiUtils.getInstance(MainActivity.this).isWifiOfDevice() && isGoBackground) {
                        WakeSocket.getInstance().startClientSocket();
                    }
                    CheckUdpClient.getInstance().startThread();

                }
            }.start();
        }

    }

    /**
     * Scans running processes for one whose name equals this package and whose importance is
     * IMPORTANCE_FOREGROUND; a null process list counts as not foreground.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
            // 本应用进程处于前台
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

}
