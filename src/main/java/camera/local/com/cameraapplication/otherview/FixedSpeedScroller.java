/*
 * A Scroller that ignores any duration its caller passes and runs every scroll for mDuration
 * milliseconds, so each scroll it drives takes the same time whatever the distance.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;
import android.widget.Scroller;

/**
 * 固定滑动时长的Scroller，通过反射替换ViewPager的mScroller来控制翻页速度
 */
public class FixedSpeedScroller extends Scroller {

    // 翻页时长（毫秒）
    private int mDuration = 400;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
