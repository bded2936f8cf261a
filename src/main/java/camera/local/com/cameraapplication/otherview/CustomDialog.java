/*
 * Builds a dialog whose layout is made in code. Builder collects the title, message, button texts,
 * listeners and an optional progress range, and create() stacks only the parts that were set into
 * a vertical LinearLayout. When progressMax is above zero, a horizontal bar with an "n/max" label
 * is added. The Builder keeps references to these two views, so later setProgress calls update the
 * dialog it last created. Buttons sit right-aligned in one row.
 */
package camera.local.com.cameraapplication.otherview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 自定义对话框：标题、正文、确定/取消按钮；设置了最大进度时显示为进度对话框
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Holds the settings until create(); every setter returns the Builder so calls can be chained.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        // 大于0时显示进度条
        private int progressMax;
        /**
         * Current progress, shown both by the bar and as the text "progress/progressMax".
         */
        private int progress;
        /**
         * The bar and label made by the latest create(); null before create() or when that dialog
         * had no progress range.
         */
        private ProgressBar progressBar;
        private TextView progressText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 设置最大进度，对话框改为进度条形式
         */
        public Builder setProgressMax(int max) {
            this.progressMax = max;
            return this;
        }

        /**
         * 更新进度，create() 之后调用会刷新已显示的进度条
         */
        public Builder setProgress(int progress) {
            this.progress = progress;
            // Before create(), or when the last create() made no bar, only the stored value
            // changes, and the next create() uses it.
            if (progressBar != null) {
                progressBar.setProgress(progress);
                // With progressMax 10 and progress 3 the label reads "3/10".
                progressText.setText(progress + "/" + progressMax);
            }
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, since a window feature can only be requested before
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // Sizes are given in dp and converted to pixels for the screen density; the bottom
            // padding is smaller than the other three sides.
            int padding = dp2px(20);
            root.setPadding(padding, padding, padding, dp2px(12));
            root.setMinimumWidth(dp2px(280));

            // TextUtils.isEmpty treats null and "" alike, so an unset title or message adds no
            // view at all.
            if (!TextUtils.isEmpty(title)) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setPadding(0, 0, 0, dp2px(12));
                root.addView(titleView);
            }

            if (!TextUtils.isEmpty(message)) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                messageView.setPadding(0, 0, 0, dp2px(12));
                root.addView(messageView);
            }

            // Reset first, so a Builder reused for a dialog without progress no longer points at
            // an older dialog's views.
            progressBar = null;
            progressText = null;
            if (progressMax > 0) {
                // This style attribute turns the default spinner into a determinate horizontal bar
                // that shows progress out of max.
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(progressMax);
                progressBar.setProgress(progress);
                root.addView(progressBar, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                progressText = new TextView(context);
                progressText.setText(progress + "/" + progressMax);
                progressText.setGravity(Gravity.RIGHT);
                root.addView(progressText, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            // Button texts are checked against null, not with isEmpty, so an empty string still
            // makes a button with no text.
            if (positiveButtonText != null || negativeButtonText != null) {
                LinearLayout buttons = new LinearLayout(context);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.RIGHT);
                // The negative button is added first, so the positive one ends up rightmost in the
                // right-aligned row.
                if (negativeButtonText != null) {
                    buttons.addView(createButton(dialog, negativeButtonText,
                            negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE));
                }
                if (positiveButtonText != null) {
                    buttons.addView(createButton(dialog, positiveButtonText,
                            positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE));
                }
                root.addView(buttons, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(root);
            return dialog;
        }

        /**
         * 按钮点击交给监听器处理，没有监听器时直接关闭对话框
         */
        private Button createButton(final CustomDialog dialog, String text,
                                    final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(text);
            // The which value lets one listener tell the buttons apart; when a listener is set,
            // the dialog stays open unless the listener dismisses it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }

        private int dp2px(int dp) {
            // Adding 0.5 before truncating rounds to the nearest pixel: 20dp at density 1.33 is
            // 26.6, which becomes 27 rather than 26.
            return (int) (dp * context.getResources().getDisplayMetrics().density + .5f);
        }
    }
}
