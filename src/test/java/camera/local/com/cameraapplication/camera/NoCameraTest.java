package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.PopupWindow;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoActivity;

/** No camera answers: the state stays "not connected" and a tap leads to the Wi-Fi settings. */
@RunWith(RobolectricTestRunner.class)
public class NoCameraTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void tapOnStateOffersWifiSettings() throws Exception {
        PhotoActivity tab = CameraScreens.photoTab();
        // Four seconds lets the first probes fail before the state text is read.
        TestSupport.idleFor(4000);
        assertTrue(TestSupport.visibleTexts(tab).contains("未连接"));

        tab.findViewById(R.id.wifi_status_view).performClick();
        PopupWindow warning = CameraScreens.popup();
        assertTrue(warning.isShowing());
        assertTrue(TestSupport.visibleTexts(warning.getContentView()).contains("未连接eyemore相机"));
        TestSupport.click(warning.getContentView(), "确定");
        // The confirm button only records the started intent with the shadow application, where it
        // is read back.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
    }

    /** Without a camera each probe's session closes and probing starts again, freeing the last probe's sockets. */
    @Test
    public void probingWithoutCameraKeepsItsOpenFiles() throws Exception {
        CameraScreens.photoTab();
        TestSupport.idleFor(4000);
        // The baseline is taken after four seconds of probing, so the first probe's descriptors
        // are already counted in it.
        int before = openFiles();
        TestSupport.idleFor(12000);
        // A margin of 8 descriptors covers unrelated files, but sockets left open by every probe
        // would grow past it.
        assertTrue(openFiles() < before + 8);
    }

    static int openFiles() {
        // Each entry of /proc/self/fd is an open descriptor of this JVM, so this works only where
        // /proc exists, as on Linux.
        return new File("/proc/self/fd").list().length;
    }
}
