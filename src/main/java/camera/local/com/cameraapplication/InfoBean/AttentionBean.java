/*
 * One followed user's uid, nickname and avator, filled by Gson in CameraApplication.getFlowList;
 * it has no setters.
 */
package camera.local.com.cameraapplication.InfoBean;

public class AttentionBean {

  private int  uid;
  private String  nickname;
    private String avator;

    public int getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvator() {
        return avator;
    }
}
