/*
 * Describes one available update with a version, an update kind, a download address and release
 * notes, all held as strings and set field by field by whoever parses the update response.
 */
package camera.local.com.cameraapplication.InfoBean;

/**
 * 升级信息（固件或APK）：版本号、更新类型、下载地址和中英文说明
 */
public class UpdateBean {

    /**
     * Version string of the update on offer.
     */
    private String version;
    // APK 升级时存放 update_type，"0" 为可选更新
    private String appversion;
    /**
     * Download address of the firmware image or APK.
     */
    private String url;
    /**
     * Chinese release notes shown to the user.
     */
    private String info_zh;
    private String info_en;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getInfo_zh() {
        return info_zh;
    }

    public void setInfo_zh(String info_zh) {
        this.info_zh = info_zh;
    }

    public void setInfo_en(String info_en) {
        this.info_en = info_en;
    }
}
