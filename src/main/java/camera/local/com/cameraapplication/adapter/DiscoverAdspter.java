/*
 * Binds a feed of DiscoverBlogBean posts to list rows. Each row shows the author's avatar, name
 * and time, the title, a screen-tall photo, comment and like counts, and like, comment and share
 * areas. Every tap is sent to the constructor's Handler as a Message whose what is one of the
 * public codes and whose arg1 is the row position, so the owning screen decides what a tap does.
 * The delete button shows only when the post's uid matches the logged-in profile's uid from
 * CameraApplication. Confirming the delete dialog calls HttpRequest.deleteMineBlog, and both
 * outcomes come back as blog_delete_handler.
 */
package camera.local.com.cameraapplication.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.DiscoverBlogBean;
import camera.local.com.cameraapplication.InfoBean.ProfileBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.DialogUtils;
import camera.local.com.cameraapplication.Utils.ListViewUtil;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.otherview.CircleImageView;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import com.bm.library.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class DiscoverAdspter extends BaseAdapter {

    /**
     * These are the what codes for Messages sent to the handler; the listeners below post the
     * header, image, like, comment, share and delete codes.
     */
    public static final int header_image_onclick_handler = 257;
    public static final int image_comment_onclick_handler = 513;
    public static final int image_comment_onclick_handler_2 = 514;
    public static final int image_like_onclick_handler = 769;
    public static final int image_like_onclick_handler_2 = 770;
    public static final int image_share_onclick_handler = 1281;
    public static final int image_onclick_handler = 1025;
    public static final int blog_delete_handler = 1537;

    public static final int show_delete_progress = 1793;
    public static final int show_progress_dismiss = 2049;

    private LayoutInflater mInflater;
    private ArrayList<DiscoverBlogBean> resultsList = new ArrayList<>();
    private Handler handler;
    private Activity context;
    /**
     * May start null. getView then falls back to CameraApplication.getInstance() before reading
     * the profile.
     */
    private CameraApplication mCameraApplication;

    /**
     * application must be a CameraApplication, or the cast throws ClassCastException; a null value
     * passes the cast and is replaced later in getView.
     */
    public DiscoverAdspter(Activity context, Handler handler, Application application) {
        this.handler = handler;
        this.context = context;
        this.mCameraApplication = (CameraApplication) application;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the live backing list, so the handler can look up or remove the post at a reported
     * position.
     */
    public ArrayList<DiscoverBlogBean> getResultsList() {
        return resultsList;
    }

    /**
     * Swaps the list by reference without notifying; the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void setResultsList(ArrayList<DiscoverBlogBean> resultsList) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its eleven child views are looked up only when nothing is
        // recycled. Later binds read them from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.discover_list_item, null);
            holder = new ViewHolder();
            holder.headerView = (CircleImageView) convertView.findViewById(R.id.discover_header_imageview);
            holder.ib_setting = (ImageButton) convertView.findViewById(R.id.ib_setting);
            holder.discoverImageView = (PhotoView) convertView.findViewById(R.id.discover_imageview);
            holder.headerNameView = (TextView) convertView.findViewById(R.id.discover_name_textview);
            holder.headerDateView = (TextView) convertView.findViewById(R.id.discover_date_textview);
            holder.imageNameView = (TextView) convertView.findViewById(R.id.discover_image_name_textview);
            holder.commentView = (TextView) convertView.findViewById(R.id.dicover_comment_textview);
            holder.likeView = (TextView) convertView.findViewById(R.id.discover_like_textview);
            holder.discoverLikeLayout = (LinearLayout) convertView.findViewById(R.id.discover_like_layout);
            holder.discoverCommentLayout = (LinearLayout) convertView.findViewById(R.id.discover_comment_layout);
            holder.discoverShareLayout = (LinearLayout) convertView.findViewById(R.id.discover_share_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Runs on each bind, recycled rows included, so every photo is as tall as the screen
        // whatever height the layout gave it.
        ViewGroup.LayoutParams para;
        para = holder.discoverImageView.getLayoutParams();
        para.height = ListViewUtil.getScreenHeight(context);
        holder.discoverImageView.setLayoutParams(para);
        final DiscoverBlogBean result = resultsList.get(position);
        if (mCameraApplication == null) {
            LogUtils.d("test", "mCameraApplication == null");
            mCameraApplication = CameraApplication.getInstance();
        }
        // With no cached profile, this asks the application to load it. The re-read below can
        // still be null, and then uid stays 0.
        if (mCameraApplication.getProfileBean() == null) {
            LogUtils.d("test", "mCameraApplication.getProfileBean()  == null");
            mCameraApplication.getPersonProfile();
        }
        ProfileBean profileBean = mCameraApplication.getProfileBean();
        // A uid of 0 means no logged-in user is known, and the delete button stays hidden.
        int uid = 0;
        if (profileBean != null) {
            uid = profileBean.uid;
        }
        // The short-circuit skips parsing when no user is known. Otherwise result.uid must be a
        // decimal string, since Integer.parseInt throws on anything else. For example, logged-in
        // uid 42 with post uid "42" shows the button, while post uid "7" hides it.
        if (uid != 0 && (uid == Integer.parseInt(result.uid))) {
            holder.ib_setting.setVisibility(View.VISIBLE);

        } else {
            holder.ib_setting.setVisibility(View.GONE);
        }
        // The listener is reattached on each bind and captures this bind's result and position, so
        // a recycled row deletes the post it now shows.
        holder.ib_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开启模态窗口
                DialogUtils.getInstance(context).showDeleteDialog(context, "确定删除作品？", "确定", "取消", new DialogUtils.BtnClickListener() {
                    @Override
                    public void setPosBtnOnClickListener() {
                        // The request is keyed by the post's id, not by its list position.
                        HttpRequest.getInstance().deleteMineBlog(result.id, new JsonResponseHandler() {
                            @Override
                            public void onSuccess(String results) {
                                // On success obj is the marker string "delete_success", so the
                                // handler tells success from failure by comparing obj with it.
                                Message msg = handler.obtainMessage(blog_delete_handler);
                                msg.arg1 = position;
                                msg.obj = "delete_success";
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onFailure(String error) {
                                // On failure obj carries the error text instead, with the same
                                // what code and position.
                                Message msg = handler.obtainMessage(blog_delete_handler);
                                msg.arg1 = position;
                                msg.obj = error;
                                handler.sendMessage(msg);
                            }
                        });
                    }

                    // Choosing the negative button or cancelling the dialog sends no request and
                    // no message.
                    @Override
                    public void setNegBtnOnClickListener() {
                    }

                    @Override
                    public void setCancelOnClickListener() {

                    }
                });

            }
        });
        holder.headerNameView.setText(result.nickname);
        holder.headerDateView.setText(Utils.getStrTime(result.create_at));
        holder.imageNameView.setText(result.title);
        // The header listener is rebuilt with the current position on each bind, like every other
        // tap listener in this method.
        holder.headerView.setOnClickListener(new HeaderImageOnclickListener(position));
        ImageLoader.getInstance().displayImage(result.avator, holder.headerView);
        // Only the first image of a post is shown. A post with no images skips loading.
        if (result.images.size() > 0) {
            ImageLoader.getInstance().displayImage(result.images.get(0), holder.discoverImageView);
        }
        // The image listener also passes the tapped PhotoView in obj, so the handler can work with
        // the view itself.
        holder.discoverImageView.setOnClickListener(new ImageOnclickListener(position));

        // Appending "" turns the counts into Strings, so setText(CharSequence) is used rather than
        // setText(int), which would treat the number as a resource id. For example, 3 comments and
        // 0 likes show "3" and "0".
        holder.commentView.setText(result.comments.size() + "");
        holder.likeView.setText(result.likes.size() + "");

        holder.discoverLikeLayout.setOnClickListener(new LikeImageOnclickListener(position));
        holder.discoverCommentLayout.setOnClickListener(new CommentImageOnclickListener(position));
        holder.discoverShareLayout.setOnClickListener(new ShareImageOnclickListener(position));
        return convertView;
    }


    /**
     * Posts header_image_onclick_handler with the row position captured when the row was bound.
     */
    class HeaderImageOnclickListener implements View.OnClickListener {
        private int position;

        HeaderImageOnclickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message msg = handler.obtainMessage(header_image_onclick_handler);
            msg.arg1 = position;
            handler.sendMessage(msg);

        }
    }


    /**
     * Posts image_onclick_handler with the position in arg1 and the clicked view in obj.
     */
    class ImageOnclickListener implements View.OnClickListener {
        private int position;

        ImageOnclickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message msg = handler.obtainMessage(image_onclick_handler);
            msg.arg1 = position;
            msg.obj = v;
            handler.sendMessage(msg);

        }
    }

    /**
     * Posts image_like_onclick_handler with the row position. The handler decides whether the tap
     * likes or unlikes the post.
     */
    class LikeImageOnclickListener implements View.OnClickListener {
        private int position;

        LikeImageOnclickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message msg = handler.obtainMessage(image_like_onclick_handler);
            msg.arg1 = position;
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts image_comment_onclick_handler with the row position in arg1.
     */
    class CommentImageOnclickListener implements View.OnClickListener {
        private int position;

        CommentImageOnclickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message msg = handler.obtainMessage(image_comment_onclick_handler);
            msg.arg1 = position;
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts image_share_onclick_handler with the row position in arg1.
     */
    class ShareImageOnclickListener implements View.OnClickListener {
        private int position;

        ShareImageOnclickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message msg = handler.obtainMessage(image_share_onclick_handler);
            msg.arg1 = position;
            handler.sendMessage(msg);
        }
    }


    /**
     * Caches all eleven child views of a feed row, kept in the row tag.
     */
    public static class ViewHolder {
        public CircleImageView headerView;
        public PhotoView discoverImageView;
        public ImageButton ib_setting;
        public TextView headerNameView;
        public TextView headerDateView;
        public TextView imageNameView;
        public TextView commentView;
        public TextView likeView;
        public LinearLayout discoverLikeLayout;
        public LinearLayout discoverCommentLayout;
        public LinearLayout discoverShareLayout;
    }
}
