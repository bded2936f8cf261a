/*
 * Firmware upload states from unknown through reset, each value 0 to 14 matching the position of
 * its label in UPLOAD_STATE_VALUE, so getStrValue(state.getValue()) gives that state's label.
 */
package camera.local.com.cameraapplication.InfoBean;

public enum   SDB_UPLOAD_STATE
{
    SDB_STATE_UPLOAD_UNKNOWN(0),//初始状态
    SDB_STATE_TRANSMITTING(1),//固件传输中
    SDB_STATE_TRANSMIT_SUCCESS(2),//固件传输完成
    SDB_STATE_TRANSMIT_FAILED(3),//固件传输失败
    SDB_STATE_CHECKING(4),//正在 checksum 校验
    SDB_STATE_CHECK_SUCCESS(5),//校验成功
    SDB_STATE_CHECK_FAILED(6),//校验失败
    SDB_STATE_SAVING(7),//正在保存固件
    SDB_STATE_SAVE_SUCCESS(8),//保存成功
    SDB_STATE_SAVE_FAILED(9),//保存失败
    SDB_STATE_RECHECKING(10),//重校验
    SDB_STATE_RECHECK_SUCCESS(11),//重校验成功
    SDB_STATE_RECHECK_FAILED(12),//重校验失败
    SDB_STATE_UPLOAD_SUCCESS(13),//升级成功
    SDB_STATE_UPLOAD_RESET(14);//即将重启

    private int value = 0;
    private SDB_UPLOAD_STATE(int value)
    {
        this.value = value;
    }
    public int getValue()
    {
        return value;
    }
    public void setValue(int value)
    {
        this.value = value;
    }

    public static String[] UPLOAD_STATE_VALUE = { "UNKNOWN", "固件传输中",
            "固件传输完成", "固件传输失败", "正在 checksum 校验", "校验成功", "校验失败",
            "正在保存固件", "保存成功", "保存失败", "重校验", "重校验成功", "重校验失败",
            "升级成功", "即将重启"

    };

    /**
     * Value 13, SDB_STATE_UPLOAD_SUCCESS, picks the label at index 13; 15 or more falls back to
     * "UNKNOWN" at index 0, and negative values must not be passed.
     */
    public static String getStrValue(int value) {
        return value < UPLOAD_STATE_VALUE.length ? UPLOAD_STATE_VALUE[value]
                : UPLOAD_STATE_VALUE[0];
    }
}
