/*
 * Stand-in for ShareSDK (not served): cn.sharesdk.wechat.friends.Wechat, the WeChat platform. Its
 * account comes from the system properties sharesdk.Wechat.user (openid:nickname) and
 * sharesdk.Wechat.icon.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }
}
