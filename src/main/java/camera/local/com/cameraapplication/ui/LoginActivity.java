/*
 * Login screen offering two routes: phone number plus password, or QQ/WeChat authorization through
 * ShareSDK. Both routes end in the same server chain. The login call returns access_token and
 * expires_in, which are stored in Configs. The profile is then fetched into CameraApplication and
 * a login broadcast is sent. After that the attention list is loaded into the application's self
 * attention list, and finally success_login_hanlder sets result 2 and finishes. ShareSDK callbacks
 * report through the handler, which also replays a delayed onCancel after each completed
 * authorization. CameraApplication.isLoginSuccess is raised and lowered at several points along
 * these paths. onDestroy removes stored platform accounts, clears pending messages and stops the
 * SDK.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.AttentionBean;
import camera.local.com.cameraapplication.InfoBean.ProfileBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.request.Configs;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    EditText login_account_edittext, login_password_edittext;
    Button login_button, back_button, go_register_button;
    private Platform wechat, qq;
    private Context context;
    /**
     * Value 1 is kept apart from the 1001–1004 codes because the same handler switches on all of
     * them.
     */
    private static final int success_login_hanlder = 1;
    private static final int t_com_hanlder = 1001;
    private static final int t_error_hanlder = 1002;
    private static final int t_cancle_hanlder = 1003;
    private static final int CANCLE_WEBCHAT = 1004;
    /**
     * Recorded in onComplete so the delayed CANCLE_WEBCHAT message can pass the same platform and
     * action to onCancel.
     */
    Platform tempPlatform;
    int tempAction;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper; the activity is
     * created on the main thread, so every case below runs there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case t_com_hanlder:
                    // A completed authorization is only logged here; the real work happens in
                    // onComplete itself.
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                    LogUtils.w("test", "--onComplete  hashMap: " + hashMap);
                    break;

                case t_error_hanlder:
                    Throwable t = (Throwable) msg.obj;
                    LogUtils.w("test", "t_error_hanlder throwable: " + t);
                    ToastUtils.showMessage(LoginActivity.this, LoginActivity.this.getString(R.string.login_fail));
                    break;

                case t_cancle_hanlder:
                    LogUtils.w("test", "t_cancle_hanlder ");
                    break;
                case success_login_hanlder:
                    // Reached only after the attention list request succeeds, so the caller
                    // receives result code 2 only when the whole chain has run.
                    setResult(2);
                    finish();
                    break;
                case CANCLE_WEBCHAT:
                    // msg.obj is the listener that posted this message from its own onComplete.
                    // Calling its onCancel posts t_cancle_hanlder and removes the platform
                    // account.
                    PlatformActionListener mPlatformActionListener = (PlatformActionListener) msg.obj;
                    // tempPlatform is set in onComplete just before this message is posted, so it
                    // is normally non-null here.
                    if (tempPlatform != null) {
                        mPlatformActionListener.onCancel(tempPlatform, tempAction);
                    }
                    break;

            }

        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must run before the ShareSDK.getPlatform calls in onClick and onDestroy; paired with
        // stopSDK at the end of onDestroy.
        ShareSDK.initSDK(this);
        LinearLayout qq_login = (LinearLayout) findViewById(R.id.qq_login);
        LinearLayout wechat_login = (LinearLayout) findViewById(R.id.wechat_login);
        qq_login.setOnClickListener(this);
        wechat_login.setOnClickListener(this);
        login_account_edittext = (EditText) findViewById(R.id.login_account_edittext);
        login_password_edittext = (EditText) findViewById(R.id.login_password_edittext);
        login_button = (Button) findViewById(R.id.login_button);
        back_button = (Button) findViewById(R.id.back_button);
        go_register_button = (Button) findViewById(R.id.go_register_button);
        go_register_button.setOnClickListener(this);
        back_button.setOnClickListener(this);
        login_button.setOnClickListener(this);
        // Kept for the network callbacks, which use it for toasts and the login broadcast.
        context = this;
    }

    @Override
    protected void onDestroy() {
        // Stored QQ and WeChat authorizations are removed, so the next visit must authorize again.
        Platform qzone = ShareSDK.getPlatform(this, QQ.NAME);
        if (qzone.isValid()) {
            qzone.removeAccount();
        }
        Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
        if (wechat.isValid()) {
            wechat.removeAccount();
        }
        if (handler != null) {
            // Drops pending messages, including a CANCLE_WEBCHAT still waiting on its 500 ms
            // delay, so none runs after the activity is gone.
            handler.removeCallbacksAndMessages(null);
        }
        ShareSDK.stopSDK();
        super.onDestroy();
    }

    /** 发起第三方平台授权并获取用户信息 */
    private void authorize(final Platform plat) {
        // A null platform shows the no_allow_login toast and starts no authorization.
        if (plat == null) {
            ToastUtils.showMessage(LoginActivity.this, getString(R.string.no_allow_login));
        } else {
            LogUtils.d("test", "plat: " + plat.getName());
            plat.setPlatformActionListener(new PlatformActionListener() {

                @Override
                public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                    tempPlatform = platform;
                    tempAction = action;
                    Message obtain = Message.obtain();
                    obtain.obj = hashMap;
                    obtain.what = t_com_hanlder;
                    // Posted to the handler, which only logs it; onComplete goes on to read the
                    // token itself.
                    handler.sendMessage(obtain);
                    // Only the user-info action continues to the server login; showUser below
                    // requests exactly that action.
                    if (action == Platform.ACTION_USER_INFOR) {

                        // Values are read from the captured plat's stored data, not from the
                        // callback's platform argument or hashMap.
                        final String accessToken = plat.getDb().getToken(); // 获取授权token
                        final long expiresIn = plat.getDb().getExpiresIn(); // 授权过期时间
                        final String nickname = plat.getDb().getUserName();
                        final String iconUrl = plat.getDb().getUserIcon(); // 用户头像

                        final String userId = plat.getDb().getUserId(); // 用户ID
                        LogUtils.w("test", "userId: " + userId + " iconUrl: " + iconUrl);
                        // Only an empty token takes this branch, because "" + expiresIn always has
                        // at least one digit (0 gives "0").
                        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty("" + expiresIn)) {
                            // 证明是获取失败的
                        } else {// login success
                            // Raised before the server replies; doLogin's failure paths lower it
                            // again.
                            CameraApplication.isLoginSuccess = true;
                            // Hands the request off to the UI thread; the check and the reads
                            // above run wherever ShareSDK calls onComplete.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    doLogin(accessToken, expiresIn, nickname, plat.getName(), userId, iconUrl);
                                }

                            });

                        }
                    }
                    // 延迟调用cancle 那个接口
                    Message mes = Message.obtain();
                    // Sent after every completed action, not only user info. 500 ms later the
                    // handler calls this listener's onCancel, which removes the account.
                    mes.what = CANCLE_WEBCHAT;
                    mes.obj = this;
                    handler.sendMessageDelayed(mes, 500);

                }

                @Override
                public void onError(Platform platform, int action, Throwable throwable) {
                    Message obtain = Message.obtain();
                    obtain.obj = throwable;
                    obtain.what = t_error_hanlder;
                    handler.sendMessage(obtain);
                    LogUtils.e("test", "--onError  throwable: " + throwable + "   platform: " + platform.getName());
                    // Removing the account after an error makes the next attempt authorize from
                    // scratch.
                    platform.removeAccount();
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    Message obtain = Message.obtain();
                    obtain.what = t_cancle_hanlder;
                    handler.sendMessage(obtain);
                    LogUtils.w("test", "--onCancel  : ");
                    platform.removeAccount();
                }
            });
            plat.SSOSetting(true);
            // A null account asks for the authorized user's own info, which completes with
            // ACTION_USER_INFOR.
            plat.showUser(null);
        }

    }

    private void doLogin(String accessToken, long expiresIn, final String nickname, final String plat, String userId,
            final String iconUrl) {
        // "QQ" in any case maps to "qq"; any other platform name, for example Wechat.NAME, maps to
        // "weixin".
        String loginType = "";
        if (plat.equalsIgnoreCase("QQ")) {
            loginType = "qq";
        } else {
            loginType = "weixin";
        }
        HttpRequest.getInstance().loginThirdAccount(loginType, userId, accessToken, "" + expiresIn, nickname,
                iconUrl, new JsonResponseHandler(LoginActivity.this) {
                    @Override
                    public void onSuccess(String results) {
                        // An empty body sets isLoginSuccess false and starts no further request.
                        if (!TextUtils.isEmpty(results)) {
                            try {
                                LogUtils.w("test", "loginAccount success");
                                CameraApplication.isLoginSuccess = true;
                                JSONObject jsonObject = new JSONObject(results);
                                // getString throws JSONException when a key is missing. Both keys
                                // are read before either is stored, so a missing expires_in stores
                                // nothing.
                                String access_token = jsonObject.getString("access_token");
                                String expires_in = jsonObject.getString("expires_in");
                                Configs.INSTANCE.setString("key_access_token", access_token);
                                Configs.INSTANCE.setString("key_expires_in", expires_in);
                                final CameraApplication cameraApplication = (CameraApplication) getApplication();
                                HttpRequest.getInstance().getPersonProfile(new JsonResponseHandler() {

                                    @Override
                                    public void onSuccess(String results) {
                                        LogUtils.d("test", "plat results: " + results);
                                        ProfileBean profileBean = new Gson().fromJson(results, ProfileBean.class);
                                        if (profileBean != null) {
                                            // When the server profile has no avatar, the icon URL
                                            // from the QQ/WeChat account fills it in.
                                            if (TextUtils.isEmpty(profileBean.avator)) {
                                                profileBean.avator = iconUrl;
                                            }
                                            cameraApplication.setProfileBean(profileBean);
                                            CameraApplication.isLoginSuccess = true;
                                            Intent intent = new Intent();
                                            // Other components learn of the login from this
                                            // broadcast; it is sent only when the profile parsed.
                                            intent.setAction("android.provider.Login.BroadCast.Receiver");
                                            context.sendBroadcast(intent);
                                        }

                                        // Runs even when the profile was null, so the activity can
                                        // still finish without a stored profile.
                                        HttpRequest.getInstance().getAttentionList(-1, new JsonResponseHandler() {

                                            @Override
                                            public void onSuccess(String results) {
                                                Type collectionType = new TypeToken<List<AttentionBean>>() {
                                                }.getType();
                                                List<AttentionBean> tempBeanArrayList = new Gson().fromJson(results,
                                                        collectionType);
                                                // Cleared before adding, so a null parse leaves the
                                                // list empty rather than holding a previous user's
                                                // entries.
                                                cameraApplication.getSelfAttentionList().clear();
                                                if (tempBeanArrayList != null) {
                                                    cameraApplication.getSelfAttentionList().addAll(tempBeanArrayList);
                                                }

                                                handler.sendEmptyMessage(success_login_hanlder);
                                            }

                                            @Override
                                            public void onFailure(String error) {
                                                // A failure here only toasts; the activity stays
                                                // open and isLoginSuccess stays true from the login
                                                // step.
                                                ToastUtils.showCustomToast(context, -1, error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        ToastUtils.showCustomToast(context, -1, error);

                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                                CameraApplication.isLoginSuccess = false;
                            }

                        } else {
                            CameraApplication.isLoginSuccess = false;
                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        LogUtils.w("test", "loginAccount error: " + error);
                        // The flag set when the platform authorized is taken back: no server token.
                        CameraApplication.isLoginSuccess = false;
                        ToastUtils.showCustomToast(context, -1, error);

                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.login_button:
                // When Utils.isWifiConnect is set, the password login is refused with a toast
                // before any input is read.
                if (Utils.isWifiConnect) {
                    ToastUtils.showMessage(context, getString(R.string.connect_to_three_g));
                    return;
                }
                final String mobile = login_account_edittext.getText().toString();
                final String password = login_password_edittext.getText().toString();
                // The number is validated before the password, so a bad number is reported even
                // when the password is also empty.
                if (!Utils.isMobileNO(mobile)) {
                    ToastUtils.showMessage(context, getString(R.string.error_tel));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showMessage(context, getString(R.string.ps_cannot_null));
                    return;
                }
                // Same token, profile and attention-list chain as doLogin, but with no avatar
                // fallback from a third-party icon.
                HttpRequest.getInstance().loginAccount(mobile, password, new JsonResponseHandler(LoginActivity.this) {
                    @Override
                    public void onSuccess(String results) {
                        if (!TextUtils.isEmpty(results)) {
                            try {
                                LogUtils.w("test", "loginAccount success");
                                CameraApplication.isLoginSuccess = true;
                                JSONObject jsonObject = new JSONObject(results);
                                String access_token = jsonObject.getString("access_token");
                                String expires_in = jsonObject.getString("expires_in");
                                Configs.INSTANCE.setString("key_access_token", access_token);
                                Configs.INSTANCE.setString("key_expires_in", expires_in);
                                final CameraApplication cameraApplication = (CameraApplication) getApplication();
                                HttpRequest.getInstance().getPersonProfile(new JsonResponseHandler() {

                                    @Override
                                    public void onSuccess(String results) {
                                        ProfileBean profileBean = new Gson().fromJson(results, ProfileBean.class);
                                        if (profileBean != null) {
                                            cameraApplication.setProfileBean(profileBean);
                                            CameraApplication.isLoginSuccess = true;
                                            Intent intent = new Intent();
                                            intent.setAction("android.provider.Login.BroadCast.Receiver");
                                            context.sendBroadcast(intent);
                                        }

                                        HttpRequest.getInstance().getAttentionList(-1, new JsonResponseHandler() {

                                            @Override
                                            public void onSuccess(String results) {
                                                Type collectionType = new TypeToken<List<AttentionBean>>() {
                                                }.getType();
                                                List<AttentionBean> tempBeanArrayList = new Gson().fromJson(results,
                                                        collectionType);
                                                cameraApplication.getSelfAttentionList().clear();
                                                if (tempBeanArrayList != null) {
                                                    cameraApplication.getSelfAttentionList().addAll(tempBeanArrayList);
                                                }
                                                handler.sendEmptyMessage(success_login_hanlder);
                                            }

                                            @Override
                                            public void onFailure(String error) {
                                                ToastUtils.showCustomToast(context, -1, error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        ToastUtils.showCustomToast(context, -1, error);

                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                                CameraApplication.isLoginSuccess = false;
                            }

                        } else {
                            CameraApplication.isLoginSuccess = false;
                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        // Only toasts; unlike the third-party path, isLoginSuccess is not changed
                        // here.
                        ToastUtils.showCustomToast(context, -1, error);
                    }
                });
                break;
            case R.id.go_register_button:
                // Opens registration while this activity stays on the back stack.
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.qq_login:
                // Uses the context-free getPlatform, relying on initSDK having run in onCreate.
                qq = ShareSDK.getPlatform(QQ.NAME);
                authorize(qq);
                break;
            case R.id.wechat_login:
                wechat = ShareSDK.getPlatform(Wechat.NAME);
                authorize(wechat);
                break;

            default:
                break;
        }

    }

}
