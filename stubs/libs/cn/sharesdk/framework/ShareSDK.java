/*
 * Stand-in for ShareSDK (not served): cn.sharesdk.framework.ShareSDK.
 * Not the real sign-in and share service, a plain stand-in that lets the app run. It holds one
 * Platform per name (QQ, Wechat) between initSDK and stopSDK; the accounts come from the system
 * properties sharesdk.<NAME>.user / sharesdk.<NAME>.icon (see Platform). No network.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
    private static final HashMap<String, Platform> mPlatforms = new HashMap<String, Platform>();
    private static Context mContext;

    /** Starts the SDK; a second call keeps the platforms (and their accounts) already made. */
    public static synchronized void initSDK(Context context) {
        if (mContext != null) {
            return;
        }
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mPlatforms.put(QQ.NAME, new QQ());
        mPlatforms.put(Wechat.NAME, new Wechat());
    }

    /** Drops every platform; getPlatform(String) gives null until the next initSDK. */
    public static synchronized void stopSDK() {
        mPlatforms.clear();
        mContext = null;
    }

    public static void stopSDK(Context context) {
        stopSDK();
    }

    /** The Context form starts the SDK first when nobody has (the context is at hand here). */
    public static synchronized Platform getPlatform(Context context, String name) {
        if (mContext == null && context != null) {
            initSDK(context);
        }
        return getPlatform(name);
    }

    /** null for an unknown name or before initSDK. */
    public static synchronized Platform getPlatform(String name) {
        if (mContext == null || name == null) {
            return null;
        }
        return mPlatforms.get(name);
    }
}
