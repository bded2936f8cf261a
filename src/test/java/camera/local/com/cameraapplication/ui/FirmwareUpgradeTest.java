/*
 * Upgrades a stub camera that reports V1.08 through the offer the app makes on start. The upload
 * must end on the restart notice, with the camera on V1.09. The screen must then close itself with
 * a success toast and stop its state poller.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void olderCameraIsOfferedTheAssetFirmwareAndUpgraded() throws Exception {
        CameraStub camera = tmp.camera(1);
        camera.setFirmware("V1.08");
        UploadActivity upload = FirmwareSupport.upgradeOffered();
        TextView state = upload.findViewById(R.id.upload_textview);

        assertTrue(TestSupport.idleUntil(() -> "相机即将重启".equals(state.getText().toString()), 20000));
        assertEquals(14, camera.getUploadState());
        // The camera must receive exactly the size of the V1.09 file on the phone, which is 8192
        // bytes.
        assertEquals(new File("/sdcard/3dbInternal/firmware/BOOT_V1.09.bin").length(), camera.getUploadedBytes());
        assertEquals(8192, camera.getUploadedBytes());
        assertEquals("V1.09", camera.getFirmware());

        // Three seconds of main-looper time let the delayed close run, after which the screen is
        // finishing and the success toast has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(upload.isFinishing());
        assertEquals("相机固件升级成功", ShadowToast.getTextOfLatestToast());
        // the state poller ends with the screen
        assertTrue(TestSupport.idleUntil(() -> !FirmwareSupport.pollerAlive(), 3000));
    }
}
