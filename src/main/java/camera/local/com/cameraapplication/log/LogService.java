/*
 * An Android started service that does no work of its own: start and destroy each write one debug
 * line through LogUtils, and onBind returns null so it cannot be bound.
 */
package camera.local.com.cameraapplication.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import camera.local.com.cameraapplication.Utils.LogUtils;

/**
 * 日志服务，由 MainActivity 启动和停止，只记录自身的启动和停止
 */
public class LogService extends Service {

    private static final String TAG = "LogService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(TAG, "日志服务启动");
        // Not sticky: if the process is killed, the system does not restart this service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "日志服务停止");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
