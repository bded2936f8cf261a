/*
 * Stand-in for ShareSDK (not served): cn.sharesdk.framework.Platform.
 * Not the real sign-in and share service, a plain stand-in that lets the app run. It logs in only
 * the account that a setting gives it, the system property sharesdk.<NAME>.user = "openid:nickname"
 * (plus sharesdk.<NAME>.icon for an icon URL), with a freshly made token; without that setting it
 * reports an error. No network.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    /** Lifetime in seconds of the tokens handed out here. */
    private static final long TOKEN_EXPIRES_IN = 7200;

    private PlatformActionListener mListener;
    private boolean mSSODisable;
    private final PlatformDb mDb = new PlatformDb();

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** Kept only: there is no client app to hand the sign-in to. */
    public void SSOSetting(boolean disable) {
        mSSODisable = disable;
    }

    public boolean isValid() {
        return mDb.isValid();
    }

    public void removeAccount() {
        mDb.clear();
    }

    public PlatformDb getDb() {
        return mDb;
    }

    /**
     * Signs in the configured account and reports its info with ACTION_USER_INFOR. Like the real
     * SDK it calls back on a background thread. account == null means the signed-in user; any other
     * account than the configured one is unknown.
     */
    public void showUser(final String account) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener listener = mListener;
                String[] user = readUser();
                if (user == null) {
                    mDb.clear();
                    if (listener != null) {
                        listener.onError(Platform.this, ACTION_USER_INFOR, notConfigured());
                    }
                    return;
                }
                if (account != null && !account.equals(user[0])) {
                    if (listener != null) {
                        listener.onError(Platform.this, ACTION_USER_INFOR,
                                new IllegalArgumentException(getName() + " 用户不存在: " + account));
                    }
                    return;
                }
                String icon = System.getProperty("sharesdk." + getName() + ".icon");
                mDb.putAccount(UUID.randomUUID().toString(), TOKEN_EXPIRES_IN, user[0], user[1], icon);
                HashMap<String, Object> res = new HashMap<String, Object>();
                res.put("id", user[0]);
                res.put("nickname", user[1]);
                if (icon != null) {
                    res.put("icon", icon);
                }
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
                }
            }
        }, "ShareSDK-" + getName()).start();
    }

    /**
     * Shares with the configured account: completes with ACTION_SHARE and the params echoed back.
     * The callback is posted to the main thread, where the app's share listeners show toasts.
     */
    public void share(final ShareParams params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (readUser() == null) {
                    listener.onError(Platform.this, ACTION_SHARE, notConfigured());
                    return;
                }
                HashMap<String, Object> res = new HashMap<String, Object>();
                if (params != null) {
                    res.put("title", params.getTitle());
                    res.put("text", params.getText());
                    res.put("imageUrl", params.getImageUrl());
                    res.put("url", params.getUrl());
                }
                listener.onComplete(Platform.this, ACTION_SHARE, res);
            }
        });
    }

    /** {openid, nickname} from sharesdk.<NAME>.user, or null when not set. */
    private String[] readUser() {
        String value = System.getProperty("sharesdk." + getName() + ".user");
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        value = value.trim();
        int colon = value.indexOf(':');
        if (colon < 0) {
            return new String[]{value, value};
        }
        return new String[]{value.substring(0, colon), value.substring(colon + 1)};
    }

    private Exception notConfigured() {
        return new IllegalStateException(getName() + " 账号未配置 (sharesdk." + getName() + ".user)");
    }

    /** What share() sends. */
    public static class ShareParams {
        private String mTitle;
        private String mText;
        private String mImageUrl;
        private String mUrl;

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
