/*
 * Callback contract through which an EasyVideoPlayer reports preparing, prepared, started, paused
 * and completed, errors, buffering percent, and retry or submit actions on a source Uri.
 */
package camera.local.com.cameraapplication.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    void onRetry(EasyVideoPlayer player, Uri source);

    void onSubmit(EasyVideoPlayer player, Uri source);
}
