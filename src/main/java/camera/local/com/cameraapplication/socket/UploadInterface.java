/*
 * Callback through which a receiving thread reports an integer upload state.
 */
package camera.local.com.cameraapplication.socket;

public interface UploadInterface {

    void uploadState(int state);//接收thread回调
}
