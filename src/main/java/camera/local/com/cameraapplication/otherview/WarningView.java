/*
 * A full-width PopupWindow whose content is built in code: a bold title, grey content text and a
 * right-aligned confirm button on a white background. Callers set the texts and, optionally, a
 * click listener, then showPopupWindow anchors it below a given view. Pressing the button always
 * dismisses the popup before calling the listener.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 警告弹窗：显示在标题栏下方，标题、内容和一个确定按钮
 */
public class WarningView extends PopupWindow {

    private TextView mTitleView;
    private TextView mContentView;
    private View.OnClickListener mOnClickListener;

    public WarningView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density + .5f);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half the other sides, so 8dp when padding is 16dp.
        root.setPadding(padding, padding, padding, padding / 2);
        root.setBackgroundColor(Color.WHITE);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setTextColor(0xFFE53935);
        root.addView(mTitleView);

        mContentView = new TextView(context);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mContentView.setTextColor(Color.DKGRAY);
        mContentView.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(mContentView);

        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so isShowing is already false and a listener
                // that calls showPopupWindow can open it again.
                dismiss();
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT;
        root.addView(confirm, lp);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 点击弹窗外部关闭
        setFocusable(true);
        setOutsideTouchable(true);
        // PopupWindow relies on a background drawable to handle outside touches; a transparent one
        // leaves only the white layout visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setTitleText(String title) {
        mTitleView.setText(title);
    }

    public void setContentText(String content) {
        mContentView.setText(content);
    }

    /**
     * 在 parent 下方显示
     */
    public void showPopupWindow(View parent) {
        // A call while the popup is already showing does nothing.
        if (!isShowing()) {
            // Zero offsets place the popup's top-left corner at the anchor's bottom-left corner.
            showAsDropDown(parent, 0, 0);
        }
    }

    /**
     * 确定按钮点击事件，点击后弹窗先关闭
     */
    public void setOnclickListner(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
}
