/*
 * Single-method callback that delivers a control command's type, success flag and raw reply bytes.
 */
package camera.local.com.cameraapplication.request;

/**
 * 控制指令应答回调
 */
public interface ControlCallBack {
    void AckResponseCallback(int callback_type, boolean isSuccess, byte[] data);
}
