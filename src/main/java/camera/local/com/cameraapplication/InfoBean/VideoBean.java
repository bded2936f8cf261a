/*
 * Holds the metadata of one video as strings, together with constants that name a table and its
 * columns. It can be filled field by field through the setters after the no-argument constructor,
 * or at once from a positional string array. The sync flag is the only field with a default, "0",
 * which neither constructor changes.
 */
package camera.local.com.cameraapplication.InfoBean;

public class VideoBean {
    /**
     * TABLENAME and the constants below are key names, and each value names the column for the
     * field of similar name. The spellings do not always match the fields: VEDIO_ID is "video_id"
     * while the field is vedio_id.
     */
    public static final String TABLENAME = "video_table";
    public static final String VEDIO_ID = "video_id";
    public static final String VEDIO_TIME = "vedio_time";
    public static final String FILESIZE = "filesize";
    public static final String FRAMECOUNT = "framecount";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String FPS = "fps";
    public static final String FS = "fs";
    public static final String ABYTES = "abytes";
    public static final String CHANNEL = "channel";
    public static final String DATE = "date";
    public static final String JPEGSIZE = "jpegsize";
    public static final String AUDIOSIZE = "audiosize";
    public static final String ISSYNC = "issync";
    public static final String IMAGE_URL = "image_url";
    public static final String VEDIO_URL = "vedio_url";

    /**
     * Every value is stored as a string, numeric ones included, such as sizes, width, height and
     * fps, so callers parse them when they need numbers.
     */
    private String vedio_id;
    private String vedio_time;
    private String filesize;
    private String framecount;
    private String width;
    private String height;
    private String fps;
    private String fs;
    private String abytes;
    private String channel;
    private String date;
    private String jpegsize;
    private String audiosize;
    /**
     * Starts as "0" in both constructors; only setIsSync changes it.
     */
    private String isSync = "0";
    private String image_url;
    private String vedio_url;

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getVedio_id() {
        return vedio_id;
    }

    public void setVedio_id(String vedio_id) {
        this.vedio_id = vedio_id;
    }

    public String getVedio_time() {
        return vedio_time;
    }

    public void setVedio_time(String vedio_time) {
        this.vedio_time = vedio_time;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getFramecount() {
        return framecount;
    }

    public void setFramecount(String framecount) {
        this.framecount = framecount;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getFps() {
        return fps;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public String getFs() {
        return fs;
    }

    public void setFs(String fs) {
        this.fs = fs;
    }

    public String getAbytes() {
        return abytes;
    }

    public void setAbytes(String abytes) {
        this.abytes = abytes;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getJpegsize() {
        return jpegsize;
    }

    public void setJpegsize(String jpegsize) {
        this.jpegsize = jpegsize;
    }

    public String getAudiosize() {
        return audiosize;
    }

    public void setAudiosize(String audiosize) {
        this.audiosize = audiosize;
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    public String getVedio_url() {
        return vedio_url;
    }

    public void setVedio_url(String vedio_url) {
        this.vedio_url = vedio_url;
    }

    @Override
    public String toString() {
        // Prints only the id, frame count, jpeg and audio sizes, sync flag and image url. Time,
        // dimensions, fps, channel, date and the video url are left out of the text.
        return "VideoBean---" +
                "id='" + vedio_id + '\'' +
                ", framecount='" + framecount + '\'' +
                ", j_size='" + jpegsize + '\'' +
                ", a_size='" + audiosize + '\'' +
                ", isSync='" + isSync + '\'' +
                ", url='" + image_url + '\'' + '}';
    }

    /**
     * Fills fields by fixed position: 0 id, 1 filesize, 2 framecount, 3 width, 4 height, 5 fps, 6
     * fs, 7 abytes, 8 channel. The array needs at least nine elements or indexing throws
     * ArrayIndexOutOfBoundsException, and elements after index 8 are ignored. The time, date, jpeg
     * and audio sizes and both urls stay null.
     */
    public VideoBean(String[] arrayList) {
        this.vedio_id = arrayList[0];
        this.filesize = arrayList[1];
        this.framecount = arrayList[2];
        this.width = arrayList[3];
        this.height = arrayList[4];
        this.fps = arrayList[5];
        this.fs = arrayList[6];
        this.abytes = arrayList[7];
        this.channel = arrayList[8];
        this.channel = arrayList[8];
    }

    /**
     * Leaves every field null except isSync, so callers fill the bean through the setters.
     */
    public VideoBean() {

    }

}
