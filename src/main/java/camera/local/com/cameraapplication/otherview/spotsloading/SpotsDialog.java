/*
 * A dialog built in code with a title, an indeterminate spinner, a horizontal bar from 0 to 100
 * and a percentage label, stacked vertically and centred. setProgress moves the bar and the label
 * together, reSetTitle replaces the title text, and stopLoading removes the spinner from the
 * layout.
 */
package camera.local.com.cameraapplication.otherview.spotsloading;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 视频下载进度对话框：标题、转圈、百分比进度条
 */
public class SpotsDialog extends Dialog {

    private TextView mTitleView;
    private ProgressBar mLoadingView;
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    public SpotsDialog(Context context) {
        super(context);
        // Requested before the setContentView at the end of the constructor, while the window
        // still accepts feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density + .5f);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        // Keeps the dialog at least 260dp wide, so the bar has room even with a short title.
        root.setMinimumWidth((int) (260 * density + .5f));

        mTitleView = new TextView(context);
        mTitleView.setText("下载中...");
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitleView.setGravity(Gravity.CENTER);
        root.addView(mTitleView);

        mLoadingView = new ProgressBar(context);
        mLoadingView.setIndeterminate(true);
        LinearLayout.LayoutParams loadingLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Half the 20dp padding above and below the spinner separates it from the title and the
        // bar.
        loadingLp.topMargin = padding / 2;
        loadingLp.bottomMargin = padding / 2;
        root.addView(mLoadingView, loadingLp);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 lets setProgress take a percentage directly.
        mProgressBar.setMax(100);
        root.addView(mProgressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mProgressText = new TextView(context);
        mProgressText.setText("0%");
        mProgressText.setGravity(Gravity.CENTER);
        root.addView(mProgressText);

        setContentView(root);
    }

    /**
     * 设置进度百分比（0-100）
     */
    public void setProgress(int percent) {
        // The bar holds the value within its range, while the text shows the percent exactly as
        // passed.
        mProgressBar.setProgress(percent);
        mProgressText.setText(percent + "%");
    }

    public void reSetTitle(String title) {
        mTitleView.setText(title);
    }

    /**
     * 停止转圈动画
     */
    public void stopLoading() {
        // GONE rather than INVISIBLE, so the spinner also stops taking space and the bar moves up.
        mLoadingView.setVisibility(View.GONE);
    }
}
