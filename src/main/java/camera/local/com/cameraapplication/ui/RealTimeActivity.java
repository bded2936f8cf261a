/*
 * Drives the live-view screen: it streams preview frames, sends lens settings and starts or stops
 * recording on the camera. onResume opens the video socket on a single-thread executor and starts
 * a loop that redraws SnapshotView every DRAW_INTERVAL ms. onPause clears isDrawing and closes the
 * socket on that same executor, so opens and closes run in order. The three spinners show parallel
 * label and value lists. A spinner only sends a command when its reported position differs from
 * the stored index, and getLensParams updates those indexes first so that showing the camera's
 * current values sends nothing. Command replies, record-stop messages and frame-count events
 * arrive off the UI thread and reach the views through runOnUiThread or mHandler.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.CameraLensBean;
import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.InfoBean.LENS_IRIS_VALUE_TYPE;
import camera.local.com.cameraapplication.InfoBean.LENS_SHUTTER_VALUE_TYPE;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.VedioAdmin;
import camera.local.com.cameraapplication.jni.EyemoreJni;
import camera.local.com.cameraapplication.otherview.ImageButtonView;
import camera.local.com.cameraapplication.otherview.SnapshotView;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.RequestData;
import camera.local.com.cameraapplication.socket.ResponseInterface;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camera.local.com.cameraapplication.socket.VEDIO_RECORD_MODE;
import camera.local.com.cameraapplication.socket.VideoSocketClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 功能：实时取景。SnapshotView 画实时画面，上面盖一层 CameraFocusView 点按对焦；
 * 光圈、快门、曝光三个选择框，拍照按钮，录制开关。
 * 以 VEDIO_RECORD_MODE == MODE_CAPTION_DELAY_VEDIO 打开时是延时摄影：录制用 startDelayRecord，
 * 并可读取已拍帧数。每个命令的应答显示在状态行。
 */
public class RealTimeActivity extends Activity implements View.OnClickListener, EyemoreJni.XstreamCallBackInterface {
    private static final String TAG = "RealTimeActivity";
    /**
     * This intent extra picks the mode. A missing extra reads as 0, which is not 2, so the page
     * falls back to normal live view.
     */
    private static final String EXTRA_RECORD_MODE = "VEDIO_RECORD_MODE";
    /**
     * VedioAdmin.stopVedioAndAudio 停止成功时发来的消息
     */
    private static final int STOP_RECORD_SUCCESS = 1025;
    /**
     * startDelayRecord 的参数，相机帧率为 10/DELAY_INDEX
     */
    private static final int DELAY_INDEX = 1;
    /**
     * 曝光发给相机的是原始值，显示为 原始值-10（CameraLensBean），原始值 0~20
     */
    private static final int EXPOSURE_OFFSET = 10;
    /**
     * The raw range 0..20 gives 21 exposure entries, labelled from "EV -10.0" to "EV 10.0".
     */
    private static final int EXPOSURE_MAX = 20;
    /**
     * 画面刷新间隔，约每秒25帧
     */
    private static final int DRAW_INTERVAL = 40;

    private SnapshotView mSnapshotView;
    private ImageButtonView mTakeButton;
    private Button mRecordButton;
    private Button mCountButton;
    private TextView mStatusTextView;
    private Spinner mIrisSpinner;
    private Spinner mShutterSpinner;
    private Spinner mExposureSpinner;

    private List<String> mIrisLabels = new ArrayList<>();
    private List<Integer> mIrisValues = new ArrayList<>();
    private List<String> mShutterLabels = new ArrayList<>();
    private List<Integer> mShutterValues = new ArrayList<>();
    private List<String> mExposureLabels = new ArrayList<>();
    private List<Integer> mExposureValues = new ArrayList<>();
    /**
     * 各选择框当前的位置；选择框自己报的位置和它相同时不发命令（初始化和显示相机当前值时）
     */
    private int mIrisIndex = 0;
    private int mShutterIndex = 0;
    /**
     * The exposure list holds raw values 0..20 in order, so index equals raw value. Starting at 10
     * selects "EV 0.0".
     */
    private int mExposureIndex = EXPOSURE_OFFSET;

    private boolean isDelayMode = false;
    private boolean isRecording = false;
    /**
     * This flag is volatile because the UI thread writes it and the draw thread polls it in its
     * loop condition.
     */
    private volatile boolean isDrawing = false;
    /**
     * 开关视频流都是网络操作，放到同一个线程里按顺序做
     */
    private ExecutorService mStreamExecutor = Executors.newSingleThreadExecutor();

    /**
     * The Handler is built while the activity is constructed on the main thread, so handleMessage
     * can touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_RECORD_SUCCESS:
                    isRecording = false;
                    mRecordButton.setText("开始录制");
                    showStatus("录制已停止");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time);
        // The mode is compared with MODE_CAPTION_DELAY_VEDIO's code, 2, and any other value means
        // normal recording.
        isDelayMode = getIntent().getIntExtra(EXTRA_RECORD_MODE, 0) == VEDIO_RECORD_MODE.MODE_CAPTION_DELAY_VEDIO.getValue();

        mSnapshotView = (SnapshotView) findViewById(R.id.real_snapshot_view);
        mTakeButton = (ImageButtonView) findViewById(R.id.real_take_button);
        mRecordButton = (Button) findViewById(R.id.real_record_button);
        mCountButton = (Button) findViewById(R.id.real_count_button);
        mStatusTextView = (TextView) findViewById(R.id.real_status_textview);
        mIrisSpinner = (Spinner) findViewById(R.id.real_iris_spinner);
        mShutterSpinner = (Spinner) findViewById(R.id.real_shutter_spinner);
        mExposureSpinner = (Spinner) findViewById(R.id.real_exposure_spinner);

        findViewById(R.id.real_back_button).setOnClickListener(this);
        mTakeButton.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        mCountButton.setOnClickListener(this);
        if (isDelayMode) {
            ((TextView) findViewById(R.id.real_title_textview)).setText("延时摄影");
            mCountButton.setVisibility(View.VISIBLE);
        }

        // 画面按 16:9，和对焦坐标的 1920x1080 一致
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        View previewLayout = findViewById(R.id.real_preview_layout);
        ViewGroup.LayoutParams lp = previewLayout.getLayoutParams();
        // Integer arithmetic is used here: a 1080-pixel-wide screen gives 1080*9/16 = 607 pixels
        // of height.
        lp.height = metrics.widthPixels * 9 / 16;
        previewLayout.setLayoutParams(lp);

        initSpinners();

        // Registration lets onEvent receive frame-count replies. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // 视频流的帧会交给解码器，解码器回调时必须有接收者
        EyemoreJni jni = EyemoreJni.getInstance();
        if (jni != null) {
            jni.setMainActivity(this);
        }
        // The read is asynchronous, and its reply later moves the spinners through showLensParams.
        getLensParams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairing start in onResume with stop in onPause keeps the stream and draw thread alive
        // only while the page is in front.
        startLiveView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLiveView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dropping a pending STOP_RECORD_SUCCESS stops the handler from updating views after the
        // page is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        // shutdown still lets the close queued by onPause run, but refuses new tasks.
        mStreamExecutor.shutdown();
        EyemoreJni jni = EyemoreJni.getInstance();
        if (jni != null) {
            jni.setMainActivity(null);
        }
    }

    /**
     * 开视频流（TCP 61001），并定时让 SnapshotView 画最新一帧
     */
    private void startLiveView() {
        mStreamExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener is set before startVedio, so a later stream drop is reported to
                    // this page.
                    VideoSocketClient.getInstance().setmVideoClientListner(mVideoClientListner);
                    VideoSocketClient.getInstance().startVedio();
                } catch (IOException e) {
                    LogUtils.e(TAG, "实时取景连接失败: " + e);
                    // showStatus posts to the UI thread, which is why it can be called from this
                    // executor thread.
                    showStatus("实时取景连接失败");
                }
            }
        });
        // The flag is set before the thread starts, so the loop runs at least one draw.
        isDrawing = true;
        new Thread() {
            @Override
            public void run() {
                while (isDrawing) {
                    mSnapshotView.mydraw();
                    try {
                        Thread.sleep(DRAW_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop in the same way as clearing isDrawing.
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * 视频流断了又没重连上时，VideoSocketClient 从它的接收线程告诉本页
     */
    private VideoSocketClient.VideoClientListner mVideoClientListner = new VideoSocketClient.VideoClientListner() {
        @Override
        public void stopVedioForSocket() {
            showStatus("实时取景连接失败");
        }
    };

    private void stopLiveView() {
        // Clearing the flag first makes the draw thread stop within about one DRAW_INTERVAL,
        // without waiting for the socket to close.
        isDrawing = false;
        mStreamExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener is removed before closing, so later stream-drop reports no
                    // longer reach this page.
                    VideoSocketClient.getInstance().setmVideoClientListner(null);
                    VideoSocketClient.getInstance().stopVedio();
                } catch (IOException e) {
                    LogUtils.e(TAG, "关闭实时取景出错: " + e);
                }
            }
        });
    }

    private void initSpinners() {
        // Labels and values are added in step, so the same position means the same setting in both
        // lists.
        for (LENS_IRIS_VALUE_TYPE type : LENS_IRIS_VALUE_TYPE.values()) {
            mIrisLabels.add(LENS_IRIS_VALUE_TYPE.getStrValue(type.getValue()));
            mIrisValues.add(type.getValue());
        }
        // 0 是未知快门，不可选
        for (LENS_SHUTTER_VALUE_TYPE type : LENS_SHUTTER_VALUE_TYPE.values()) {
            if (type != LENS_SHUTTER_VALUE_TYPE.SHUTTER_UNKNOWN) {
                mShutterLabels.add(LENS_SHUTTER_VALUE_TYPE.getStrValue(type.getValue()));
                mShutterValues.add(type.getValue());
            }
        }
        // Each raw value is labelled raw minus 10, so raw 0 reads "EV -10.0" and raw 13 reads "EV
        // 3.0".
        for (int raw = 0; raw <= EXPOSURE_MAX; raw++) {
            mExposureLabels.add("EV " + (raw - EXPOSURE_OFFSET) + ".0");
            mExposureValues.add(raw);
        }
        // Each spinner gets its selection before the listener is attached. Any initial report that
        // still arrives matches the stored index and sends nothing.
        setupSpinner(mIrisSpinner, mIrisLabels, mIrisIndex);
        setupSpinner(mShutterSpinner, mShutterLabels, mShutterIndex);
        setupSpinner(mExposureSpinner, mExposureLabels, mExposureIndex);
    }

    private void setupSpinner(Spinner spinner, List<String> labels, int selection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(mItemSelectedListener);
    }

    /**
     * One listener serves all three spinners and tells them apart by view id.
     */
    private AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.real_iris_spinner:
                    // The index is updated before sending, so a repeat report of the same position
                    // is ignored.
                    if (position != mIrisIndex) {
                        mIrisIndex = position;
                        sendIris(position);
                    }
                    break;
                case R.id.real_shutter_spinner:
                    if (position != mShutterIndex) {
                        mShutterIndex = position;
                        sendShutter(position);
                    }
                    break;
                case R.id.real_exposure_spinner:
                    if (position != mExposureIndex) {
                        mExposureIndex = position;
                        sendExposure(position);
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void sendIris(int position) {
        // The label is captured as a final local because the reply callback may run later, on
        // another thread.
        final String label = mIrisLabels.get(position);
        showStatus("设置光圈 " + label + "…");
        RequestData.getInstance().setCameraIrisConfig(mIrisValues.get(position), new ResponseInterface() {
            @Override
            public void AckResponseCallback(boolean state) {
                showStatus(state ? "光圈已设为 " + label : "光圈设置失败");
            }
        });
    }

    private void sendShutter(int position) {
        final String label = mShutterLabels.get(position);
        showStatus("设置快门 " + label + "…");
        RequestData.getInstance().setCameraShutterConfig(mShutterValues.get(position), new ResponseInterface() {
            @Override
            public void AckResponseCallback(boolean state) {
                showStatus(state ? "快门已设为 " + label : "快门设置失败");
            }
        });
    }

    private void sendExposure(int position) {
        final String label = mExposureLabels.get(position);
        showStatus("设置曝光 " + label + "…");
        RequestData.getInstance().setCameraEvConfig(mExposureValues.get(position), new ResponseInterface() {
            @Override
            public void AckResponseCallback(boolean state) {
                showStatus(state ? "曝光已设为 " + label : "曝光设置失败");
            }
        });
    }

    /**
     * 读相机当前的光圈、快门、曝光，显示在选择框里（不发设置命令）
     */
    private void getLensParams() {
        // SDB_GET_LENS_PARAMS is sent with both int arguments set to 0. The reply's dataByte
        // carries the lens values read below.
        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_LENS_PARAMS, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (!state) {
                    showStatus("读取镜头参数失败");
                    return;
                }
                // 偏移和 SettingActivity 读的一样
                final CameraLensBean lensBean = GlobalTools.getInstance().getCameraLensBean();
                // Masking with 0xFF reads each byte as unsigned, so a byte of -1 becomes 255.
                lensBean.setCurrent_iris_value(dataByte[7] & 0xFF);
                lensBean.setCurrent_shutter_value(dataByte[8] & 0xFF);
                lensBean.setCurrent_exposure_value(dataByte[9] & 0xFF);
                // The updated bean is written back to GlobalTools, where other screens can read
                // it.
                GlobalTools.getInstance().setCameraLensBean(lensBean);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLensParams(lensBean);
                    }
                });
            }
        });
    }

    private void showLensParams(CameraLensBean lensBean) {
        // A value that is not in the list returns -1 and leaves that spinner where it was.
        int iris = mIrisValues.indexOf(lensBean.getCurrent_iris_value());
        if (iris >= 0) {
            // Storing the index before setSelection makes the listener see an equal position and
            // send no command back to the camera.
            mIrisIndex = iris;
            mIrisSpinner.setSelection(iris);
        }
        int shutter = mShutterValues.indexOf(lensBean.getCurrent_shutter_value());
        if (shutter >= 0) {
            mShutterIndex = shutter;
            mShutterSpinner.setSelection(shutter);
        }
        // The lookup adds EXPOSURE_OFFSET to the bean's value before searching the raw list, so a
        // value of 0 finds raw 10 at index 10, "EV 0.0".
        int exposure = mExposureValues.indexOf(lensBean.getCurrent_exposure_value() + EXPOSURE_OFFSET);
        if (exposure >= 0) {
            mExposureIndex = exposure;
            mExposureSpinner.setSelection(exposure);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.real_back_button:
                finish();
                break;
            case R.id.real_take_button:
                takePhoto();
                break;
            case R.id.real_record_button:
                toggleRecord();
                break;
            case R.id.real_count_button:
                showStatus("读取已拍帧数…");
                // The count comes back as a "countDelay" FrameDownEvent, handled in onEvent.
                VedioAdmin.getInstance().getDelayCaptureFrameCount();
                break;
        }
    }

    /**
     * 拍照。不用按钮的波纹动画：它无限循环，没有应答时停不下来
     */
    private void takePhoto() {
        showStatus("拍照…");
        RequestData.getInstance().takeSnapPhoto(new ResponseInterface() {
            @Override
            public void AckResponseCallback(boolean state) {
                showStatus(state ? "拍照成功" : "拍照失败");
            }
        });
    }

    /**
     * 开始录制的应答 VedioAdmin 只记日志，所以只显示已发送；停止成功后由 mHandler 更新
     */
    private void toggleRecord() {
        // isRecording is set as soon as a start command is sent, without waiting for a reply. It
        // is cleared only when mHandler receives STOP_RECORD_SUCCESS.
        if (!isRecording) {
            if (isDelayMode) {
                VedioAdmin.getInstance().startDelayRecord(DELAY_INDEX);
                showStatus("已发送开始延时摄影命令");
            } else {
                VedioAdmin.getInstance().startVedioAndAudio();
                showStatus("已发送开始录制命令");
            }
            isRecording = true;
            mRecordButton.setText("停止录制");
        } else {
            VedioAdmin.getInstance().stopVedioAndAudio(mHandler);
            showStatus("已发送停止录制命令");
        }
    }

    /**
     * EventBus's default mode delivers on the posting thread, which is why the views are updated
     * through runOnUiThread. Only "countDelay" events are used, and their desc holds the count
     * text.
     */
    @Subscribe
    public void onEvent(FrameDownEvent event) {
        if ("countDelay".equals(event.getMsg())) {
            final String count = event.getDesc();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCountButton.setText("已拍 " + count + " 帧");
                    mStatusTextView.setText("延时摄影已拍 " + count + " 帧");
                }
            });
        }
    }

    /**
     * 解码后的帧本页不用：画面由 SnapshotView 画。这里只是接住 EyemoreJni 的回调
     */
    @Override
    public void callBackVideoData(byte[] videobuf, int len, int width, int height) {
    }

    /**
     * This can be called from any thread, because the text is always set on the UI thread.
     */
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusTextView.setText(text);
            }
        });
    }
}
