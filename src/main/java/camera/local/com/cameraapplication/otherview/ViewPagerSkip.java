/*
 * A horizontal strip of equal-width text tabs linked to a ViewPager in both directions. Tapping a
 * tab calls setCurrent, which recolours the tabs and moves the pager; the pager's onPageSelected
 * calls setCurrent back, so the tabs follow swipes. mCurrent is the shared state: updateItems
 * colours the tabs from it, and dispatchDraw draws a bar under that tab. setViewPager only stores
 * the pager, so swipes reach onPageSelected only if this view is also registered as the pager's
 * listener.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 照片/视频切换标签：点击标签切换ViewPager页面，页面切换时高亮对应标签并在下方画指示线
 */
public class ViewPagerSkip extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final int COLOR_SELECTED = 0xFFE53935;
    private static final int COLOR_NORMAL = Color.GRAY;

    private ViewPager mViewPager;
    /**
     * Index of the highlighted tab; if it is past the last tab, nothing is highlighted and no bar
     * is drawn.
     */
    private int mCurrent = 0;
    private Paint mIndicatorPaint = new Paint();
    private int mIndicatorHeight;

    public ViewPagerSkip(Context context) {
        super(context);
        init(context);
    }

    public ViewPagerSkip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewPagerSkip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // Marks the layout as one that draws content of its own, since it adds an indicator on top
        // of its children.
        setWillNotDraw(false);
        // Indicator thickness is 2dp rounded to pixels, for example 6 at density 3.0.
        mIndicatorHeight = (int) (2 * context.getResources().getDisplayMetrics().density + .5f);
        mIndicatorPaint.setColor(COLOR_SELECTED);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * 设置标签文字，每个文字一个标签
     */
    public void setItems(List<String> items) {
        // Old tabs are removed first, so calling this again replaces the set instead of appending
        // to it.
        removeAllViews();
        int padding = (int) (8 * getResources().getDisplayMetrics().density + .5f);
        for (int i = 0; i < items.size(); i++) {
            TextView item = new TextView(getContext());
            item.setText(items.get(i));
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            item.setPadding(padding, padding, padding, padding);
            // Copied into a final local so that each click listener keeps its own tab index.
            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrent(index);
                }
            });
            // Width 0 with weight 1 splits the strip equally: three tabs each take a third.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Applies the current selection to the new tabs; mCurrent is not reset, so it carries over
        // from before.
        updateItems();
    }

    /**
     * 选中第 index 个标签，ViewPager 不在该页时一并切换
     */
    public void setCurrent(int index) {
        mCurrent = index;
        updateItems();
        // Skipped when the pager already shows that page, which stops the call that comes back
        // through onPageSelected from setting the page again.
        if (mViewPager != null && mViewPager.getAdapter() != null
                && mViewPager.getCurrentItem() != index) {
            mViewPager.setCurrentItem(index);
        }
    }

    private void updateItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == mCurrent);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == mCurrent ? COLOR_SELECTED : COLOR_NORMAL);
            }
        }
        // Redraws the view so that dispatchDraw moves the indicator under the new tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The bounds check covers an empty strip and an index outside the tab count.
        if (mCurrent >= 0 && mCurrent < getChildCount()) {
            View child = getChildAt(mCurrent);
            // The bar spans the selected child's left and right edges along the bottom of the
            // strip and is mIndicatorHeight pixels tall.
            canvas.drawRect(child.getLeft(), getHeight() - mIndicatorHeight,
                    child.getRight(), getHeight(), mIndicatorPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setCurrent(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
