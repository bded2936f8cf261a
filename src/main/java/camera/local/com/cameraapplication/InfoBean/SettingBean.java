/*
 * Holds the data for one settings row: a row type, title and detail text, a switch flag, a
 * brightness value and an icon resource id. Each value is read and written through plain
 * accessors, and the list adapter picks which ones to show from the row type.
 */
package camera.local.com.cameraapplication.InfoBean;

import camera.local.com.cameraapplication.adapter.AdapterType;

/**
 * 设置页列表的一行：adapterType 决定该行显示文字、开关还是亮度条
 */
public class SettingBean {

    /**
     * Decides how the row is drawn, so the fields that row type does not show can be left at their
     * defaults.
     */
    private AdapterType adapterType;
    private String title;
    private String detail;
    /**
     * Checked state for a switch row; false until set.
     */
    private boolean switchValue;
    /**
     * Brightness level for a light-bar row; no range is checked here.
     */
    private int lightValue;
    /**
     * Drawable resource id for the row's icon.
     */
    private int icon;

    public AdapterType getAdapterType() {
        return adapterType;
    }

    public void setAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isSwitchValue() {
        return switchValue;
    }

    public void setSwitchValue(boolean switchValue) {
        this.switchValue = switchValue;
    }

    public int getLightValue() {
        return lightValue;
    }

    public void setLightValue(int lightValue) {
        this.lightValue = lightValue;
    }

    public int getIcon() {
        return icon;
    }
}
