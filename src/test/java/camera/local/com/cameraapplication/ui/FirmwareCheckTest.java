/*
 * Follows a firmware update from the update server to the camera. The server offers V1.10, a
 * freshly started MainActivity shows the offer, and confirming it downloads the image and starts
 * UploadActivity. The upload screen sends the file to the stub camera, which then reports the new
 * version, and the app's camera info must pick that version up.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camerastub.CameraStub;
import serverstub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void firmwareOnTheUpdateHostIsDownloadedOfferedAndUploaded() throws Exception {
        CameraStub camera = tmp.camera(1);
        ServerStub server = tmp.server();
        // The 4096 bytes follow the pattern i * 7 truncated to a byte, so a truncated or altered
        // download fails the byte-for-byte comparison below.
        byte[] firmware = new byte[4096];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        // a firmware image starts with its version
        System.arraycopy("V1.10\0".getBytes(StandardCharsets.US_ASCII), 0, firmware, 0, 6);
        server.setFirmwareUpdate("1.10", "1.0.4", firmware);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent upload = FirmwareSupport.acceptOffer(main, "更新内容：\n新版本 1.10");

        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        // The download is stored as BOOT_V1.10.bin and must match the served bytes exactly.
        assertArrayEquals(firmware, Files.readAllBytes(new File("/sdcard/3dbInternal/firmware/BOOT_V1.10.bin").toPath()));

        // the camera takes that file and then reports its version, which the app reads
        TextView state = Robolectric.buildActivity(UploadActivity.class, upload).setup().get()
                .findViewById(R.id.upload_textview);
        // Waits up to 20 s for the restart notice, the upload screen's final text.
        assertTrue(TestSupport.idleUntil(() -> "相机即将重启".equals(state.getText().toString()), 20000));
        assertEquals("V1.10", camera.getFirmware());
        assertTrue(TestSupport.idleUntil(() -> GlobalTools.getInstance().getCameraInfoBean()
                .getCameraFirmware().startsWith("V1.10"), 5000));
    }
}
