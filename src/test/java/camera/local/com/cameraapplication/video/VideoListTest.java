package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.VedioAdmin;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.niosocket.DataSocketClient;
import camera.local.com.cameraapplication.ui.MainActivity;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void videoTabListsCameraVideosWithThumbnailsAndPullAddsNewOnes() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 15, 3);
        PhotoActivity photo = VideoTab.open("视频1  15帧", "视频2  3帧");
        assertThumbnails(photo, 2);

        // a video recorded since: pulling the list down fetches its thumbnail only
        camera.addVideo(4);
        View list = photo.findViewById(R.id.xrecycle);
        // pull-to-refresh is off while the first listing finishes: pull again until it takes
        boolean listed = false;
        for (int i = 0; i < 5 && !listed; i++) {
            long t = SystemClock.uptimeMillis();
            for (int y = 0; y <= 400; y += 40) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN
                        : MotionEvent.ACTION_MOVE, 100, 100 + y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, 100, 500, 0));
            listed = VideoTab.run(() -> TestSupport.visibleTexts(photo).contains("视频3  4帧"), 3000);
        }
        assertTrue(listed);
        assertThumbnails(photo, 3);
        // each first frame was asked for once (a repeat would desynchronise the data channel)
        assertEquals(0, camera.getRepeatCount());
    }

    /** The record info of one video: the camera reads its id as every other int on the wire and lists just it. */
    @Test
    public void recordInfoOfOneVideoListsIt() throws Exception {
        VideoTab.camera(tmp, 3, 4);
        PhotoActivity photo = TestSupport.openTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(VideoTab.run(photo::isHavaWifi, 20000));
        List<List<VideoBean>> lists = new CopyOnWriteArrayList<>();
        ((CameraApplication) photo.getApplication()).setVideoReceiveCallBack(lists::add);
        VedioAdmin.getInstance().startGetRecordInfo(2, DataSocketClient.getInstance());
        assertTrue(VideoTab.run(() -> !lists.isEmpty(), 10000));
        assertEquals(1, lists.get(0).size());
        assertEquals("2", lists.get(0).get(0).getVedio_id());
    }

    /** count rows "not downloaded", each with its own 64x48 first frame on disk. */
    private static void assertThumbnails(PhotoActivity photo, int count) throws Exception {
        // the app's worker may still be closing the database it wrote: read once it settles
        List<List<VideoBean>> read = new ArrayList<>();
        VideoTab.run(() -> {
            try {
                read.add(0, VideoDao.getInstance(photo).findAllSynced());
                return read.get(0).size() == count;
            } catch (IllegalStateException e) {
                return false;
            }
        }, 3000);
        List<VideoBean> rows = read.get(0);
        List<String> ids = new ArrayList<>();
        for (VideoBean row : rows) {
            ids.add(row.getVedio_id());
            File thumb = new File(row.getImage_url());
            assertEquals(VideoTab.THUMB_DIR, thumb.getParentFile());
            assertEquals(VideoTab.WIDTH, ImageIO.read(thumb).getWidth());
        }
        assertEquals(Arrays.asList("1", "2", "3").subList(0, count), ids);
        assertEquals(count, VideoTab.THUMB_DIR.list().length);
    }
}
