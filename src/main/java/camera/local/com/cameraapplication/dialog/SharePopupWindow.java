/*
 * Offers QQ and WeChat as share targets in a popup. Call initShareParams to fill the share content
 * from a ShareModel, then showShareWindow to build the buttons and window settings, then show the
 * popup yourself. A button tap hands the stored params to that platform, passes on the result
 * listener and closes the popup.
 */
package camera.local.com.cameraapplication.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import camera.local.com.cameraapplication.InfoBean.ShareModel;
import camera.local.com.cameraapplication.R;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Popup with the share targets (QQ, WeChat). A tap shares the params from initShareParams on that
 * platform; the result goes to the PlatformActionListener.
 */
public class SharePopupWindow extends PopupWindow {
    private Context context;
    private PlatformActionListener platformActionListener;
    /**
     * Stays null until initShareParams runs. A tap sends whatever this holds, so that call must
     * come first.
     */
    private Platform.ShareParams shareParams;

    public SharePopupWindow(Context cx) {
        super(cx);
        context = cx;
    }

    public void setPlatformActionListener(PlatformActionListener platformActionListener) {
        this.platformActionListener = platformActionListener;
    }

    /**
     * Builds fresh params on each call, so the latest ShareModel wins.
     */
    public void initShareParams(ShareModel shareModel) {
        shareParams = new Platform.ShareParams();
        shareParams.setTitle(shareModel.getTitle());
        shareParams.setText(shareModel.getText());
        shareParams.setImageUrl(shareModel.getImageUrl());
        shareParams.setUrl(shareModel.getUrl());
    }

    /**
     * Builds the content; the caller shows it with showAtLocation.
     */
    public void showShareWindow() {
        // Inflated with no parent, so the layout's own root params are ignored; width and height
        // are set on the window below.
        View view = LayoutInflater.from(context).inflate(R.layout.share_popup_layout, null);
        Button qqButton = (Button) view.findViewById(R.id.share_qq_button);
        Button wechatButton = (Button) view.findViewById(R.id.share_wechat_button);
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(QQ.NAME);
            }
        });
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(Wechat.NAME);
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, together with a background drawable, lets a tap
        // outside or the back key close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        // 半透明背景
        setBackgroundDrawable(new ColorDrawable(0x80000000));
    }

    private void share(String name) {
        // When the SDK returns no platform, nothing is shared, but the popup still closes below.
        Platform platform = ShareSDK.getPlatform(name);
        if (platform != null) {
            // The listener is set on the platform right before each share, so results reach the
            // current listener.
            platform.setPlatformActionListener(platformActionListener);
            platform.share(shareParams);
        }
        dismiss();
    }
}
