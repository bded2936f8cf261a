/*
 * Plays a local video file whose path comes from the starting intent, or closes with a message
 * when that path is empty or not a regular file. onCreate wires the play button and registers this
 * activity as the player's state and progress callbacks before setting the source. After that the
 * player drives the UI: onPreparing disables the button, onPrepared re-enables it and starts
 * playback, onStarted, onPaused and onCompletion switch the button text, and progress updates fill
 * the bar and the time label. onPause pauses playback and onDestroy releases the player.
 */
package camera.local.com.cameraapplication.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.easyvideoplayer.EasyVideoCallback;
import camera.local.com.cameraapplication.easyvideoplayer.EasyVideoPlayer;
import camera.local.com.cameraapplication.easyvideoplayer.EasyVideoProgressCallback;
import camera.local.com.cameraapplication.otherview.VideoViewPage;

import java.io.File;

/**
 * 功能：播放已下载到本地的视频，路径由 VideoViewPage.VEDIO_URL 传入
 */
public class VideoPlayActivity extends ActionBarActivity implements EasyVideoCallback, EasyVideoProgressCallback {
    private static final String TAG = "VideoPlayActivity";

    private EasyVideoPlayer mPlayer;
    private Button mPlayButton;
    private ProgressBar mProgressBar;
    private TextView mTimeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        mPlayer = (EasyVideoPlayer) findViewById(R.id.video_play_player);
        mPlayButton = (Button) findViewById(R.id.video_play_button);
        mProgressBar = (ProgressBar) findViewById(R.id.video_play_progressbar);
        mTimeTextView = (TextView) findViewById(R.id.video_play_time_textview);

        String path = getIntent().getStringExtra(VideoViewPage.VEDIO_URL);
        LogUtils.d(TAG, "播放视频: " + path);
        // Finishing and returning skips all player setup when the file check fails. mPlayer is
        // already assigned, so onPause and onDestroy still call pause and release on it.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            ToastUtils.showMessage(this, getString(R.string.file_notexit));
            finish();
            return;
        }
        // The title is the file's own name without its folders, so "/sdcard/a/b.mp4" shows
        // "b.mp4".
        setTitle(new File(path).getName());

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reads the player's live state instead of keeping a flag, so it stays
                // correct after onCompletion or an external pause.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
            }
        });
        // Both callbacks are attached before setSource, so the preparing and prepared events from
        // loading reach this activity.
        mPlayer.setCallback(this);
        mPlayer.setProgressCallback(this);
        mPlayer.setSource(Uri.fromFile(new File(path)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null) {
            // Playback is only paused here. Coming back to the page does not restart it until the
            // button is pressed.
            mPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private static String formatTime(int millis) {
        // Whole seconds are kept and minutes are not capped at 59: 125000 ms gives "02:05" and
        // 3723000 ms gives "62:03".
        int seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
        mPlayButton.setText("暂停");
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
        mPlayButton.setText(getString(R.string.play_start));
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
        // The button is disabled while the source loads, so start or pause cannot be called on a
        // player that is not ready.
        mPlayButton.setEnabled(false);
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
        // Playback starts automatically, and the resulting onStarted call sets the button text to
        // pause.
        mPlayButton.setEnabled(true);
        // 准备好就开始播放
        player.start();
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        LogUtils.e(TAG, "视频播放失败: " + e.getMessage());
        // After an error the button stays disabled, because only onPrepared enables it again.
        mPlayButton.setEnabled(false);
        ToastUtils.showMessage(this, "视频播放失败");
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
        // At the end the button goes back to the play label, and the next press starts playback
        // again through isPlaying.
        mPlayButton.setText(getString(R.string.play_start));
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {
    }

    @Override
    public void onVideoProgressUpdate(int currentPosition, int duration) {
        // Before the length is known the duration can be 0, so the bar's maximum falls back to 1.
        mProgressBar.setMax(duration > 0 ? duration : 1);
        mProgressBar.setProgress(currentPosition);
        mTimeTextView.setText(formatTime(currentPosition) + " / " + formatTime(duration));
    }
}
