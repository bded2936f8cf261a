/*
 * Full-width popup with three image buttons, shown below an anchor view and closed after a delay.
 * showShareWindow rebuilds the content on each call and routes all three buttons to one click
 * listener. The flag field and the Handler together decide whether the delayed message closes the
 * window.
 */
package camera.local.com.cameraapplication.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import camera.local.com.cameraapplication.R;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class SycnPopupWindow extends PopupWindow {
    private PlatformActionListener platformActionListener;
    private Context context;
    private Platform.ShareParams shareParams;

    public SycnPopupWindow(Context cx) {
        context = cx;
    }

    public PlatformActionListener getPlatformActionListener() {
        return platformActionListener;
    }

    public void setPlatformActionListener(PlatformActionListener platformActionListener) {
        this.platformActionListener = platformActionListener;
    }

    public void showShareWindow(View parent, View.OnClickListener clickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.sycn_popup_layout, null);

        AppCompatImageButton ib_syncIcon = ((AppCompatImageButton) view.findViewById(R.id.ib_syncIcon));
        AppCompatImageButton ib_download = ((AppCompatImageButton) view.findViewById(R.id.ib_download));
        AppCompatImageButton ib_trashBox = ((AppCompatImageButton) view.findViewById(R.id.ib_trashBox));

        // One listener serves all three buttons, so it has to branch on the clicked view's id.
        ib_syncIcon.setOnClickListener(clickListener);
        ib_download.setOnClickListener(clickListener);
        ib_trashBox.setOnClickListener(clickListener);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable lets a tap outside close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        setAnimationStyle(R.style.AnimationGreview);

        // 透明背景
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
        // On first show, flag is set and a dismiss is posted after 7000 ms; one still pending from
        // an earlier show, closed by a tap outside, is dropped first.
        if (!isShowing()) {
            flag = true;
            showAsDropDown(parent, 0, 0);
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(0), 7000);
        } else {
            // When the popup is already showing, flag is cleared, and the message queued on the
            // next line is removed right after it, so nothing is left pending to close the window.
            flag = false;
            handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
            //如果为true表示 pop已经显示  则需要将callbackhandler清除
            handler.removeCallbacksAndMessages(null);
        }

    }

    private boolean flag = false;
    /**
     * Built without a Looper argument, the Handler binds to the Looper of the thread that
     * constructs the window, so the window has to be created on a thread that has one, normally
     * the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Message 0 closes the window only while flag is set, then clears any other
                    // queued messages.
                    if (flag) {
                        SycnPopupWindow.this.dismiss();
                    }
                    handler.removeCallbacksAndMessages(null);
                    break;
            }
        }
    };
}
