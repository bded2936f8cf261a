/*
 * Holds process-wide shared state, a list of integers plus one camera info object and one camera
 * lens object, reachable through a lazily created single instance. The setters replace the held
 * objects, so references taken earlier from the getters keep pointing at the old ones.
 */
package camera.local.com.cameraapplication.Utils;

import camera.local.com.cameraapplication.InfoBean.CameraInfoBean;
import camera.local.com.cameraapplication.InfoBean.CameraLensBean;

import java.util.ArrayList;

public class GlobalTools {

    private static GlobalTools single = null;
    /**
     * Starts as an empty list, not null, so getters never return null until a setter passes null.
     */
    private ArrayList<Integer> lengthArray = new ArrayList<>();
    private CameraInfoBean cameraInfoBean=new CameraInfoBean();
    private CameraLensBean cameraLensBean=new CameraLensBean();

    public ArrayList<Integer> getLengthArray() {
        return lengthArray;
    }

    public void setLengthArray(ArrayList<Integer> lengthArray) {
        this.lengthArray = lengthArray;
    }

    public CameraInfoBean getCameraInfoBean() {
        return cameraInfoBean;
    }

    public void setCameraInfoBean(CameraInfoBean cameraInfoBean) {
        this.cameraInfoBean = cameraInfoBean;
    }

    public CameraLensBean getCameraLensBean() {
        return cameraLensBean;
    }

    public void setCameraLensBean(CameraLensBean cameraLensBean) {
        this.cameraLensBean = cameraLensBean;
    }



    //////////////////////////静态工厂方法 //////////////////////

    private GlobalTools() {
    }

    public static GlobalTools getInstance() {
        if (single == null) {
            single = new GlobalTools();
        }
        return single;
    }

}
