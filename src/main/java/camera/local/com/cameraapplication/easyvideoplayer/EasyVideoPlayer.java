/*
 * Plays a video from a Uri in a TextureView held inside this FrameLayout. setSource resets the
 * MediaPlayer and starts async preparation, and onPrepared then sets isPrepared, which start, stop
 * and the progress loop depend on. The Surface exists only while the TextureView's texture does,
 * so it is attached when the texture is ready or when the source is set, whichever comes later.
 * While playing, a Handler loop reports position every 100 ms. Video size changes resize the
 * TextureView to keep the aspect ratio. After release the control cannot play again.
 */
package camera.local.com.cameraapplication.easyvideoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * 视频播放控件：FrameLayout 里放一个 TextureView，用 MediaPlayer 播放 setSource 给的视频。
 * 状态变化通过 EasyVideoCallback 通知，播放进度每 100 ms 通过 EasyVideoProgressCallback 通知。
 * 视频准备好后不会自己开始，由调用者在 onPrepared 里调 start()。
 */
public class EasyVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Milliseconds between progress reports.
     */
    private static final int UPDATE_INTERVAL = 100;

    private TextureView mTextureView;
    /**
     * Wraps the TextureView's current SurfaceTexture; null before it exists and after it is
     * destroyed or released.
     */
    private Surface mSurface;
    private MediaPlayer mPlayer;
    private Uri mSource;
    private EasyVideoCallback mCallback;
    private EasyVideoProgressCallback mProgressCallback;
    /**
     * Set only in onPrepared. It is cleared by setSource, an error and release, so start and stop
     * do nothing until the next onPrepared.
     */
    private boolean isPrepared = false;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Bound to the looper of the thread that builds the view, which is where the progress loop
     * runs.
     */
    private Handler mHandler = new Handler();

    /**
     * 播放时定时报告进度
     */
    private final Runnable mUpdateCounters = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once the player is released or being re-prepared, so a reset player
            // is never queried.
            if (mPlayer == null || !isPrepared) {
                return;
            }
            if (mProgressCallback != null) {
                mProgressCallback.onVideoProgressUpdate(mPlayer.getCurrentPosition(), mPlayer.getDuration());
            }
            // The loop reposts itself only while playing, so pause and completion end it without
            // extra bookkeeping.
            if (mPlayer.isPlaying()) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public EasyVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The player is created along with the view. The TextureView first fills the frame and is
     * resized once the video size is known.
     */
    private void init(Context context) {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);

        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setCallback(EasyVideoCallback callback) {
        mCallback = callback;
    }

    public void setProgressCallback(EasyVideoProgressCallback callback) {
        mProgressCallback = callback;
    }

    /**
     * 设置视频地址并开始准备，准备好后回调 onPrepared
     */
    public void setSource(Uri source) {
        // The source is stored even when nothing can be prepared, for example after release.
        mSource = source;
        if (mPlayer == null || mSource == null) {
            return;
        }
        // Clears the prepared flag and the progress loop before reset, so neither touches the
        // player while it returns to idle.
        isPrepared = false;
        mHandler.removeCallbacks(mUpdateCounters);
        try {
            // reset lets setDataSource run again on a player that already had a source.
            mPlayer.reset();
            if (mCallback != null) {
                mCallback.onPreparing(this);
            }
            mPlayer.setDataSource(getContext(), mSource);
            // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            // Preparation finishes later in onPrepared or onError.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // Errors from setDataSource, such as a bad Uri, go to the callback and are not passed
            // up to the caller.
            throwError(e);
        }
    }

    public void start() {
        // Calling start before onPrepared does nothing.
        if (mPlayer == null || !isPrepared) {
            return;
        }
        mPlayer.start();
        if (mCallback != null) {
            mCallback.onStarted(this);
        }
        // Removing before posting keeps a single progress loop even if start is called twice.
        mHandler.removeCallbacks(mUpdateCounters);
        mHandler.post(mUpdateCounters);
    }

    public void pause() {
        // isPlaying is false for a released or unprepared player, so pause is ignored there.
        if (!isPlaying()) {
            return;
        }
        mPlayer.pause();
        mHandler.removeCallbacks(mUpdateCounters);
        if (mCallback != null) {
            mCallback.onPaused(this);
        }
    }

    /**
     * 停止：暂停并回到开头，之后还能 start()
     */
    public void stop() {
        if (mPlayer == null || !isPrepared) {
            return;
        }
        boolean wasPlaying = mPlayer.isPlaying();
        if (wasPlaying) {
            mPlayer.pause();
        }
        // After seekTo(0) a later start() plays from the beginning.
        mPlayer.seekTo(0);
        mHandler.removeCallbacks(mUpdateCounters);
        if (mProgressCallback != null) {
            // Reports position 0 right away, since the loop has just been stopped and would not
            // report it.
            mProgressCallback.onVideoProgressUpdate(0, mPlayer.getDuration());
        }
        // onPaused fires only if playback was actually running.
        if (wasPlaying && mCallback != null) {
            mCallback.onPaused(this);
        }
    }

    /**
     * 释放 MediaPlayer，之后这个控件不能再播放
     */
    public void release() {
        isPrepared = false;
        mHandler.removeCallbacks(mUpdateCounters);
        if (mPlayer != null) {
            mPlayer.release();
            // With mPlayer null, setSource, start and stop return early from now on.
            mPlayer = null;
        }
        if (mSurface != null) {
            // The surface is released here too, so onSurfaceTextureDestroyed later finds nothing
            // to free.
            mSurface.release();
            mSurface = null;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && isPrepared && mPlayer.isPlaying();
    }

    private void throwError(Exception e) {
        // Reports the error to the callback and does not throw; with no callback set the error
        // goes nowhere.
        if (mCallback != null) {
            mCallback.onError(this, e);
        }
    }

    // 按视频比例缩放 TextureView，居中显示
    private void adjustAspectRatio() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Sizes are 0 before layout and before the video reports its size; returning early also
        // avoids dividing by zero.
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int width = viewWidth;
        // Fits to width first. For a 1920x1080 view and a 640x480 video, height is 1920*480/640 =
        // 1440, which is too tall, so it becomes 1080 with width 1080*640/480 = 1440. Integer
        // division truncates.
        int height = viewWidth * mVideoHeight / mVideoWidth;
        if (height > viewHeight) {
            height = viewHeight;
            width = viewHeight * mVideoWidth / mVideoHeight;
        }
        LayoutParams params = new LayoutParams(width, height, Gravity.CENTER);
        mTextureView.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posting defers the resize until after the current layout pass, instead of changing
        // layout params in the middle of it.
        post(new Runnable() {
            @Override
            public void run() {
                adjustAspectRatio();
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Runs once the TextureView is attached and drawable; a player already given a source
        // starts rendering here.
        mSurface = new Surface(surfaceTexture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is freed, so it does not draw into a released
        // surface.
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Setting the flag here is what makes start() work, which is why callers start playback
        // from onPrepared.
        isPrepared = true;
        if (mCallback != null) {
            mCallback.onPrepared(this);
        }
        if (mProgressCallback != null) {
            // Reports position 0 with the real duration so a progress bar can set its range before
            // playback starts.
            mProgressCallback.onVideoProgressUpdate(0, mediaPlayer.getDuration());
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (mCallback != null) {
            mCallback.onBuffering(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mHandler.removeCallbacks(mUpdateCounters);
        if (mProgressCallback != null) {
            int duration = mediaPlayer.getDuration();
            // Reports a full bar; a 5000 ms video ends at (5000, 5000).
            mProgressCallback.onVideoProgressUpdate(duration, duration);
        }
        if (mCallback != null) {
            mCallback.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // After an error the player is not prepared, so another setSource is needed to play.
        isPrepared = false;
        mHandler.removeCallbacks(mUpdateCounters);
        throwError(new Exception("MediaPlayer error: what=" + what + " extra=" + extra));
        // Returning true marks the error as handled, which stops MediaPlayer from also calling
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Runs on each size report, so the view is fitted again if the stream's dimensions change.
        adjustAspectRatio();
    }
}
