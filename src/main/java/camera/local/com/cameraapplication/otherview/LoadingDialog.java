/*
 * A dialog whose layout is built in its constructor: an indeterminate spinner followed by a text
 * label, laid out horizontally with 20dp padding. setTitle is overridden so the label shows the
 * given title.
 */
package camera.local.com.cameraapplication.otherview;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 网络请求时的加载框：转圈加标题文字，setTitle 设置显示的文字
 */
public class LoadingDialog extends Dialog {

    private TextView mTitleView;

    public LoadingDialog(Context context) {
        super(context);
        // Requested before the setContentView at the end of the constructor, because the window
        // accepts feature requests only before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density + .5f);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        root.addView(progressBar);

        mTitleView = new TextView(context);
        mTitleView.setText("加载中...");
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTitleView.setPadding(padding, 0, 0, 0);
        root.addView(mTitleView);

        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // mTitleView is null only until the constructor creates it; the check covers any call made
        // before that point.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }
}
