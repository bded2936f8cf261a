/*
 * Holds the server endpoint addresses as static string constants, each built by appending a path
 * to one base address. HttpRequest extends this class and reads these constants directly when it
 * builds each request, so every call targets the same server.
 */
package camera.local.com.cameraapplication.request;

/**
 * Two of the constants, the blog comment URL and the send-comment URL, resolve to the same
 * /v2/blog/comment path.
 */
public class BaseRequest {
    /**
     * Base address for every endpoint below, read from the server.url system property with a fixed
     * fallback. The endpoint constants are concatenated once, during class initialization. The
     * property must therefore be set before this class is first touched, because changing it later
     * leaves the built URLs as they were.
     */
    private static final String Server_Url = System.getProperty("server.url", "http://203.0.113.10:8081");

    private static final String Server_Url_test = "http://203.0.113.20:8082";

    /**
     * 注册
     */
    public static final String get_Account_Register_Url = Server_Url
            + "/account/register";

    /**
     * 请求验证码
     */
    public static final String get_Api_Code_Url = Server_Url + "/api/code";

    /**
     * 登录
     */
    public static final String get_Account_Login_Url = Server_Url
            + "/account/login";

    /**
     * 第三方登录
     */
    public static final String get_Account_Login_T_Url = Server_Url
            + "/v2/oauth/login";

    /**
     * 退出
     */
    public static final String account_Account_Logout_Url = Server_Url
            + "/account/logout";

    /**
     * 用户中心概况
     */
    public static final String get_Account_Profile_Url = Server_Url
            + "/account/profile";

    /**
     * 用户中心自拍列表
     */
    public static final String get_Account_Blog_Url = Server_Url
            + "/account/blogs";

    /**
     * 设置用户资料
     */
    public static final String set_Account_Profile_Url = Server_Url
            + "/account/update-profile";

    /**
     * 更新账户图像
     */
    public static final String account_Account_Update_Avator_Url = Server_Url
            + "/account/update-avator";

    /**
     * 上传照片
     */
    public static final String account_Account_Upload_Photo_Url = Server_Url
            + "/account/upload";

    /**
     * 点赞
     */
    public static final String account_Like_Url = Server_Url
            + "/account/like";

    /**
     * 自拍评论
     */
    public static final String account_Account_Comment_Url = Server_Url
            + "/v2/blog/comment";

    /**
     * 删除自拍
     */
    public static final String account_Account_Delete_Blog = Server_Url
            + "/v2/blog/delete";

    /**
     * 获取自拍列表
     */
    public static final String get_Blog_Url = Server_Url + "/v2/blog/list";

    /**
     * 发表对用户自拍的评论
     */
    public static final String send_Comment_Blog_Url = Server_Url
            + "/v2/blog/comment";

    /**
     * 发表关注用户
     */
    public static final String account_Send_Attention_Url = Server_Url
            + "/account/follow";

    /**
     * 获取用户关注列表
     */
    public static final String account_Attention_Url = Server_Url
            + "/account/follows";

    /**
     * 获取用户粉丝列表
     */
    public static final String account_Fans_Url = Server_Url
            + "/account/fans";

    /**
     * 获取更新
     */
    public static final String get_Apk_upgrade = Server_Url + "/v2/app/upgrade";
}
