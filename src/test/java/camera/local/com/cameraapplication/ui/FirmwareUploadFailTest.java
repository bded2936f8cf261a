/*
 * Covers three ways the firmware upload can fail: the camera accepts the file but fails to save
 * it, the camera refuses the upload, or the phone has no firmware file. Each case must end on the
 * failure dialog, whose confirm button finishes UploadActivity. The first case also checks that no
 * success toast ever appears.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadFailTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    /** After a passed check the camera fails to save: failed stays on screen, never success. */
    @Test
    public void saveFailureAfterPassedCheckShowsFailed() throws Exception {
        CameraStub camera = tmp.camera(1);
        camera.setFirmware("V1.08");
        // The stub passes the check but then fails to save. The firmware therefore stays V1.08 and
        // the stub ends in upload state 9.
        camera.setUploadSaveFails(true);
        UploadActivity upload = FirmwareSupport.upgradeOffered();
        TextView state = upload.findViewById(R.id.upload_textview);

        assertTrue(TestSupport.idleUntil(() -> "保存失败".equals(state.getText().toString()), 20000));
        assertEquals(9, camera.getUploadState());
        assertEquals("V1.08", camera.getFirmware());

        // the failure dialog, still up once the check-success fallback (5 s) would have run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Dialog failed = FirmwareSupport.shownDialog("升级失败，请重试");
        assertNotNull(failed);
        assertNull(ShadowToast.getTextOfLatestToast());

        TestSupport.click(failed.getWindow().getDecorView(), "确定");
        assertTrue(upload.isFinishing());
        // After the screen closes, the state poller thread must stop within 3 s.
        assertTrue(TestSupport.idleUntil(() -> !FirmwareSupport.pollerAlive(), 3000));
    }

    /** The camera refuses the upload: failed shows, and its button leaves the screen. */
    @Test
    public void refusedUploadShowsFailed() throws Exception {
        CameraStub camera = tmp.camera(1);
        camera.setFirmware("V1.08");
        camera.setUploadRefused(true);
        UploadActivity upload = FirmwareSupport.upgradeOffered();
        assertTrue(TestSupport.idleUntil(() -> FirmwareSupport.shownDialog("升级失败，请重试") != null, 10000));
        TestSupport.click(FirmwareSupport.shownDialog("升级失败，请重试").getWindow().getDecorView(), "确定");
        assertTrue(upload.isFinishing());
        // A refused upload sends nothing: the camera has counted 0 bytes.
        assertEquals(0, camera.getUploadedBytes());
    }

    /** No firmware file on the phone: failed shows at once, and its button leaves the screen. */
    @Test
    public void missingFirmwareFileShowsFailed() throws Exception {
        // Built with no intent and no camera set up, so the failure dialog must appear within 5 s.
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> FirmwareSupport.shownDialog("升级失败，请重试") != null, 5000));
        TestSupport.click(FirmwareSupport.shownDialog("升级失败，请重试").getWindow().getDecorView(), "确定");
        assertTrue(upload.isFinishing());
    }
}
