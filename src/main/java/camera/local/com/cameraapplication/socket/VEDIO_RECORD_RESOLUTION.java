/*
 * Pairs each recording resolution with the integer code sent to the camera: 0 for 960x540 and 1
 * for 1920x1080, read through getValue.
 */
package camera.local.com.cameraapplication.socket;

/**
 * 录像分辨率，作为 SDB_BEGIN_RECORD 的第一个int参数发给相机
 */
public enum VEDIO_RECORD_RESOLUTION {
    RESOLUTION_960_540(0),
    RESOLUTION_1920_1080(1);

    private int value;

    VEDIO_RECORD_RESOLUTION(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
