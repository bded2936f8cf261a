/*
 * Shows the camera settings screen: a read-only info list, and a list of switches plus a backlight
 * row, both backed by control requests sent through RequestUtil. onCreate first asks the device
 * for its sound-enable state, and only when that reply succeeds does refreshListData fetch the
 * lens parameters, store them in the shared GlobalTools lens bean and rebuild both lists on the UI
 * thread. Row changes come back as messages to the handler field, whose cases send set-requests
 * and, on a successful ack, run refreshListData again so the rows match the device. A watermark
 * checkbox outside the lists reads and writes the flag kept by CameraApplication.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.CameraInfoBean;
import camera.local.com.cameraapplication.InfoBean.CameraLensBean;
import camera.local.com.cameraapplication.InfoBean.LENS_IRIS_VALUE_TYPE;
import camera.local.com.cameraapplication.InfoBean.LENS_SHUTTER_VALUE_TYPE;
import camera.local.com.cameraapplication.InfoBean.SettingBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.adapter.AdapterType;
import camera.local.com.cameraapplication.adapter.MineAdapter;
import camera.local.com.cameraapplication.otherview.MineListView;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;

import java.util.ArrayList;

public class SettingActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Message codes read by the handler: refresh_data_handle re-reads the lens data,
     * adapter_refresh_handle redraws both lists, ev_checkbox_handle carries a switch change (row
     * tag in arg1, Boolean in obj) and ev_seekbar_handle carries a backlight level (Integer in
     * obj).
     */
    public static final int adapter_refresh_handle = 0;
    public static final int ev_checkbox_handle = 262;
    public static final int ev_seekbar_handle = 263;
    public static final int refresh_data_handle = 513;

    private MineListView cameraInfolistView=null;
    private ArrayList<SettingBean> cameraInfoListData=null;
    private MineAdapter cameraInfoAdapter=null;

    private MineListView cameraSetListView=null;
    private ArrayList<SettingBean> cameraSetListData=null;
    private MineAdapter cameraSetAdapter=null;

    private CameraInfoBean cameraInfoBean;
    private CameraLensBean cameraLensBean;

    private RequestUtil mRequestUtil;

    /**
     * Last known sound state, true until the device answers; setListData shows it inverted in the
     * mute switch row.
     */
    private boolean isEnableSound = true;

    private CheckBox mSc_water;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);


        TextView titleView=(TextView)findViewById(R.id.head_title_textview);

        mSc_water = (CheckBox) findViewById(R.id.sc_water);
        boolean waterMark = CameraApplication.getInstance().isWaterMark();
        mSc_water.setChecked(waterMark);
        mSc_water.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CameraApplication.getInstance().setWaterMark(isChecked);
            }
        });

        titleView.setText(getString(R.string.setting));
        findViewById(R.id.wifi_status_view).setVisibility(View.GONE);

        cameraInfoListData=new ArrayList<>();
        cameraSetListData=new ArrayList<>();

        // Both beans come from the GlobalTools singleton; refreshListData changes the lens bean in
        // place and hands it back, so other screens reading GlobalTools see the new values.
        cameraInfoBean=GlobalTools.getInstance().getCameraInfoBean();
        cameraLensBean=GlobalTools.getInstance().getCameraLensBean();

        mRequestUtil=RequestUtil.getInstance();

        // The lists are first filled by the chain started here: sound state, then lens parameters,
        // then setListData. If this ack reports failure, nothing builds the lists.
        mRequestUtil.sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_SOUND_ENABLE, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (state) {
                    // Byte 1 of the reply holds the flag: 1 means sound enabled, any other value
                    // means disabled.
                    isEnableSound =  dataByte[1] == 1 ? true : false;
                    refreshListData();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean waterMark = CameraApplication.getInstance().isWaterMark();
        mSc_water.setChecked(waterMark);
    }

    /**
     * Asks for the lens parameters and, on success, copies the fields the screen needs into the
     * lens bean before rebuilding the rows; on failure the rows keep their previous contents.
     */
    private void refreshListData(){
        mRequestUtil.sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_LENS_PARAMS, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if(state){
                    // Fixed offsets into the reply. The & 0xFF reads each byte as unsigned, so a
                    // raw byte of -1 becomes 255 instead of -1.
                    int current_focus_value=dataByte[5]&0xFF;
                    int current_iris_value=dataByte[7]&0xFF;
                    int current_shutter_value=dataByte[8]&0xFF;
                    int current_exposure_value=dataByte[9]&0xFF;
                    int bwdisplay_state=dataByte[10]&0xFF;
                    int iris_min_value=dataByte[12]&0xFF;

                    cameraLensBean.setFocus_mode(current_focus_value);
                    cameraLensBean.setCurrent_iris_value(current_iris_value);
                    cameraLensBean.setIris_min_value(iris_min_value);
                    cameraLensBean.setCurrent_shutter_value(current_shutter_value);
                    cameraLensBean.setBwdisplay_state(bwdisplay_state);
                    cameraLensBean.setCurrent_exposure_value(current_exposure_value);

                    GlobalTools.getInstance().setCameraLensBean(cameraLensBean);

                    // setListData finds views and sets adapters, so it is posted to the UI thread
                    // in case this callback runs on another thread.
                    SettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setListData();
                        }
                    });

                }
            }
        });

    }


    /**
     * Clears and refills both row lists from the current beans, then installs new adapters on each
     * run. The switch rows go in the order focus, power-off time, sound, and the backlight row
     * follows them.
     */
    private void setListData(){
        cameraInfoListData.clear();
        cameraSetListData.clear();

        SettingBean settingBean1 =new SettingBean();
        settingBean1.setAdapterType(AdapterType.TextType);
        settingBean1.setTitle(getString(R.string.jtxh));
        settingBean1.setDetail(getString(R.string.auto));
        cameraInfoListData.add(settingBean1);

        SettingBean settingBean2 =new SettingBean();
        settingBean2.setAdapterType(AdapterType.TextType);
        settingBean2.setTitle(getString(R.string.xjms));
        // Joins the iris and shutter texts with the exposure number; the ".0" is appended as text,
        // so an exposure value of 3 shows as "EV 3.0".
        settingBean2.setDetail(LENS_IRIS_VALUE_TYPE.getStrValue(cameraLensBean.getCurrent_iris_value())+" / "+LENS_SHUTTER_VALUE_TYPE.getStrValue(cameraLensBean.getCurrent_shutter_value())+" / EV "+cameraLensBean.getCurrent_exposure_value()+".0");
        cameraInfoListData.add(settingBean2);

        SettingBean settingBean3 =new SettingBean();
        settingBean3.setAdapterType(AdapterType.TextType);
        settingBean3.setTitle(getString(R.string.xjgj));
        // A missing firmware string shows as an empty detail rather than the text "null".
        settingBean3.setDetail(cameraInfoBean.getCameraFirmware()!=null?cameraInfoBean.getCameraFirmware():"");
        cameraInfoListData.add(settingBean3);

        SettingBean settingBean5 =new SettingBean();
        settingBean5.setAdapterType(AdapterType.SwitchType);
        settingBean5.setTitle(getString(R.string.sddj));
        // Focus mode 2 shows as on; the tag 0 case sends 2 when the switch is turned on and 1 when
        // it is turned off, so reading and writing use the same values.
        settingBean5.setSwitchValue(cameraLensBean.getFocus_mode()==2);
        cameraSetListData.add(settingBean5);

        SettingBean settingBean7 =new SettingBean();
        settingBean7.setAdapterType(AdapterType.SwitchType);
        settingBean7.setTitle(getString(R.string.auto_to_up));
        // Any positive power-off time counts as on; the tag 1 case sends 10 or 0.
        settingBean7.setSwitchValue(cameraInfoBean.getCameraTimeoff()>0);
        cameraSetListData.add(settingBean7);


        SettingBean settingBean9 =new SettingBean();
        settingBean9.setAdapterType(AdapterType.SwitchType);
        settingBean9.setTitle(getString(R.string.xdjy));
        // On means sound is disabled. This matches the tag 2 case, which sends 0 to disable sound
        // when the switch is checked.
        settingBean9.setSwitchValue(isEnableSound? false : true);
        cameraSetListData.add(settingBean9);

        SettingBean settingBean8=new SettingBean();
        settingBean8.setAdapterType(AdapterType.OtherType);
        settingBean8.setTitle(getString(R.string.pmld));
        settingBean8.setLightValue(cameraInfoBean.getCameraEvf());
        cameraSetListData.add(settingBean8);

        cameraInfolistView = (MineListView)findViewById(R.id.camera_info_listView);
        // Each adapter gets the handler, the object shown here that reacts to the message codes
        // above.
        cameraInfoAdapter=new MineAdapter(getApplicationContext(),cameraInfoListData,handler);
        cameraInfolistView.setAdapter(cameraInfoAdapter);

        cameraSetListView = (MineListView)findViewById(R.id.setting_camera_listView);
        cameraSetAdapter=new MineAdapter(getApplicationContext(),cameraSetListData,handler);
        cameraSetListView.setAdapter(cameraSetAdapter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case refresh_data_handle:
                    refreshListData();
                    break;
                case adapter_refresh_handle:
                    cameraInfoAdapter.notifyDataSetChanged();
                    // The set adapter is given the list again through notifyAdapter, while the
                    // info adapter is only told that its data changed.
                    cameraSetAdapter.notifyAdapter(cameraSetListData);
                    break;
                case ev_checkbox_handle:
                    // Tags 0, 1 and 2 match the indexes at which setListData adds the focus,
                    // power-off and sound rows; obj is the new checked state.
                    final int tag=msg.arg1;
                    final boolean checkValue=(Boolean)msg.obj;

                    if(tag==0){
                        System.out.println("调用手动对焦:"+checkValue);
                        int value;
                        if(checkValue){
                            value = 2;
                        }else {
                            value = 1;
                        }

                        // On success the lens parameters are read again, so the focus switch shows
                        // the mode the device reports instead of the one the user tapped.
                        mRequestUtil.sendControlData(SDB_COMM_SIG_TYPE.SDB_SET_LENS_FOCUS_PARAM, value, 0, new ControlCallBack() {
                            @Override
                            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                                if (state) {
                                    SettingActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshListData();
                                        }
                                    });
                                }
                            }
                        });

                    }
                    else if(tag==1){
                        System.out.println("调用关机:"+checkValue);
                        int value;
                        if(checkValue){
                            value = 10;
                        }else {
                            value = 0;
                        }

                        // A checked switch sends 10 and an unchecked one sends 0; the row later
                        // tests only whether the stored time is above zero.
                        mRequestUtil.sendControlData(SDB_COMM_SIG_TYPE.SDB_SET_POWER_OFF_TIME, value, 0, new ControlCallBack() {
                            @Override
                            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                                if (state) {
                                    // The row reads the device info, which the heartbeat may not have refetched yet.
                                    cameraInfoBean.setCameraTimeoff(value);
                                    SettingActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshListData();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else if(tag==2){
                        System.out.println("调用静音:"+checkValue);
                        int value;
                        if(checkValue){
                            value = 0;
                            // isEnableSound changes before the request is sent, so it keeps the
                            // new state even if the ack fails; the refresh after a success redraws
                            // the row from it.
                            isEnableSound = false;
                        }else {
                            value = 1;
                            isEnableSound = true;
                        }

                        mRequestUtil.sendControlData(SDB_COMM_SIG_TYPE.SDB_SET_SOUND_ENABLE, value, 0, new ControlCallBack() {
                            @Override
                            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                                if (state) {
                                    SettingActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshListData();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    break;
                case ev_seekbar_handle:
                    // The level is forwarded unchanged as the request value. A successful ack
                    // triggers no list refresh, so the backlight row keeps what the control shows.
                    int seekValue=(Integer)msg.obj;

                    mRequestUtil.sendControlData(SDB_COMM_SIG_TYPE.SDB_SET_EVF_BACKLIGHT, seekValue, 0, new ControlCallBack() {
                        @Override
                        public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                            if (state) {
                                SettingActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                        }
                    });

                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if(view==cameraInfolistView){

        }
        if(view==cameraSetListView){

        }
    }
    @Override
    protected void onDestroy() {
        // Drops queued refresh and switch messages so none reach the handler after the screen is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
