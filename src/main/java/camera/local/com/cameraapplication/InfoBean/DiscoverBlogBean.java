/*
 * Post entry holding image, comment and like lists plus author fields. It sorts by an int key that
 * callers assign through setKey; the key is not derived from any other field, and the lists start
 * null.
 */
package camera.local.com.cameraapplication.InfoBean;

import java.io.Serializable;
import java.util.ArrayList;

public class DiscoverBlogBean implements Serializable,Comparable <DiscoverBlogBean>{
    public ArrayList<String> images;  //iamges 图片地址列表
    public ArrayList<CommentBean> comments; //comments 评论列表
    public ArrayList<LikesBean> likes;
    int key;
    public String uid;
    public String id;
    public String title;
    public String num;
    public  String avator;
    public String nickname;
    public String create_at;

    public void setComments(ArrayList<CommentBean> comments) {
        this.comments = comments;
    }

    @Override
    public int compareTo(DiscoverBlogBean another) {

        return key == another.getKey() ? 0:( key > another.getKey()?1:-1);

    }


    public void  setKey(int key){
        this.key=key;
    }

    public int getKey(){
        return key;
    }

    @Override
    public String toString() {
        return "DiscoverBlogBean{" +
                "images=" + images +
                ", comments=" + comments +
                ", likes=" + likes +
                ", key=" + key +
                ", uid='" + uid + '\'' +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", num='" + num + '\'' +
                ", avator='" + avator + '\'' +
                ", nickname='" + nickname + '\'' +
                ", create_at='" + create_at + '\'' +
                '}';
    }


}
