package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.MainActivity;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

/** On the camera's own Wi-Fi the start, and each return to the app, wakes the camera before probing it. */
@RunWith(RobolectricTestRunner.class)
public class CameraWakeTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void wakeupsFollowTheCurrentWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The phone is on the camera's hotspot
        join(wifi, "eyemore_4k");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CameraStub camera = tmp.camera(1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PhotoActivity tab = TestSupport.openTab(main.get());
        assertTrue(TestSupport.idleUntil(() -> camera.getWakeCount() == 3, 15000));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.visibleTexts(tab).contains("已连接"), 20000));

        // The user joins a home Wi-Fi in the settings (the app leaves the foreground): no wakeup there
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        switchWifi(main, wifi, "home");
        TestSupport.idleFor(2000);
        assertEquals(3, camera.getWakeCount());

        // and back on the camera's Wi-Fi
        switchWifi(main, wifi, "eyemore_4k");
        assertTrue(TestSupport.idleUntil(() -> camera.getWakeCount() == 6, 15000));
    }

    /** The user leaves the app for the Wi-Fi settings, joins ssid there and comes back. */
    private static void switchWifi(ActivityController<MainActivity> main, WifiManager wifi, String ssid) {
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        join(wifi, ssid);
        main.restart().resume();
    }

    /** The phone's Wi-Fi is now the network ssid (a new connection info, as the system gives it). */
    private static void join(WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }
}
