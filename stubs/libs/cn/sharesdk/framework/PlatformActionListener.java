/*
 * Stand-in for ShareSDK (not served): cn.sharesdk.framework.PlatformActionListener, the callback
 * of Platform.showUser and Platform.share.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
