/*
 * User profile that CameraApplication.getPersonProfile fills with Gson: public fields map to JSON
 * keys of the same name, and a key missing from the response leaves its field null or 0.
 */
package camera.local.com.cameraapplication.InfoBean;

public class ProfileBean {



    public String sid;
    public String level;
    public String avator;
    public String nickname;
    public String total_income;
    public String current_subject;
    public String balance;
    public int coin;
    public String im_id;

    public String im_pass;

    public int gender;
    public String total_outlay;
    public int uid;
    public String status;
    public int enable_sound;
    public int enable_vibration;

    public String enable_notice;

    public String vid;
}
