/*
 * Checks playback of a video that is already saved, and checks that a Video tab dialog, once
 * cancelled, leaves the Discover tab's photo saving working. The first test gets the play intent
 * from the photo screen and starts VideoPlayActivity with it. It then checks the time label and
 * toggles pause. The second test opens and cancels a video dialog, switches to Discover, opens a
 * posted photo and long-presses it to save. It then counts the files in DCIM/eyemore.
 */
package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.easyvideoplayer.EasyVideoPlayer;
import camera.local.com.cameraapplication.otherview.VideoViewPage;
import camera.local.com.cameraapplication.ui.DiscoverActivity;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camera.local.com.cameraapplication.ui.VideoPlayActivity;
import camerastub.CameraStub;
import serverstub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void downloadedVideoPlaysInVideoPlayActivity() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 3);
        // Writes a zeroed file and a database row for video id "9" marked as synced ("2"), so the
        // grid lists saved.mp4 as a download.
        File saved = VideoTab.downloaded("9", "saved.mp4");
        PhotoActivity photo = VideoTab.open("视频1  3帧", "saved.mp4");
        VideoTab.choose(photo, "saved.mp4", R.id.tv_play);
        // Reads the intent the play button started; the activity is not launched on its own.
        Intent intent = shadowOf(photo).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        // The player must be handed the saved file's own path.
        assertEquals(saved.getPath(), intent.getStringExtra(VideoViewPage.VEDIO_URL));

        // Robolectric's MediaPlayer reads no file: it plays what it is told the source holds
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(photo, Uri.fromFile(saved)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // setup() runs create, start and resume, so playback begins without a tap.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        Button button = (Button) player.findViewById(R.id.video_play_button);
        TextView time = (TextView) player.findViewById(R.id.video_play_time_textview);
        // With a 3000 ms duration and no preparation delay, the label reaches "00:01 / 00:03" once
        // the looper clock, which run advances in 50 ms steps, passes one second.
        assertTrue(VideoTab.run(() -> "00:01 / 00:03".equals(time.getText().toString()), 5000));
        EasyVideoPlayer view = (EasyVideoPlayer) player.findViewById(R.id.video_play_player);
        assertTrue(view.isPlaying());
        // While playing, the button offers "暂停"; after a click it must switch to "播放" and stop the
        // player.
        assertEquals("暂停", button.getText().toString());

        button.performClick();
        assertFalse(view.isPlaying());
        assertEquals("播放", button.getText().toString());
    }

    /** A video's dialog, cancelled, before the discover tab's save: the shared dialogs have a context. */
    @Test
    public void discoverPhotoSavedAfterVideoDialog() throws Exception {
        VideoTab.camera(tmp, 3);
        // A second user's post holds a single 64x48 JPEG, so the Discover list has exactly one
        // photo row.
        ServerStub server = tmp.server();
        File jpeg = new File(TestSupport.jpegs(tmp.newFolder(), 1, 64, 48), "p000.jpg");
        server.addPost(server.addUser("13800000002", "pw", "鲍勃"), "鲍勃的照片", Files.readAllBytes(jpeg.toPath()));
        PhotoActivity photo = VideoTab.open("视频1  3帧");
        // Cancelling the dialog is the whole point: the shared dialog code is first used here from
        // the Video page.
        VideoTab.choose(photo, "视频1  3帧", R.id.tv_cancle);

        // Switching tabs through MainActivity, as a user does, rather than starting
        // DiscoverActivity alone.
        VideoTab.main.findViewById(R.id.tab_discover_layout).performClick();
        DiscoverActivity discover = TestSupport.openTab(VideoTab.main);
        ListView list = discover.findViewById(R.id.discover_listview);
        // the first row past the header is the post, not the list's footer
        assertTrue(VideoTab.run(() -> list.getChildCount() > list.getHeaderViewsCount()
                && list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.discover_imageview) != null, 10000));
        ImageView image = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.discover_imageview);
        assertTrue(VideoTab.run(() -> image.getDrawable() != null, 10000));
        // Tapping the thumbnail opens the full-size view whose container is R.id.parent.
        image.performClick();
        assertTrue(VideoTab.run(() -> discover.findViewById(R.id.parent).isShown(), 5000));
        // A long press on the full image saves it and reports the result in a dialog.
        discover.findViewById(R.id.img).performLongClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(VideoTab.run(() -> TestSupport.visibleTexts(dialog).contains("照片保存成功"), 10000));
        // Exactly one file means the photo was written once, to DCIM/eyemore on external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DCIM/eyemore").list().length);
    }
}
