/*
 * Callback that reports whether Wi-Fi is connected.
 */
package camera.local.com.cameraapplication.Utils;

public interface WifiListner {
    void wifiChangeCallback(boolean isConnect);
}
