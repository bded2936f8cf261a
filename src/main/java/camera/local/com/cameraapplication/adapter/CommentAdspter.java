/*
 * Binds CommentBean entries to comment rows showing an avatar, an author label, a formatted time
 * and the comment text. getView reuses inflated rows through a ViewHolder kept in the row tag. It
 * builds the label from the commenter and, for replies, the target nickname. Each avatar tap is
 * posted with its row position to the Handler given to the constructor. setResultsList replaces
 * the backing list by reference without notifying, so the caller must call notifyDataSetChanged
 * afterwards.
 */
package camera.local.com.cameraapplication.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.CommentBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.otherview.CircleImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CommentAdspter extends BaseAdapter {
    public static final int comment_header_image_onclick_handler = 257;
    private LayoutInflater mInflater;
    /**
     * Starts empty, so the list shows no rows before setResultsList; a null list would make
     * getCount throw.
     */
    private ArrayList<CommentBean> resultsList = new ArrayList<>();
    private Handler handler;
    private Context context;

    public CommentAdspter(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<CommentBean> getResultsList() {
        return resultsList;
    }

    public void setResultsList(ArrayList<CommentBean> resultsList) {
        this.resultsList = resultsList;
    }

    @Override
    public int getCount() {
        return resultsList.size();
    }

    @Override
    public Object getItem(int position) {
        return resultsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view. Recycled rows carry their
        // ViewHolder in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_list_item, null);
            holder = new ViewHolder();
            holder.commentHeaderView = (CircleImageView) convertView.findViewById(R.id.comment_header_imageview);
            holder.commentNameView = (TextView) convertView.findViewById(R.id.comment_name_textview);
            holder.commentDateView = (TextView) convertView.findViewById(R.id.comment_date_textview);
            holder.commentView = (TextView) convertView.findViewById(R.id.comment_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CommentBean commentBean = resultsList.get(position);
        holder.commentView.setText(commentBean.comment);
        String tname = commentBean.tnickname;
        // TextUtils.isEmpty treats null and "" alike, so a plain comment shows just its author.
        // For example, nickname "A" with tnickname "B" gives "A 回复 B", while an empty tnickname
        // gives "A".
        if (TextUtils.isEmpty(commentBean.tnickname)) {
            tname = commentBean.nickname;
        } else {
            tname = commentBean.nickname + " 回复 " + commentBean.tnickname;
        }
        holder.commentNameView.setText(tname);
        // create_at is converted to display text by Utils.getStrTime before being shown.
        holder.commentDateView.setText(Utils.getStrTime(commentBean.create_at));
        // A new listener is attached on each bind, so a recycled row reports the position it now
        // shows, not the one it was first built for.
        holder.commentHeaderView.setOnClickListener(new HeaderImageOnclickListener(position));
        ImageLoader.getInstance().displayImage(commentBean.avator, holder.commentHeaderView);
        return convertView;
    }


    /**
     * Sends a Message whose what is 0 and whose arg1 is the captured row position. The handler
     * then looks up the comment by that position.
     */
    class HeaderImageOnclickListener implements View.OnClickListener {
        private int position;

        HeaderImageOnclickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message msg = handler.obtainMessage(0);
            msg.arg1 = position;
            handler.sendMessage(msg);

        }
    }

    /**
     * Holds the four child views of a comment row so that rebinding skips view lookups.
     */
    public static class ViewHolder {
        public CircleImageView commentHeaderView;
        public TextView commentNameView;
        public TextView commentDateView;
        public TextView commentView;
    }
}
