/*
 * Callback handed the reply bytes of commands RequestData sends with a PhotoCallback.
 */
package camera.local.com.cameraapplication.socket;

public interface PhotoCallback {
    void CountCallback(byte[] response);
}
