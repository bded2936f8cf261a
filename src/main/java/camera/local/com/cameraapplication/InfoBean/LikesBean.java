/*
 * Serializable entry of the likes list in DiscoverBlogBean, holding a uid and nickname.
 */
package camera.local.com.cameraapplication.InfoBean;

import java.io.Serializable;

public class LikesBean implements Serializable {

    public String uid;
    public String nickname;
}
