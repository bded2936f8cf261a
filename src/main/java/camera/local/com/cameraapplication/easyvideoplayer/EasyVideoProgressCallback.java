/*
 * Receives playback progress as the current position and the total duration.
 */
package camera.local.com.cameraapplication.easyvideoplayer;

public interface EasyVideoProgressCallback {

    void onVideoProgressUpdate(int currentPosition, int duration);
}
