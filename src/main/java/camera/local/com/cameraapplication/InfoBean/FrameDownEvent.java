/*
 * Event carrying a message fixed at construction and a description that stays null until setDesc
 * is called.
 */
package camera.local.com.cameraapplication.InfoBean;

public class FrameDownEvent {
    private String desc;

    private String msg;
    public FrameDownEvent(String type) {
        msg = type;
    }

    public String getMsg(){
        return msg;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
