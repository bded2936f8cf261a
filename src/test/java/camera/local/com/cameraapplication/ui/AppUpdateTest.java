package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import camera.local.com.cameraapplication.TestSupport;
import serverstub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void newerVersionIsOfferedSameVersionIsNot() throws Exception {
        ServerStub server = tmp.server();
        byte[] apk = "not a signed package".getBytes("UTF-8");
        // the installed version (manifest versionName 1.0.4): checked, nothing offered
        server.setAppUpdate("1.0.4", "0", apk);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        File cached = new File(first.getFilesDir(), "apk_updata_json.txt");
        assertTrue(TestSupport.idleUntil(() -> cached.exists(), 10000));
        TestSupport.idleFor(1000);
        assertNull(ShadowDialog.getLatestDialog());

        // a newer version: downloaded and offered on the next start
        server.setAppUpdate("1.0.5", "0", apk);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // confirmed, but a package not signed like the app is not handed to the installer
        assertNull(FirmwareSupport.acceptOffer(main, "更新内容：\n新版本 1.0.5"));
        assertArrayEquals(apk, Files.readAllBytes(new File("/sdcard/3dbInternal/apk/app_1.0.5.apk").toPath()));
    }
}
