package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private CameraStub camera;

    @Before
    public void setUp() throws Exception {
        TestSupport.cleanSdcard();
        File photos = TestSupport.jpegs(Files.createTempDirectory("photos").toFile(), 1, 64, 48);
        camera = CameraStub.start(photos, null);
        camera.setFirmware("V1.08");
    }

    @After
    public void tearDown() {
        camera.stop();
        TestSupport.cleanSdcard();
    }

    @Test
    public void olderCameraIsOfferedTheAssetFirmwareAndUpgraded() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                FirmwareSupport.acceptOffer(main, "发现相机新固件，是否升级？")).setup().get();
        TextView state = upload.findViewById(R.id.upload_textview);

        assertTrue(TestSupport.idleUntil(() -> "相机即将重启".equals(state.getText().toString()), 20000));
        assertEquals(14, camera.getUploadState());
        assertEquals(new File("/sdcard/3dbInternal/firmware/BOOT_V1.09.bin").length(), camera.getUploadedBytes());
        assertEquals(8192, camera.getUploadedBytes());
        assertEquals("V1.09", camera.getFirmware());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(upload.isFinishing());
        assertEquals("相机固件升级成功", ShadowToast.getTextOfLatestToast());
        // the state poller ends with the screen
        assertTrue(TestSupport.idleUntil(() -> !FirmwareSupport.pollerAlive(), 3000));
    }
}
