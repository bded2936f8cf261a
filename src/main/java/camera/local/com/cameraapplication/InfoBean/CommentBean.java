/*
 * Comment record that can travel both by Java serialization and through an Android Parcel. The
 * Parcel path writes and reads its seven string fields in one fixed order, and CREATOR rebuilds
 * instances from that stream.
 */
package camera.local.com.cameraapplication.InfoBean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CommentBean implements Serializable,Parcelable {


    public String uid;
    public String tuid;
    public String nickname;
    public String avator;
    public String tnickname;
    public String comment;
    public String create_at;


    /**
     * Reads fields in exactly the order writeToParcel writes them; Parcel strings carry no names,
     * so a field added or moved must change identically in both methods or values land in the
     * wrong fields.
     */
    protected CommentBean(Parcel in) {
        uid = in.readString();
        tuid = in.readString();
        nickname = in.readString();
        avator = in.readString();
        tnickname = in.readString();
        comment = in.readString();
        create_at = in.readString();
    }


    @Override
    public String toString() {
        return "CommentBean{" +
                "uid='" + uid + '\'' +
                ", tuid='" + tuid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avator='" + avator + '\'' +
                ", tnickname='" + tnickname + '\'' +
                ", comment='" + comment + '\'' +
                ", create_at='" + create_at + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uid);
        parcel.writeString(tuid);
        parcel.writeString(nickname);
        parcel.writeString(avator);
        parcel.writeString(tnickname);
        parcel.writeString(comment);
        parcel.writeString(create_at);

    }

    /**
     * Android finds this public static final field by the name CREATOR when unparcelling the
     * class; newArray supplies typed arrays for lists of comments.
     */
    public static final Creator<CommentBean> CREATOR = new Creator<CommentBean>() {
        @Override
        public CommentBean createFromParcel(Parcel in) {
            return new CommentBean(in);
        }

        @Override
        public CommentBean[] newArray(int size) {
            return new CommentBean[size];
        }
    };


}
