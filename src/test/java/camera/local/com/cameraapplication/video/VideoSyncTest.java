package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

/** Video sync from its count dialog (the photo screen started with "sycn" 1). */
@RunWith(RobolectricTestRunner.class)
public class VideoSyncTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    /** A last new video of no frames ends the batch: the progress closes. */
    @Test
    public void syncWhoseLastVideoHasNoFramesEnds() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 0);
        VideoTab.connect();
        VideoTab.syncVideos();
        assertTrue(VideoTab.run(() -> shows("相机内有1张新视频未同步,立即同步?"), 10000));
        Dialog ask = ShadowDialog.getLatestDialog();
        // the Video page's refresh, made before Wi-Fi was seen, closes dialogs 500 ms on: let it pass
        VideoTab.run(() -> false, 1000);
        TestSupport.click(ask.getWindow().getDecorView(), "立即同步");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(shows("正在下载…"));
        // a video of no frames has no first frame to fetch: it is deleted on the camera
        assertTrue(VideoTab.run(() -> camera.getVideoIds().isEmpty(), 10000));
        assertTrue(VideoTab.run(() -> !progress.isShowing(), 5000));
    }

    /** A video deleted on the camera since it was listed leaves no negative count of new ones. */
    @Test
    public void syncAfterVideoDeletedOnCameraFindsNone() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 3, 3);
        PhotoActivity photo = VideoTab.open("视频1  3帧", "视频2  3帧");
        // both rows written (the app's worker may still be closing the database)
        assertTrue(VideoTab.run(() -> {
            try {
                return VideoDao.getInstance(photo).findAllSynced().size() == 2;
            } catch (IllegalStateException e) {
                return false;
            }
        }, 5000));
        camera.deleteVideo(2);
        VideoTab.syncVideos();
        assertTrue(VideoTab.run(() -> ShadowToast.showedToast("没有视频"), 10000));
        assertFalse(shows("相机内有-1张新视频未同步,立即同步?"));
    }

    /** Whether the latest dialog is showing text. */
    private static boolean shows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains(text);
    }
}
