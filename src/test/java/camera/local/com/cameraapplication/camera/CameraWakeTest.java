package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

/** On the camera's own Wi-Fi the start wakes the camera before probing it. */
@RunWith(RobolectricTestRunner.class)
public class CameraWakeTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void startOnCameraWifiSendsWakeups() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The phone is on the camera's hotspot (WifiUtils read this object at the application's start)
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
                .setSSID("eyemore_4k");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CameraStub camera = tmp.camera(1);
        PhotoActivity tab = CameraScreens.photoTab();
        assertTrue(TestSupport.idleUntil(() -> camera.getWakeCount() == 3, 15000));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.visibleTexts(tab).contains("已连接"), 20000));
    }
}
