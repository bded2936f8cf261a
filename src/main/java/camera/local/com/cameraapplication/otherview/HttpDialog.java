/*
 * Adds nothing to CustomDialog: its Builder inherits every setter, and create() still returns a
 * plain CustomDialog.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;

/**
 * 网络提示对话框：一段提示文字和一个确定按钮（CustomDialog 不设标题和取消按钮）
 */
public class HttpDialog extends CustomDialog {

    public HttpDialog(Context context) {
        super(context);
    }

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
