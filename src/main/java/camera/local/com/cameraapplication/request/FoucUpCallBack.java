/*
 * Single-method callback delivering a focus result: an id, a success flag and raw bytes.
 */
package camera.local.com.cameraapplication.request;

/**
 * 对焦结果返回
 */
public interface FoucUpCallBack {
    void onFoucUpCallback(int callbackid, boolean result, byte[] data);
}
