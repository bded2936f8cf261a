/*
 * Binds video entries to grid cells for two lists chosen by a type flag. Each cell loads a
 * thumbnail from a local file with Picasso and shows a label built from the entry. A tap reports a
 * position, the adapter and the type to one listener. For type 1 the position is shifted by the
 * header rows of the list that holds it.
 */
package camera.local.com.cameraapplication.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Video grid adapter. Type 0 lists the camera's videos not yet downloaded (first-frame thumbnail
 * and frame count), type 1 the downloaded ones (thumbnail and file name).
 */
public class VedioAdapter extends RecyclerView.Adapter<VedioAdapter.ViewHolder> {
    /**
     * Type 1 sits in the XRecyclerView after its refresh header and the three headers that
     * VideoViewPage adds; VideoViewPage takes these 4 off again.
     */
    private static final int HEADER_COUNT = 4;
    /**
     * May be null; getItemCount then reports 0, so no binding happens.
     */
    private List<VideoBean> mDatas;
    /**
     * 0 or 1; any value other than 0 is treated like 1.
     */
    private int mType;
    private Context mContext;
    private OnImageClickListener mOnImageClickListener;

    public VedioAdapter(List<VideoBean> datas, int type, Context context) {
        mDatas = datas;
        mType = type;
        mContext = context;
    }

    /**
     * Only swaps the list reference. The caller must notify the adapter afterwards for the grid to
     * redraw.
     */
    public void setDatas(List<VideoBean> datas) {
        mDatas = datas;
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        mOnImageClickListener = onImageClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_vedio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        VideoBean videoBean = mDatas.get(position);
        // 缩略图是视频首帧，保存在 image_url
        String image = videoBean.getImage_url();
        // When the path is empty, any Picasso load still pending for this recycled holder is
        // cancelled. Otherwise an old thumbnail could arrive late into a cell that now shows
        // another video.
        if (!TextUtils.isEmpty(image)) {
            // fit() waits until the ImageView has a size and scales the file down to it, which
            // saves memory for large frames.
            Picasso.with(mContext)
                    .load(new File(image))
                    .fit()
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            Picasso.with(mContext).cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }
        if (mType == 0) {
            // Label is the video id followed by its frame count, for example id 3 with 120 frames.
            holder.textView.setText("视频" + videoBean.getVedio_id() + "  " + videoBean.getFramecount() + "帧");
        } else {
            String vedio = videoBean.getVedio_url();
            // Only the file name is shown, so "/sdcard/x/a.mp4" becomes "a.mp4".
            holder.textView.setText(TextUtils.isEmpty(vedio) ? "" : new File(vedio).getName());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnImageClickListener != null) {
                    // position is the index in mDatas
                    int click = mType == 1 ? position + HEADER_COUNT : position;
                    // Passing the adapter lets one listener tell apart the grids that share it.
                    mOnImageClickListener.onImageClick(click, VedioAdapter.this, mType);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Looks up the two child views once per cell so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.vedio_item_imageview);
            textView = (TextView) itemView.findViewById(R.id.vedio_item_textview);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(int position, RecyclerView.Adapter adapter, int type);
    }
}
