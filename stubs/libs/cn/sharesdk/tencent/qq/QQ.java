/*
 * Stand-in for ShareSDK (not served): cn.sharesdk.tencent.qq.QQ, the QQ platform. Its account
 * comes from the system properties sharesdk.QQ.user (openid:nickname) and sharesdk.QQ.icon.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }
}
