/*
 * Stand-in for ShareSDK (not served): cn.sharesdk.framework.PlatformDb, the account a Platform
 * holds after showUser (token, expiry, user id, name and icon).
 */
package cn.sharesdk.framework;

public class PlatformDb {
    private String mToken;
    private long mExpiresIn;
    private long mExpiresTime;
    private String mUserId;
    private String mUserName;
    private String mUserIcon;

    synchronized void putAccount(String token, long expiresIn, String userId, String userName, String userIcon) {
        mToken = token;
        mExpiresIn = expiresIn;
        mExpiresTime = System.currentTimeMillis() + expiresIn * 1000;
        mUserId = userId;
        mUserName = userName;
        mUserIcon = userIcon;
    }

    synchronized void clear() {
        putAccount(null, 0, null, null, null);
        mExpiresTime = 0;
    }

    /** A token that is set and not yet expired. */
    synchronized boolean isValid() {
        return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
    }

    public synchronized String getToken() {
        return mToken;
    }

    /** Lifetime of the token in seconds, as handed out at login. */
    public synchronized long getExpiresIn() {
        return mExpiresIn;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized String getUserName() {
        return mUserName;
    }

    public synchronized String getUserIcon() {
        return mUserIcon;
    }
}
