/*
 * Watches one directory path through FileObserver and logs file creation and deletion events with
 * the affected path; watching begins only after startWatching is called on an instance.
 */
package camera.local.com.cameraapplication.observer;

import android.os.FileObserver;
import android.util.Log;

public class ImageDicListener extends FileObserver {

    public ImageDicListener(String path) {
        super(path);
    }

    @Override
    public void onEvent(int event, String path) {
        // Only an event code exactly equal to one of the three constants is logged; any other
        // value is ignored.
        switch(event){
            case FileObserver.CREATE://创建文件
                Log.d("Create","path:"+path);
                break;
            case FileObserver.DELETE://删除文件
                Log.d("Create","path:"+path);
                break;
            case FileObserver.ALL_EVENTS://所有事件
                Log.d("all","path:"+path);
                break;
        }
    }
}
