package camera.local.com.imagegallery.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Even gaps between the cells of a grid: spacePx between columns and below each row. Items that
 * span the whole row (list headers) get no gap.
 */
public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpace;
    private int mSpanCount;

    public GridSpacesItemDecoration(int spacePx, int spanCount) {
        mSpace = spacePx;
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int column;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) params;
            if (lp.getSpanSize() >= mSpanCount) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            column = lp.getSpanIndex();
        } else {
            column = parent.getChildAdapterPosition(view) % mSpanCount;
        }
        // 每列左右分到的间距之和相同，各列宽度一致
        outRect.left = column * mSpace / mSpanCount;
        outRect.right = mSpace - (column + 1) * mSpace / mSpanCount;
        outRect.top = 0;
        outRect.bottom = mSpace;
    }
}
