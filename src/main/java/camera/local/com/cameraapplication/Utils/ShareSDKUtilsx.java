/*
 * Opens a share popup. It initializes ShareSDK for the given activity, builds a ShareModel from
 * the title, text and image url, and shows a SharePopupWindow centered over the given view. The
 * shared instance keeps the last activity and popup, so ppResume closes the newest popup and
 * ppDestory stops the SDK for the newest activity.
 */
package camera.local.com.cameraapplication.Utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import camera.local.com.cameraapplication.InfoBean.ShareModel;
import camera.local.com.cameraapplication.dialog.SharePopupWindow;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class ShareSDKUtilsx {
    private static ShareSDKUtilsx mShareSDKUtilsx;
    private Activity mContext;
    private SharePopupWindow share;

    public static ShareSDKUtilsx getInstance() {
        if (mShareSDKUtilsx == null) {
            mShareSDKUtilsx = new ShareSDKUtilsx();
        }
        return mShareSDKUtilsx;
    }
    /**
     * 分享接口
     *
     * @param context                context上下文（必须是activity）
     * @param title                  分享的标题
     * @param imageurl               分享的图片url
     * @param text                   分享的内容
     * @param view                   v布局
     * @param platformActionListener 监听器回调
     */
    public void showShare(Activity context, String title, String imageurl, String text, View view, PlatformActionListener platformActionListener) {
        mContext = context;
        ShareSDK.initSDK(mContext);
        share = new SharePopupWindow(mContext);
        share.setPlatformActionListener(platformActionListener);
        ShareModel model = new ShareModel();
        model.setImageUrl(imageurl);//网络图片url
        model.setText(text);   //分享文本
        model.setTitle(title);  //分享标题
        // The image url doubles as the share link, so the shared link points at the image.
        model.setUrl(imageurl);
        share.initShareParams(model);
        share.showShareWindow();
        share.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Dismisses only the popup from the latest showShare call; popups it replaced are no longer
     * reachable.
     */
    public void ppResume() {
        if (share != null) {
            share.dismiss();
        }
    }

    /**
     * Does nothing before the first showShare, because mContext is still null then.
     */
    public void ppDestory() {
        if (mContext != null) {
            ShareSDK.stopSDK(mContext);
        }
    }
}
