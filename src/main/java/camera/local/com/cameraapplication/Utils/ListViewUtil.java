/*
 * Reads the default display's height in pixels from WindowManager display metrics and returns it
 * for sizing lists.
 */
package camera.local.com.cameraapplication.Utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 列表尺寸相关工具
 */
public class ListViewUtil {

    /**
     * 屏幕高度（像素）
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics fills outMetrics in place.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
}
