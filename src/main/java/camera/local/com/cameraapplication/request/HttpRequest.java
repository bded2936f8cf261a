/*
 * Sends the app's account, blog and social requests and downloads images into the device gallery.
 * Each request method picks an endpoint from BaseRequest and either fills a RequestParams body or
 * appends a query string. It then hands the request, with the caller's JsonResponseHandler, to
 * HttpUtilsAsync. Most methods also pass the entries from getAuthorizationParams, which reads the
 * token saved in Configs, so a token must already be stored there. downloadPic instead runs its
 * own AsyncHttpClient, writes the image to DCIM/eyemore, triggers a media scan and reports through
 * DownLoadListener.
 */
package camera.local.com.cameraapplication.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.Utils.BitmapUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.marshalchen.common.commonUtils.urlUtils.HttpUtilsAsync;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public class HttpRequest extends BaseRequest {

	private static HttpRequest single = null;

	private DownLoadListener mDownLoadListenerv;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static HttpRequest getInstance() {
		if (single == null) {
			single = new HttpRequest();
		}
		return single;
	}

	/**
	 * 获取更新
	 * @param mJsonResponseHandler
	 */
	public void upgradeAPK(JsonResponseHandler mJsonResponseHandler) throws FileNotFoundException {
		String url = get_Apk_upgrade;
		RequestParams params = new RequestParams();
		// The version and platform values are fixed here, not taken from the installed package.
		params.put("version", "1003000");
		params.put("platform", "androidphone");

		Set<Map.Entry<String, String>> paramset = getAuthorizationParams().entrySet();
		HttpUtilsAsync.post(url, params, paramset, mJsonResponseHandler);
	}
	/**
	 * 注册获取用户信息
	 * 
	 * @param mobile
	 * @param password
	 * @param code
	 * @param nickName
	 * @param jsonHttpResponseHandler
	 */
	public void registerAccount(String mobile, String password,
			String code, String nickName,
			JsonResponseHandler jsonHttpResponseHandler) {
		RequestParams params = new RequestParams();
		params.put("mobile",mobile);
		params.put("password", password);
		params.put("code", code);
		params.put("nickname", nickName);
		// No authorization entries are sent here, unlike the signed-in calls further down.
		HttpUtilsAsync.post(get_Account_Register_Url, params, jsonHttpResponseHandler);
	}

	/**
	 * 获取验证码
	 * 
	 * @param telePhone
	 *            手机号
	 */
	public void getCode(String telePhone,
			JsonResponseHandler mJsonResponseHandler) {
		String url = get_Api_Code_Url;
		// The phone number is appended unescaped as the mobile query parameter, so 123 yields
		// /api/code?mobile=123. The null second argument means no extra entries are sent.
		url += ("?mobile=" + telePhone);
		HttpUtilsAsync.getHttpURLRequest(url,null,
				mJsonResponseHandler);
	}

	/**
	 * 登录
	 * 
	 * @param mobile
	 *            手机
	 * @param password
	 *            密码
	 */
	public void loginAccount(String mobile, String password,
			JsonResponseHandler mJsonResponseHandler) {
		String url = get_Account_Login_Url;
		RequestParams params = new RequestParams();
		params.put("mobile",mobile);
		params.put("password", password);
		params.put("deviceos", "android");
		// Besides the credentials, the body carries the fixed OS name and the id from
		// CameraApplication.getDeviceId_2.
		params.put("deviceid", CameraApplication.getDeviceId_2());
		HttpUtilsAsync.post(url, params, mJsonResponseHandler);
	}

	/**
	 * 第三方登录
	 */
	public void loginThirdAccount(String type, String openId, String acc_token, String expires_in,
			String nickname, String avator, JsonResponseHandler mJsonResponseHandler) {
		// Sends the third-party id, token, expiry and profile fields plus the same device fields
		// as loginAccount; expires_in is passed through as the caller's string.
		String url = get_Account_Login_T_Url;
		RequestParams params = new RequestParams();
		params.put("type",type);
		params.put("openid", openId);
		params.put("access_token", acc_token);
		params.put("expires_in", expires_in);
		params.put("nickname", nickname);
		params.put("avator", avator);
		params.put("deviceos", "android");
		params.put("deviceid", CameraApplication.getDeviceId_2());
		HttpUtilsAsync.post(url, params, mJsonResponseHandler);

	}

	/**
	 * 退出
	 */
	public void logoutAccount(JsonResponseHandler mJsonResponseHandler) {
		String url = account_Account_Logout_Url;
		HttpUtilsAsync.getHttpURLRequest(url, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 用户中心概况
	 */
	public void getPersonProfile(JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------getPersonProfile");
		String url = get_Account_Profile_Url;
		LogUtils.w("test", "---------getPersonProfile");
		HttpUtilsAsync.getHttpURLRequest(url, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 用户中心自拍列表
	 * 
	 * @param page
	 *            页数
	 * @param sort
	 *            排序方式
	 */
	public void getAccountBlogList(int page, String sort, int uid,
			JsonResponseHandler mJsonResponseHandler) {
		String url = get_Account_Blog_Url;
		// The query string is built by plain concatenation: page 2, sort s and uid 7 give
		// /account/blogs?page=2&sort=s&uid=7, with sort not URL-encoded.
		url += ("?page=" + page + "&sort=" + sort + "&uid=" + uid);
		HttpUtilsAsync.getHttpURLRequest(url, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 获取用户自拍列表
	 * 
	 * @param page
	 *            页数
	 * @param sort
	 *            排序方式
	 */
	public void getPersonBlogList(int page, String sort, int uid,
			JsonResponseHandler mJsonResponseHandler) {
		String url = get_Blog_Url;
		url += ("?page=" + page + "&sort=" + sort + "&uid=" + uid);
		HttpUtilsAsync.getHttpURLRequest(url, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	public void uploadHeaderImage(File headImage,
			JsonResponseHandler mJsonResponseHandler) throws FileNotFoundException {
		String url = account_Account_Update_Avator_Url;
		RequestParams params = new RequestParams();
		// The file goes in the avator field with a fixed image/jpg type and its own name, whatever
		// its real format.
		params.put("avator", headImage,"image/jpg", headImage.getName());
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 上传自拍，图片超过1.5MB时降低压缩质量
	 * 
	 */
	public void uploadPhoto(File photo, String title,
			JsonResponseHandler mJsonResponseHandler) throws FileNotFoundException {
		String url = account_Account_Upload_Photo_Url;
		RequestParams params = new RequestParams();
		params.put("title", title);
		// replaceAll treats its first argument as a regex and swaps every occurrence, so a file
		// named a.eyemore is uploaded as a.jpg.
		String sPhoto = photo.getName().replaceAll("eyemore","jpg");
		LogUtils.e("http", "-------------------uploadPhoto: "+sPhoto);

		// Re-encodes the decoded bitmap into memory at full JPEG quality, so the upload size
		// depends on the pixels rather than on the file on disk.
		Bitmap comp = BitmapFactory.decodeFile(photo.getAbsolutePath());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		comp.compress(Bitmap.CompressFormat.JPEG, 100,  baos);
		// Integer division gives whole KiB against a 1536 KiB limit. A 2,000,000-byte result is
		// 1953 KiB and is re-encoded once at quality 75. A result of 1,572,864 bytes is exactly
		// 1536 KiB and is kept. The second encoding is sent even if it is still over the limit.
		if (baos.toByteArray().length / 1024>1536) {
			// reset discards the first encoding so that the second compress writes from the start
			// instead of appending to it.
			baos.reset();
			LogUtils.d("test","图片压缩次数+1");
			comp.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		}
		try {
			InputStream sbs = new ByteArrayInputStream(baos.toByteArray());
			LogUtils.d("test","----------上传图片: "+baos.toByteArray().length+"  --photo: "+photo.length());
			params.put("image", sbs, sPhoto,"image/jpg");
			baos.close();
			sbs.close();
			HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(), mJsonResponseHandler);
		} catch (IOException e) {
		}
	}



	public void updateProfile(String nickname, int gender,
			JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------updateProfile");
		String url = set_Account_Profile_Url;
		RequestParams params = new RequestParams();
		params.put("nickname", nickname);
		params.put("gender", gender);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 对自拍评论
	 */
	public void sendAccountComment(int bid,String comment,JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------sendAccountComment");
		String url = account_Account_Comment_Url;
		RequestParams params = new RequestParams();
		// Posts to the same /v2/blog/comment path as sendBlogComment, but without a tuid field.
		params.put("bid", bid);
		params.put("comment", comment);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(), mJsonResponseHandler);
	}

	/**
	 * 点赞
	 */
	public void sendAccountLike(int bid,JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------sendAccountLike");
		String url = account_Like_Url;
		RequestParams params = new RequestParams();
		params.put("bid", bid);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(), mJsonResponseHandler);
	}

	/**
	 * 对用户的自拍发表评论
	 * @param bid
	 * @param tuid
	 * @param comment
     * @param mJsonResponseHandler
     */
	public void sendBlogComment(int bid,int tuid,String comment,JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------sendBlogComment");
		String url = send_Comment_Blog_Url;
		RequestParams params = new RequestParams();
		params.put("bid", bid);
		// tuid is the only field that sets this apart from sendAccountComment, which shares the
		// endpoint.
		params.put("tuid", tuid);
		params.put("comment", comment);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 关注用户
	 * @param fuid
	 * @param mJsonResponseHandler
     */
	public void sentAttention(String fuid, JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------sentAttention");
		String url = account_Send_Attention_Url;
		RequestParams params = new RequestParams();
		// fuid is sent as a string, whereas the two list calls below send uid as an int.
		params.put("fuid", fuid);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 关注列表
	 * @param uid
	 * @param mJsonResponseHandler
     */
	public void getAttentionList(int uid, JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------getAttentionList");
		String url = account_Attention_Url;
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}

	/**
	 * 粉丝列表
	 * @param uid
	 * @param mJsonResponseHandler
     */
	public void geFansList(int uid, JsonResponseHandler mJsonResponseHandler) {
		LogUtils.e("http", "-------------------geFansList");
		String url = account_Fans_Url;
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(),
				mJsonResponseHandler);
	}
	

	/**
	 * token
	 */
	public NRequestParams getAuthorizationParams() {
		// Builds fresh entries on each call from the token and expiry saved in Configs, so a newly
		// stored token takes effect on the next request.
		NRequestParams params = new NRequestParams();
		String access_token = Configs.INSTANCE.getString(Configs.KEY_ACCESS_TOKEN,
				null);
		String expires_in = Configs.INSTANCE.getString(Configs.KEY_EXPIRES_IN,
				null);
		// A missing token becomes the text "Bearer null" through string concatenation, and a
		// missing expiry is put as null.
		params.put("Authorization", "Bearer " + access_token);
		params.put("expires_in", expires_in);
		return params;
	}

	/**
	 * 删除个人自拍
	 * @param bid
	 * @param mJsonResponseHandler
     */
	public void deleteMineBlog(String bid,JsonResponseHandler mJsonResponseHandler) {
		String url = account_Account_Delete_Blog;
		RequestParams params = new RequestParams();
		params.put("bid",bid);
		HttpUtilsAsync.post(url, params, getAuthorizationParams().entrySet(), mJsonResponseHandler);
	}

	/**
	 * Makes sure DCIM/eyemore exists under the external storage root, creating parent folders if
	 * needed. It returns the target path with a p_ prefix, so b.jpg maps to DCIM/eyemore/p_b.jpg
	 * there.
	 */
	private String getSaveFileName(String imageName) {

		String file = "DCIM/eyemore/";
		File localFile = new File(Environment.getExternalStorageDirectory() + "/" + file);
		if (!localFile.isDirectory()) {
			localFile.mkdirs();
		}
		return Environment.getExternalStorageDirectory() + "/" + file + "p_" + imageName;
	}

	public void downloadPic(final boolean isSetWaterMark, final Context context, final String url, final DownLoadListener downLoadListener) {
		// When url is null, nothing is sent and no listener call is made.
		if (url != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			// The handler accepts only PNG and JPEG content types, so responses of any other type
			// do not reach onSuccess.
			String[] allowedContentTypes = new String[]{"image/png", "image/jpeg"};
			client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					if (downLoadListener!=null) {
						LogUtils.d("test","下载图片 失败");
						downLoadListener.onFailDownLoadListener("下载失败");
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

					// The name is the text after the last slash, so .../a/b.jpg gives b.jpg. With
					// no slash, lastIndexOf returns -1 and the whole url is used.
					String imageName = url.substring(url.lastIndexOf("/") + 1);
					String tempPath = getSaveFileName(imageName);
					LogUtils.d("test","图片保存地址： "+tempPath);
					LogUtils.d("test","共下载了："+binaryData.length);
					Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
					if (isSetWaterMark) {
						bmp = BitmapUtils.waterMark(context,bmp);
					}
					File file = new File(tempPath);
					// The image is always saved as JPEG at quality 100, even when the server sent
					// PNG, while the p_ name keeps the original extension.
					Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
					int quality = 100;
					OutputStream stream = null;
					try {
						// An earlier download with the same name is deleted first, so the new file
						// replaces it.
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						stream = new FileOutputStream(file);
						bmp.compress(format, quality, stream);
						// The media scan and the success callback both run only when a listener
						// was given; the file is written either way.
						if (downLoadListener!=null) {
							LogUtils.d("test","下载成功");
							MediaScannerConnection.scanFile(context,
									new String[]{tempPath}, null,
									new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(String path, Uri uri) {
											LogUtils.d("test","Finished scanning " + path);
										}
									});

							// Success is reported once compress has returned, before the scan
							// completes and before the stream is closed.
							downLoadListener.onSuccessDownLoadListener();
						}
						stream.close();
					} catch (IOException e) {
						if (downLoadListener!=null) {
							LogUtils.d("test","下载图片 网络异常");
							downLoadListener.onFailDownLoadListener("网络异常");
						}
					}
				}
			});
		}

	}

	/**
	 * Result callback for downloadPic: failure passes a short message text, and success has no
	 * arguments.
	 */
	public interface DownLoadListener{
		void onFailDownLoadListener(String text);
		void onSuccessDownLoadListener();
	}
}
