package camera.local.com.cameraapplication.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.db.VideoDao;
import camera.local.com.cameraapplication.ui.MainActivity;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

/** Steps the Video tab tests share: a camera holding short videos, the tab opened as a user does. */
final class VideoTab {
    static final int WIDTH = 64, HEIGHT = 48;
    /** Bytes of one I420 frame, as the native stand-in hands it back. */
    static final int FRAME = WIDTH * HEIGHT * 3 / 2;
    static final File VIDEO_DIR = new File(TestSupport.SDCARD, "video");
    static final File THUMB_DIR = new File(TestSupport.SDCARD, "videoimage");
    /** The MainActivity that open started. */
    static MainActivity main;

    private VideoTab() {
    }

    /** A camera holding one video per count, of that many 64x48 frames (ids 1, 2, ...). */
    static CameraStub camera(TestSupport.Fixture tmp, int... frameCounts) throws Exception {
        File videos = tmp.newFolder("videos");
        for (int i = 0; i < frameCounts.length; i++) {
            TestSupport.jpegs(new File(videos, "v" + i), frameCounts[i], WIDTH, HEIGHT);
        }
        // Robolectric's encoder copies input to output, with 512-byte buffers unless told
        // otherwise: a device encoder's buffers hold a whole frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                (in, out) -> out.put(in)));
        return tmp.camera(tmp.newFolder("photos"), videos);
    }

    /** MainActivity and its photo tab, connected to the camera. */
    static PhotoActivity connect() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhotoActivity photo = TestSupport.openTab(main);
        if (!run(photo::isHavaWifi, 20000)) {
            throw new AssertionError("no camera connection");
        }
        return photo;
    }

    /** connect, then the Video page until it lists the texts. */
    static PhotoActivity open(String... texts) throws Exception {
        PhotoActivity photo = connect();
        ((ViewGroup) photo.findViewById(R.id.vps_tab)).getChildAt(1).performClick();
        if (!run(() -> TestSupport.visibleTexts(photo).containsAll(Arrays.asList(texts)), 20000)) {
            throw new AssertionError("Video tab shows " + TestSupport.visibleTexts(photo));
        }
        return photo;
    }

    /**
     * The photo screen started with "sycn" 1, as to sync videos: it opens on the Video page and
     * asks the camera how many videos are new. Run after connect or open.
     */
    static PhotoActivity syncVideos() throws Exception {
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        return Robolectric.buildActivity(PhotoActivity.class, new Intent(tab).putExtra("sycn", 1)).setup().get();
    }

    /**
     * Runs the main looper until the condition holds, its clock keeping pace with real time so
     * that delayed messages run (TestSupport.idleUntil leaves the clock where it is).
     */
    static boolean run(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }

    /** A video downloaded earlier: its file and its DB row (issync "2"). */
    static File downloaded(String id, String name) throws Exception {
        VIDEO_DIR.mkdirs();
        File file = new File(VIDEO_DIR, name);
        Files.write(file.toPath(), new byte[3 * FRAME]);
        VideoBean row = new VideoBean(new String[]{id, "0", "3", "" + WIDTH, "" + HEIGHT, "10", "8000", "0", "1"});
        row.setIsSync("2");
        row.setVedio_url(file.getPath());
        VideoDao.getInstance(RuntimeEnvironment.getApplication()).add(row);
        return file;
    }

    /** Taps the grid cell showing text, then the button of the dialog it opens. */
    static void choose(Activity activity, String text, int button) throws Exception {
        View label = TestSupport.find(activity.getWindow().getDecorView(), text);
        if (label == null) {
            throw new AssertionError("no " + text + " in " + TestSupport.visibleTexts(activity));
        }
        ((View) label.getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }
}
