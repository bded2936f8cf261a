/*
 * Plain holder for lens and camera state, read and written through getter and setter pairs. Every
 * setter stores its argument unchanged except setCurrent_exposure_value, which applies an offset.
 * No setter checks ranges, so a getter returns whatever was stored.
 */
package camera.local.com.cameraapplication.InfoBean;

public class CameraLensBean {

    private int iris_adjustable_count;
    private int shutter_adjustable_count;
    private int focus_mode;
    private int zoom_state;
    private int current_iris_value;    //当前光圈值
    private int current_shutter_value; //当前快门值
    private int current_exposure_value;  //当前曝光值
    private int bwdisplay_state;
    private int exposure_mode;
    private int iris_max_value;
    private int iris_min_value;
    private int evf_backlight_value;   //EVF屏幕亮度整数型
    private int power_off_time;      //自动关机时间
    private int []lens_name;
    private int []id;
    private int lens_type;


    public int getIris_adjustable_count() {
        return iris_adjustable_count;
    }

    public void setIris_adjustable_count(int iris_adjustable_count) {
        this.iris_adjustable_count = iris_adjustable_count;
    }

    public int getShutter_adjustable_count() {
        return shutter_adjustable_count;
    }

    public void setShutter_adjustable_count(int shutter_adjustable_count) {
        this.shutter_adjustable_count = shutter_adjustable_count;
    }

    public int getFocus_mode() {
        return focus_mode;
    }

    public void setFocus_mode(int focus_mode) {
        this.focus_mode = focus_mode;
    }

    public int getZoom_state() {
        return zoom_state;
    }

    public void setZoom_state(int zoom_state) {
        this.zoom_state = zoom_state;
    }

    public int getCurrent_iris_value() {
        return current_iris_value;
    }

    public void setCurrent_iris_value(int current_iris_value) {
        this.current_iris_value = current_iris_value;
    }

    public int getCurrent_shutter_value() {
        return current_shutter_value;
    }

    public void setCurrent_shutter_value(int current_shutter_value) {
        this.current_shutter_value = current_shutter_value;
    }

    public int getCurrent_exposure_value() {
        return current_exposure_value;
    }

    /**
     * Stores the argument minus 10, so the getter returns a value 10 lower than what was passed:
     * set 13 and read 3, set 0 and read -10. Passing getCurrent_exposure_value back into this
     * setter lowers the stored value by another 10 each time.
     */
    public void setCurrent_exposure_value(int current_exposure_value) {
        this.current_exposure_value = current_exposure_value - 10;
    }

    public int getBwdisplay_state() {
        return bwdisplay_state;
    }

    public void setBwdisplay_state(int bwdisplay_state) {
        this.bwdisplay_state = bwdisplay_state;
    }

    public int getExposure_mode() {
        return exposure_mode;
    }

    public void setExposure_mode(int exposure_mode) {
        this.exposure_mode = exposure_mode;
    }

    public int getIris_max_value() {
        return iris_max_value;
    }

    public void setIris_max_value(int iris_max_value) {
        this.iris_max_value = iris_max_value;
    }

    public int getIris_min_value() {
        return iris_min_value;
    }

    public void setIris_min_value(int iris_min_value) {
        this.iris_min_value = iris_min_value;
    }

    public int getEvf_backlight_value() {
        return evf_backlight_value;
    }

    public void setEvf_backlight_value(int evf_backlight_value) {
        this.evf_backlight_value = evf_backlight_value;
    }

    public int getPower_off_time() {
        return power_off_time;
    }

    public void setPower_off_time(int power_off_time) {
        this.power_off_time = power_off_time;
    }

    public int[] getLens_name() {
        return lens_name;
    }

    /**
     * The array is kept by reference with no copy, so later changes to the caller's array, or to
     * the array the getter returns, show in this bean.
     */
    public void setLens_name(int[] lens_name) {
        this.lens_name = lens_name;
    }

    public int[] getId() {
        return id;
    }

    /**
     * Same by-reference handling as setLens_name.
     */
    public void setId(int[] id) {
        this.id = id;
    }

    public int getLens_type() {
        return lens_type;
    }

    public void setLens_type(int lens_type) {
        this.lens_type = lens_type;
    }
}
