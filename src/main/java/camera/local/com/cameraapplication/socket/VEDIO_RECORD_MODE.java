/*
 * Maps each recording mode to the integer code the camera uses, which getValue returns and the
 * constructor only stores.
 */
package camera.local.com.cameraapplication.socket;

/**
 * 相机录像模式，值与 DEVICEINFO 应答第76字节（相机模式）对应。
 * 0 为普通拍照模式，不在此列出。
 */
public enum VEDIO_RECORD_MODE {
    MODE_CAPTION_VEDIO(1),                  //录像模式
    MODE_CAPTION_DELAY_VEDIO(2);            //延时摄影模式

    private int value;

    VEDIO_RECORD_MODE(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
