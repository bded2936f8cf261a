/*
 * Downloads one of two camera videos from PhotoActivity's Video page and checks each result: the
 * toast carrying the saved path, the new file in the video directory holding all 15 frames, the
 * database row marked as downloaded, the video gone from the camera, and the progress dialog
 * having shown its encoding step and closed.
 */
package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.otherview.spotsloading.SpotsDialog;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void downloadSavesVideoFileMarksRowAndDeletesItOnCamera() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 15, 3);
        PhotoActivity photo = VideoTab.open("视频1  15帧", "视频2  3帧");
        VideoTab.choose(photo, "视频1  15帧", R.id.tv_download);
        assertTrue(VideoTab.run(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("视频保存成功:"), 40000));
        // The toast is the prefix followed by the file path, so dropping the 7-character prefix
        // from "视频保存成功:/x/v.mp4" leaves "/x/v.mp4".
        File video = new File(ShadowToast.getTextOfLatestToast().substring("视频保存成功:".length()));
        assertTrue(VideoTab.run(() -> TestSupport.visibleTexts(photo).contains(video.getName()), 10000));

        assertFalse(TestSupport.visibleTexts(photo).contains("视频1  15帧"));
        assertEquals(VideoTab.VIDEO_DIR, video.getParentFile());
        // every frame went through the native decoder stand-in into the muxer (whose Robolectric
        // codec copies the frames as they are: not a playable mp4)
        assertTrue(VideoTab.run(() -> video.length() == 15 * VideoTab.FRAME, 5000));
        List<VideoBean> down = VideoDao.getInstance(photo).findAllDown();
        assertEquals(1, down.size());
        assertEquals("1", down.get(0).getVedio_id());
        assertEquals(video.getPath(), down.get(0).getVedio_url());
        assertEquals(Arrays.asList(2), camera.getVideoIds());
        // 15 frames are one batch, with no second, empty one to wait for before encoding
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SpotsDialog);
        assertTrue(VideoTab.run(() -> !progress.isShowing(), 5000));
        assertTrue(TestSupport.visibleTexts(progress.getWindow().getDecorView()).contains("编码中..."));
        // The stub counted no repeated request during the whole download.
        assertEquals(0, camera.getRepeatCount());
    }
}
