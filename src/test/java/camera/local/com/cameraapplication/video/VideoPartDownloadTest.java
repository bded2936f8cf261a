/*
 * Checks that a video download cut off partway still ends with a saved file and no leftover worker
 * thread. The camera holds one 20-frame video, and the download is chosen from that cell's dialog.
 * Once the progress dialog shows 50%, the video is deleted on the camera so that later frame
 * requests are refused. The test then waits for the success toast and for
 * TestSupport.threadsIn("VideoViewPage$") to come back empty.
 */
package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class VideoPartDownloadTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void partDownloadSavedAfterTimeoutEndsItsFrameLoop() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 20);
        PhotoActivity photo = VideoTab.open("视频1  20帧");
        VideoTab.choose(photo, "视频1  20帧", R.id.tv_download);
        // Only the latest dialog is read; the download must have reached half its frames before
        // the video is pulled.
        assertTrue(VideoTab.run(() -> TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("50%"), 20000));
        // the second batch is refused: after 25 s the first 15 frames are saved
        camera.deleteVideo(1);
        // The 60 s limit leaves room for the 25 s wait named above, plus the encoding that follows
        // it.
        assertTrue(VideoTab.run(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("视频保存成功:"), 60000));
        assertTrue(VideoTab.run(() -> TestSupport.threadsIn("VideoViewPage$").isEmpty(), 5000));
    }
}
