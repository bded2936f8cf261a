/*
 * Drives the settings screen under Robolectric against a camera stub. The first test reaches
 * SettingActivity as a user would, through MainActivity's mine tab and the intent MineActivity
 * starts, then flips each switch row and checks both the stub's stored value and the row re-read
 * from the list. The second test feeds MineAdapter two hand-built rows and checks that a reused
 * row view is rebound to the row it is given.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.SettingBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.adapter.AdapterType;
import camera.local.com.cameraapplication.adapter.MineAdapter;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    /**
     * Passes no view to reuse, so the adapter builds and binds a fresh one and the checked state
     * read is what it binds for that position now, not state left in an earlier view.
     */
    private static CheckBox row(ListView list, int index) {
        return (CheckBox) list.getAdapter().getView(index, null, list).findViewById(R.id.item_detail_checkbox);
    }

    @Test
    public void switchesSetTheCameraAndTheListReadsItBack() throws Exception {
        CameraStub camera = tmp.camera(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing further works until the app flags the Wi-Fi link as connected; the looper is
        // idled for at most 20000 ms waiting for it.
        assertTrue(TestSupport.idleUntil(() -> Utils.isWifiConnect, 20000));
        // the settings show the device info that has come by the time they open
        assertTrue(TestSupport.idleUntil(() -> GlobalTools.getInstance().getCameraInfoBean().getCameraFirmware() != null, 10000));
        main.findViewById(R.id.tab_mine_layout).performClick();
        MineActivity mine = TestSupport.openTab(main);
        mine.findViewById(R.id.mine_setting_textview).performClick();
        // The settings screen is built from the very intent MineActivity started, so it gets
        // whatever extras that click put on it.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();

        ListView info = setting.findViewById(R.id.camera_info_listView);
        ListView set = setting.findViewById(R.id.setting_camera_listView);
        // The settings list has an adapter only once its data has come in, so no row is read
        // before it exists.
        assertTrue(TestSupport.idleUntil(() -> set.getAdapter() != null, 10000));
        // firmware from the device info, lens parameters from the camera
        TextView firmware = info.getAdapter().getView(2, null, info).findViewById(R.id.item_detail_textview);
        // Row 2 of the info list is the firmware row; only its prefix is checked.
        assertTrue(firmware.getText().toString().startsWith("V1.09"));
        assertFalse(row(set, 0).isChecked());
        assertFalse(row(set, 2).isChecked());

        // manual focus on: the camera takes it and the list is rebuilt from its lens parameters
        ListAdapter before = set.getAdapter();
        row(set, 0).performClick();
        // A change lands as a whole new adapter, so the wait compares adapter identity with the
        // one held before the tap rather than any row state.
        assertTrue(TestSupport.idleUntil(() -> set.getAdapter() != before, 10000));
        assertEquals(2, camera.getFocusMode());
        assertTrue(row(set, 0).isChecked());

        // auto power-off off: the row follows the acknowledged value
        ListAdapter rebuilt = set.getAdapter();
        // After the rebuild the power-off row starts checked, so the tap below turns it off and
        // the stub's time must then read 0.
        assertTrue(row(set, 1).isChecked());
        row(set, 1).performClick();
        assertTrue(TestSupport.idleUntil(() -> set.getAdapter() != rebuilt, 10000));
        assertEquals(0, camera.getPowerOffTime());
        assertFalse(row(set, 1).isChecked());

        // mute on
        row(set, 2).performClick();
        // The stub's sound flag and the row are waited on separately, since the row may catch up
        // after the camera has taken the change.
        assertTrue(TestSupport.idleUntil(() -> !camera.isSoundEnabled(), 10000));
        assertTrue(TestSupport.idleUntil(() -> row(set, 2).isChecked(), 10000));

        // EVF brightness, released at 80
        SeekBar evf = set.getAdapter().getView(3, null, set).findViewById(R.id.tem_detail_seekbar);
        evf.setProgress(80);
        // setProgress from code does not run onStopTrackingTouch, so the registered listener is
        // called by hand, as a finger lifting off the bar would.
        shadowOf(evf).getOnSeekBarChangeListener().onStopTrackingTouch(evf);
        assertTrue(TestSupport.idleUntil(() -> camera.getEvf() == 80, 10000));

        // watermark is the app's own flag (on by default)
        CheckBox water = setting.findViewById(R.id.sc_water);
        assertTrue(water.isChecked());
        water.performClick();
        // The watermark switch sits outside the list and only changes the application's flag, so
        // no camera value is checked.
        assertFalse(CameraApplication.getInstance().isWaterMark());
    }

    /** A row view the list recycles shows the row it is bound to, as after scrolling. */
    @Test
    public void recycledRowsShowTheirOwnRow() {
        SettingBean mute = new SettingBean();
        mute.setAdapterType(AdapterType.SwitchType);
        SettingBean model = new SettingBean();
        model.setAdapterType(AdapterType.TextType);
        MineAdapter adapter = new MineAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(mute, model)), new Handler(Looper.getMainLooper()));
        // The view made here for row 0 is passed back below as the recycled view for both
        // positions.
        View row = adapter.getView(0, null, null);
        CheckBox box = row.findViewById(R.id.item_detail_checkbox);
        // The tap changes only this view; the next getView call for row 0 shows whether the tap
        // survives rebinding.
        box.performClick();
        // the switch row scrolled off and back keeps the tap
        assertTrue(((CheckBox) adapter.getView(0, row, null).findViewById(R.id.item_detail_checkbox)).isChecked());
        // its view reused for the text row shows no switch
        assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.item_detail_checkbox).getVisibility());
    }
}
