/*
 * Checks deleting from PhotoActivity's Video page against a camera stub holding two three-frame
 * videos plus one local downloaded file. A camera video must leave the camera, its thumbnail and
 * its database row, while a downloaded one only loses its file and row. It also checks that a
 * destroyed PhotoActivity no longer reacts to a delete event posted on the default EventBus.
 */
package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class VideoDeleteTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void deletesCameraVideoOnCameraAndLocallyAndDownloadedVideoLocally() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 3, 3);
        File saved = VideoTab.downloaded("9", "saved.mp4");
        PhotoActivity photo = VideoTab.open("视频1  3帧", "视频2  3帧", "saved.mp4");
        VideoDao dao = VideoDao.getInstance(photo);
        // The thumbnail path is read before deleting, since the row that holds it goes with the
        // delete.
        File thumb = new File(dao.findVideoInfo("2").getImage_url());

        VideoTab.choose(photo, "视频2  3帧", R.id.tv_delete);
        assertTrue(VideoTab.run(() -> !TestSupport.visibleTexts(photo).contains("视频2  3帧"), 10000));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Only id 1 being left on the stub shows the delete reached the camera, not just the list.
        assertEquals(Arrays.asList(1), camera.getVideoIds());
        assertFalse(thumb.exists());
        List<VideoBean> rows = dao.findAllSynced();
        assertEquals(1, rows.size());
        assertEquals("1", rows.get(0).getVedio_id());

        VideoTab.choose(photo, "saved.mp4", R.id.tv_delete);
        assertTrue(VideoTab.run(() -> !TestSupport.visibleTexts(photo).contains("saved.mp4"), 10000));
        assertFalse(saved.exists());
        assertTrue(dao.findAllDown().isEmpty());
        assertTrue(TestSupport.visibleTexts(photo).contains("视频1  3帧"));
        // Deleting the local file must send nothing to the camera: its ids stay [1].
        assertEquals(Arrays.asList(1), camera.getVideoIds());
    }

    /** Once the photo screen is closed, its Video page takes no more events (a delete's here). */
    @Test
    public void closedScreenTakesNoDeleteEvent() throws Exception {
        // The activity is taken all the way to destroyed before the event is posted, so any toast
        // seen afterwards could only come from a closed screen.
        Robolectric.buildActivity(PhotoActivity.class).setup().pause().stop().destroy();
        EventBus.getDefault().post(new FrameDownEvent("delete_success"));
        TestSupport.idleFor(500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
