/*
 * Keeps a shared list of image entries that Utils.getImageFiles loads from a fixed sdcard folder,
 * and reloads it on request.
 */
package camera.local.com.cameraapplication.Utils;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名：SDCardTools
 * 功能：记录SDCARD信息的类
 */
public class SDCardTools {
    //2: 懒汉式单例类.在第一次调用的时候实例化自己
    private static SDCardTools single = null;
    /**
     * Loaded once, when the single instance is first built.
     */
    public ArrayList<PhotoBean> photoArrayList = Utils.getImageFiles("/sdcard/3dbInternal/image/");
    public List<PhotoBean> videoArrayList = new ArrayList<>();

    //静态工厂方法
    public static SDCardTools getInstance() {
        if (single == null) {
            single = new SDCardTools();
        }

        return single;
    }

    /**
     * 获取图片信息
     */
    public void getList() {
        // Refreshed in place with clear then addAll, so holders of this same list see the new
        // contents.
        if (photoArrayList != null) {
            photoArrayList.clear();
            photoArrayList.addAll(Utils.getImageFiles("/sdcard/3dbInternal/image/"));
        }
    }

    public void getVideoList() {
    }

}
