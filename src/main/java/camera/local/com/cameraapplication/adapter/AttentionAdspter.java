/*
 * Binds a list of AttentionBean entries to rows that show a nickname and a round avatar. The
 * adapter keeps the caller's list by reference, and setResultsList swaps it without calling
 * notifyDataSetChanged, so callers must refresh the list view themselves. getView reads the
 * current list by position and reuses inflated rows through a ViewHolder stored in each row's tag.
 * The avatar URL goes to the shared ImageLoader singleton.
 */
package camera.local.com.cameraapplication.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.AttentionBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.otherview.CircleImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * List adapter for followed users; a tap on an avatar is a tap on its row, which the list's item
 * listener handles.
 */
public class AttentionAdspter extends BaseAdapter {

    public static final int comment_header_image_onclick_handler = 257;
    private LayoutInflater mInflater;
    /**
     * Starts empty, so getCount returns 0 until a list is set; it must not be set to null, or
     * getCount throws.
     */
    private ArrayList<AttentionBean> resultsList = new ArrayList<>();
    private Handler handler;
    private Context context;

    public AttentionAdspter(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        // Every row is inflated from this inflater, obtained once from the constructor's Context.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<AttentionBean> getResultsList() {
        return resultsList;
    }

    public void setResultsList(ArrayList<AttentionBean> resultsList) {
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
        // The id is just the position, so ids shift whenever items are added or removed ahead of a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a missing convertView is inflated. A recycled row brings its holder in the tag,
        // which saves the findViewById lookups on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.attention_list_item, null);
            holder = new ViewHolder();
            holder.attentionHeaderView = (CircleImageView) convertView.findViewById(R.id.attention_header_imageview);
            holder.attentionNameView = (TextView) convertView.findViewById(R.id.attention_name_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every bind overwrites both the name and the avatar, so no text or image from a recycled
        // row's earlier item is left behind.
        AttentionBean attentionBean = resultsList.get(position);
        holder.attentionNameView.setText(attentionBean.getNickname());

        ImageLoader.getInstance().displayImage(attentionBean.getAvator(), holder.attentionHeaderView);
        return convertView;
    }


    /**
     * Posts a Message whose what is 0 and whose arg1 is the row position given at construction to
     * the constructor's Handler.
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
     * Caches the two child views of a row so that rebinding only sets their content.
     */
    public static class ViewHolder {
        public CircleImageView attentionHeaderView;
        public TextView attentionNameView;
    }
}
