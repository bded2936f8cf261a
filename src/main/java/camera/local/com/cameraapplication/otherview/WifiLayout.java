/*
 * A horizontal, clickable status label: a single TextView whose left compound drawable is a round
 * dot. haveNoWifi switches the dot colour and the text between the connected and disconnected
 * states, and init starts it in the disconnected state.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题栏上的相机连接状态：圆点加文字，绿色为已连接，灰色为未连接
 */
public class WifiLayout extends LinearLayout {

    private static final int COLOR_CONNECTED = 0xFF4CAF50;
    private static final int COLOR_DISCONNECTED = 0xFF9E9E9E;

    private GradientDrawable mDot;
    private TextView mStateText;

    public WifiLayout(Context context) {
        super(context);
        init(context);
    }

    public WifiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WifiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        float density = context.getResources().getDisplayMetrics().density;
        // The dot diameter is 10dp rounded to pixels, for example 20 at density 2.0.
        int size = (int) (10 * density + .5f);

        mDot = new GradientDrawable();
        mDot.setShape(GradientDrawable.OVAL);
        // setSize gives the shape an intrinsic size, which setCompoundDrawablesWithIntrinsicBounds
        // uses as the dot's bounds.
        mDot.setSize(size, size);

        mStateText = new TextView(context);
        mStateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mStateText.setTextColor(0xFFFFFFFF);
        mStateText.setCompoundDrawablePadding((int) (4 * density + .5f));
        addView(mStateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        haveNoWifi(false);
    }

    /**
     * 切换显示状态：true 已连接相机，false 未连接
     */
    public void haveNoWifi(boolean isConnected) {
        mDot.setColor(isConnected ? COLOR_CONNECTED : COLOR_DISCONNECTED);
        // The same mDot instance is set each time, after its colour changes, so the text always
        // carries one dot of the size set in init.
        mStateText.setCompoundDrawablesWithIntrinsicBounds(mDot, null, null, null);
        mStateText.setText(isConnected ? "已连接" : "未连接");
    }
}
