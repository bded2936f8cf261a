package camera.local.com.cameraapplication.InfoBean;

/**
 * Camera settings as reported by the device. The indicator flag is decoded from a raw byte.
 */
public class CameraInfoBean {
    private String cameraModel; // 相机的模式
    private String cameraType;  // 相机的类型 UI 显示类型
    private String cameraFirmware; // 相机的固件版本
    /**
     * Stored as a boolean but set from a raw int code. See setCameraWaitTime.
     */
    private boolean cameraWaitTime; // 指示灯闪烁与否
    private int cameraEvf;         // EVF屏幕亮度
    private int cameraPowertime;   // 相机的延迟关机时间
    private int cameraTimeoff;     // 相机的休眠时长
    /**
     * @return the cameraModel
     */
    public String getCameraModel() {
        return cameraModel;
    }
    /**
     * @param cameraModel the cameraModel to set
     */
    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }
    /**
     * @return the cameraType
     */
    public String getCameraType() {
        return cameraType;
    }
    /**
     * @param cameraType the cameraType to set
     */
    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }
    /**
     * @return the cameraFirmware
     */
    public String getCameraFirmware() {
        return cameraFirmware;
    }
    /**
     * @param cameraFirmware the cameraFirmware to set
     */
    public void setCameraFirmware(String cameraFirmware) {
        this.cameraFirmware = cameraFirmware;
    }
    /**
     * @return the cameraWaitTime
     */
    public boolean isCameraWaitTime() {
        return cameraWaitTime;
    }
    /**
     * @param cameraWaitTime the cameraWaitTime to set
     */
    public void setCameraWaitTime(int cameraWaitTime) {

        if (cameraWaitTime == 0x74) { // 值为 116 时表示开启
            this.cameraWaitTime = true;
        }else {
            this.cameraWaitTime = false;
        }

    }
    /**
     * @return the cameraEvf
     */
    public int getCameraEvf() {
        return cameraEvf;
    }
    /**
     * @param cameraEvf the cameraEvf to set
     */
    public void setCameraEvf(int cameraEvf) {
        this.cameraEvf = cameraEvf;
    }
    /**
     * @return the cameraPowertime
     */
    public int getCameraPowertime() {
        return cameraPowertime;
    }
    /**
     * @param cameraPowertime the cameraPowertime to set
     */
    public void setCameraPowertime(int cameraPowertime) {
        this.cameraPowertime = cameraPowertime;
    }
    /**
     * @return the cameraTimeoff
     */
    public int getCameraTimeoff() {
        return cameraTimeoff;
    }
    /**
     * @param cameraTimeoff the cameraTimeoff to set
     */
    public void setCameraTimeoff(int cameraTimeoff) {
        this.cameraTimeoff = cameraTimeoff;
    }



}
