/*
 * A LoadingDialog whose Builder carries only a message; create() passes it to setTitle, which
 * replaces the spinner's label text. If setMessage was never called, null is passed on and the
 * label shows nothing.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;

/**
 * 删除中对话框：转圈加提示文字
 */
public class DeleteDialog extends LoadingDialog {

    public DeleteDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DeleteDialog create() {
            DeleteDialog dialog = new DeleteDialog(context);
            dialog.setTitle(message);
            return dialog;
        }
    }
}
