/*
 * Callback told only whether a command's ack reported success.
 */
package camera.local.com.cameraapplication.socket;

public interface ResponseInterface {
    void AckResponseCallback(boolean state);
}
