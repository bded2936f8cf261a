package camera.local.com.cameraapplication.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.easyvideoplayer.EasyVideoPlayer;
import camera.local.com.cameraapplication.otherview.VideoViewPage;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camera.local.com.cameraapplication.ui.VideoPlayActivity;
import camerastub.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void downloadedVideoPlaysInVideoPlayActivity() throws Exception {
        CameraStub camera = VideoTab.camera(tmp, 3);
        File saved = VideoTab.downloaded("9", "saved.mp4");
        PhotoActivity photo = VideoTab.open("视频1  3帧", "saved.mp4");
        VideoTab.choose(photo, "saved.mp4", R.id.tv_play);
        Intent intent = shadowOf(photo).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(saved.getPath(), intent.getStringExtra(VideoViewPage.VEDIO_URL));

        // Robolectric's MediaPlayer reads no file: it plays what it is told the source holds
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(photo, Uri.fromFile(saved)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        Button button = (Button) player.findViewById(R.id.video_play_button);
        TextView time = (TextView) player.findViewById(R.id.video_play_time_textview);
        assertTrue(VideoTab.run(() -> "00:01 / 00:03".equals(time.getText().toString()), 5000));
        EasyVideoPlayer view = (EasyVideoPlayer) player.findViewById(R.id.video_play_player);
        assertTrue(view.isPlaying());
        assertEquals("暂停", button.getText().toString());

        button.performClick();
        assertFalse(view.isPlaying());
        assertEquals("播放", button.getText().toString());
    }
}
