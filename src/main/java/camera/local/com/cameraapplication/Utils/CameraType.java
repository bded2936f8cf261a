package camera.local.com.cameraapplication.Utils;

//这个是Camera的两种触发方式
public enum CameraType {
    /**
     * Capture starts in step with a trigger.
     */
    Synchronous_Type,//同步方式触发拍摄
    /**
     * Capture starts at once.
     */
    Immediately_Type//立即方式触发拍摄
}
