/*
 * Wraps a single local photo file in a Serializable bean, with one getter and one setter.
 */
package camera.local.com.cameraapplication.InfoBean;

import java.io.File;
import java.io.Serializable;

/**
 * 本地照片，只保存照片文件；可序列化，以便放进Bundle传给图库页面
 */
public class PhotoBean implements Serializable {

    private File photoFile;

    public File getPhotoFile() {
        return photoFile;
    }

    public void setPhotoFile(File photoFile) {
        this.photoFile = photoFile;
    }
}
