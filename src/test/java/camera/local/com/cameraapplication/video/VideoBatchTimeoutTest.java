package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class VideoBatchTimeoutTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void downloadWhoseFramesNeverArriveFailsAfterTimeout() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 3, 3, 3);
        PhotoActivity photo = VideoTab.open("视频1  3帧", "视频2  3帧", "视频3  3帧");
        // one saved first: its output path is not taken for the next download's
        VideoTab.choose(photo, "视频3  3帧", R.id.tv_download);
        assertTrue(VideoTab.run(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("视频保存成功:"), 40000));
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(VideoTab.run(() -> !saving.isShowing(), 10000));
        // gone from the camera since it was listed: every batch request is refused
        camera.deleteVideo(2);
        VideoTab.choose(photo, "视频2  3帧", R.id.tv_download);
        // after 25 s without a batch it encodes what it has: nothing
        assertTrue(VideoTab.run(() -> "视频下载失败".equals(ShadowToast.getTextOfLatestToast()), 60000));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(VideoTab.run(() -> !progress.isShowing(), 5000));
        assertTrue(TestSupport.visibleTexts(progress.getWindow().getDecorView()).contains("下载超时，开始编码..."));

        // nothing recorded: only video 3's file, the row still "not downloaded", video 1 kept
        assertEquals(1, VideoTab.VIDEO_DIR.list().length);
        assertEquals(1, VideoDao.getInstance(photo).findAllDown().size());
        assertEquals("3", VideoDao.getInstance(photo).findAllDown().get(0).getVedio_id());
        assertEquals(2, VideoDao.getInstance(photo).findAllSynced().size());
        assertEquals(Arrays.asList(1), camera.getVideoIds());
    }
}
