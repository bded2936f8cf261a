/*
 * Shows PhotoBean items in a RecyclerView grid, each cell a square image built in code, with
 * Picasso decoding the photo's file to the cell's size. A click passes the cell's adapter position
 * to the listener, if one is set. setDatas only swaps the list reference and calls no notify
 * method.
 */
package camera.local.com.imagegallery.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Photo grid adapter: each PhotoBean's file as a square, centre-cropped thumbnail. A tap reports
 * the photo's index in the list.
 */
public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ViewHolder> {
    private List<PhotoBean> mImages;
    private OnImageClickListener mOnImageClickListener;

    public ImageGalleryAdapter(List<PhotoBean> images) {
        mImages = images;
    }

    public void setDatas(List<PhotoBean> images) {
        mImages = images;
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        mOnImageClickListener = onImageClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The width fills the column, and the WRAP_CONTENT height has no effect because
        // SquareImageView measures its height with the width spec.
        ImageView imageView = new SquareImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The dark grey shows while Picasso is still loading.
        imageView.setBackgroundColor(0xff333333);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        File photoFile = mImages.get(position).getPhotoFile();
        // fit() waits for the measured size and decodes the file down to it, and Picasso accepts
        // centerCrop only together with fit or resize.
        Picasso.with(holder.imageView.getContext())
                .load(photoFile)
                .fit()
                .centerCrop()
                .into(holder.imageView);
        // Each bind sets a new listener on the recycled view, and it reports the position this
        // cell had at bind time.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnImageClickListener != null) {
                    mOnImageClickListener.onImageClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid instead of an exception.
        return mImages == null ? 0 : mImages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ViewHolder(ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }

    /**
     * ImageView as tall as it is wide, so the grid cells are square.
     */
    static class SquareImageView extends ImageView {
        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width spec is passed for both dimensions, so the measured height equals the
            // measured width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
