/*
 * Receives Wi-Fi broadcasts and writes a log line for each. Signal strength, network state and
 * Wi-Fi switch state each get their own message, and any other action is logged by name. Nothing
 * else is changed.
 */
package camera.local.com.cameraapplication.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import camera.local.com.cameraapplication.Utils.LogUtils;

/**
 * wifi 信号强度和连接状态变化广播，只记录日志；
 * 相机是否连接由 CheckUdpClient 判断并通过 CameraApplication 通知界面。
 */
public class WifiBroad extends BroadcastReceiver {

    private static final String TAG = "WifiBroad";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            // Falls back to 0 when the broadcast carries no RSSI value.
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            LogUtils.d(TAG, "wifi信号强度变化: " + rssi);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The NetworkInfo extra can be missing, in which case "null" is logged.
            LogUtils.d(TAG, "wifi连接状态变化: " + (info != null ? info.getState() : null));
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // State arrives as one of the WifiManager WIFI_STATE_* ints, with UNKNOWN when absent.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            LogUtils.d(TAG, "wifi开关状态变化: " + state);
        } else {
            // Any other action this receiver is registered for is logged by name only.
            LogUtils.d(TAG, "action: " + action);
        }
    }
}
