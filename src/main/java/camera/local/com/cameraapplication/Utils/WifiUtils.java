/*
 * Answers Wi-Fi questions using the system WifiManager and ConnectivityManager, held by one lazily
 * created shared instance. isWifiOfDevice combines these checks to decide whether the phone is on
 * the camera's own network.
 */
package camera.local.com.cameraapplication.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {
    private final WifiManager mWifiManager;
    private final ConnectivityManager cm;

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static WifiUtils getInstance(Context context) {
        if (mWifiUtils == null) {
            mWifiUtils= new WifiUtils(context);
        }
        return mWifiUtils;
    }

    private static WifiUtils mWifiUtils;

    public WifiUtils(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // 判断Wi-Fi是否已连接
    public boolean isWifiConnect() {
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Wi-Fi NetworkInfo counts as not connected.
        return info != null ? info.isConnected() : false;
    }
    //获取wifi的名字
    public String getWifiName(){
        String wifiName = null;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null) wifiName = wifiInfo.getSSID();
        return wifiName;
    }
    // 判断手机Wi-Fi硬件是否打开
    public boolean isWifiEnable() {
        return mWifiManager.isWifiEnabled();
    }

    // 判断当前连接的Wi-Fi是否为设备热点
    public boolean isWifiOfDevice() {
        String wifiName = getWifiName();
        // getSSID returns the name wrapped in double quotes, which is why both prefixes start with
        // a quote.
        return isWifiEnable() && isWifiConnect()
                && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                && wifiName != null
                && (wifiName.startsWith("\"3db")||wifiName.startsWith("\"eyemore"));
    }

}
