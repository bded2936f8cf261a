package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.TestSupport;
import serverstub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void firmwareOnTheUpdateHostIsDownloadedAndOffered() throws Exception {
        ServerStub server = tmp.server();
        byte[] firmware = new byte[4096];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        server.setFirmwareUpdate("1.10", "1.0.4", firmware);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent upload = FirmwareSupport.acceptOffer(main, "更新内容：\n新版本 1.10");

        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertArrayEquals(firmware, Files.readAllBytes(new File("/sdcard/3dbInternal/firmware/BOOT_V1.10.bin").toPath()));
    }
}
