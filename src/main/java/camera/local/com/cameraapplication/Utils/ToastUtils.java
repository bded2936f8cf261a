/*
 * Shows short toasts. showMessage uses the system look. showCustomToast builds a centered rounded
 * dark panel in code, with an optional icon above white text, and swaps it in as the toast's view,
 * converting dp sizes to pixels for the screen density.
 */
package camera.local.com.cameraapplication.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 提示工具类
 */
public class ToastUtils {

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 带图标的提示，iconRes 为 -1 时只显示文字
     */
    public static void showCustomToast(Context context, int iconRes, String msg) {
        // makeText sets the short duration. Its default view is replaced by setView below.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = dp2px(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        // Black at alpha 0xCC, which is 204 of 255, so the panel is about 80% opaque.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(dp2px(context, 8));
        // setBackgroundDrawable works across API levels, where setBackground needs API 16.
        layout.setBackgroundDrawable(bg);

        // -1 is the "no icon" value, since a resource id is never -1.
        if (iconRes != -1) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            int size = dp2px(context, 40);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.bottomMargin = dp2px(context, 8);
            layout.addView(icon, lp);
        }

        TextView text = new TextView(context);
        text.setText(msg);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);

        toast.setView(layout);
        // Centers the toast on screen with no offset, in place of the system's default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel; 8 dp at density 1.33 gives 10.64
        // + 0.5 = 11.14, which becomes 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + .5f);
    }
}
