/*
 * Abstract base for pages that hold an Activity and expose a View. Subclasses supply the create,
 * show, hide and getView callbacks, and isCreated lets callers ask whether a page is already
 * built.
 */
package camera.local.com.cameraapplication.otherview;

import android.app.Activity;
import android.view.View;

public abstract class BaseViewPage {
    /**
     * Starts false here and is only changed by subclasses.
     */
    protected boolean isCreated = false;
    protected Activity context;
    protected View view;

    public BaseViewPage(Activity context) {
        this.context = context;
    }

    /**
     * 判断界面是否已经实例化
     * @return
     */
    public boolean isCreated(){
        return isCreated;
    }

    /**
     * 界面被创建
     */
    public abstract void onCreate();

    /**
     * 界面显示
     */
    public abstract void onShow();

    /**
     * 界面隐藏
     */
    public abstract void onHidden();

    /**
     * 获取界面
     * @return
     */
    public abstract View getView();

}
