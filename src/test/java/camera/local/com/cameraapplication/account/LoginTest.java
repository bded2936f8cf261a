/*
 * Drives the login and registration screens under Robolectric against the ServerStub held by
 * Accounts.App, and checks two kinds of result. One is what the user sees: toasts, the loading
 * dialog, whether the activity finishes, and which page a WebView loaded. The other is server
 * state, read back directly through Accounts.call. Each test types into EditTexts by view id,
 * clicks a button, then polls with TestSupport.idleUntil because replies arrive later, off the
 * click. setUp wipes the sdcard and takes the server. tearDown stops the server and resets the
 * static Wi-Fi flag and the QQ user property, so each test starts from the same defaults. Some
 * tests stop the server or answer through Accounts.answer to make the app's requests fail.
 */
package camera.local.com.cameraapplication.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.ui.LoginActivity;
import camera.local.com.cameraapplication.ui.MyProfileActivity;
import camera.local.com.cameraapplication.ui.RegisterActivity;
import camera.local.com.cameraapplication.ui.WebviewActivity;
import serverstub.ServerStub;

/** Register with an SMS code, read the terms, log in by phone or QQ, and the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Accounts.App.class)
public class LoginTest {
    private ServerStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.cleanSdcard();
        app = RuntimeEnvironment.getApplication();
        // The same instance the application class holds, so users added here are the ones the
        // app's own requests find.
        server = Accounts.App.server;
    }

    @After
    public void tearDown() {
        server.stop();
        // refusalsShowTheirMessage sets this static flag to true; resetting it keeps the next test
        // from seeing Wi-Fi as connected.
        Utils.isWifiConnect = false;
        // The QQ login tests pass the QQ user through this property. With it cleared, a QQ click
        // finds no user, which refusalsShowTheirMessage relies on to get the login_fail toast.
        System.clearProperty("sharesdk.QQ.user");
        TestSupport.cleanSdcard();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Looks only at the latest toast, so an older toast with the same text does not count. If no
     * toast has been shown yet, equals(null) gives false.
     */
    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsCodeRegistersAndTermsOpen() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.register_mobile_edittext, "13800000001");
        Button getCode = (Button) reg.findViewById(R.id.register_getcode_button);
        getCode.performClick();
        // Polls until the button is disabled, which shows the click was accepted; its label then
        // starts with the pleast_wait text.
        assertTrue(TestSupport.idleUntil(() -> !getCode.isEnabled(), 10000));
        assertTrue(getCode.getText().toString().startsWith(reg.getString(R.string.pleast_wait)));
        // Reads the code the server issued for this number and types it as the user would.
        String code = server.lastCode("13800000001");

        type(reg, R.id.register_code_edittext, code);
        type(reg, R.id.register_password_edittext, "secret1");
        type(reg, R.id.register_nickname_edittext, "小明");
        reg.findViewById(R.id.register_button).performClick();
        assertTrue(TestSupport.idleUntil(() -> toast("注册成功"), 10000));
        // Logs in straight against the server with the new credentials, which proves the account
        // and password were stored. Status 1 is treated as success here, as in the other tests.
        JSONObject login = Accounts.call("/account/login", null, "mobile=13800000001&password=secret1");
        assertEquals(1, login.getInt("status"));
        // After a successful registration the server no longer holds a code for the number.
        assertNull(server.lastCode("13800000001"));

        String[] pages = {"UserServicePolicy.html", "UserPrivacyPolicy.html"};
        int[] links = {R.id.service_protocol_textview, R.id.private_protocol_textview};
        for (int i = 0; i < 2; i++) {
            reg.findViewById(links[i]).performClick();
            Intent intent = shadowOf(reg).getNextStartedActivity();
            WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
            assertEquals("file:///android_asset/" + pages[i],
                    shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
            assertTrue(new String(Accounts.read(app.getAssets().open(pages[i])), "UTF-8").contains("</html>"));
        }
    }

    @Test
    public void phoneLoginStoresTokenAndLoadsProfile() throws Exception {
        // Two users, and a follow from the first to the second, so the app's follow list should
        // come back with exactly one entry.
        int uid = server.addUser("13800000002", "secret2", "小红");
        int other = server.addUser("13800000003", "pw", "小刚");
        Accounts.call("/account/follow", server.newToken(uid), "fuid=" + other);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_account_edittext, "13800000002");
        type(login, R.id.login_password_edittext, "secret2");
        login.findViewById(R.id.login_button).performClick();
        // A finishing LoginActivity is the sign of a successful login; 15 s allows for the login
        // request plus the profile and follow loads.
        assertTrue(TestSupport.idleUntil(login::isFinishing, 15000));

        // Accounts.token() reads the token the app stored. The server maps it back to this uid, so
        // the stored token belongs to the logged-in user.
        assertEquals(uid, Accounts.call("/account/profile", Accounts.token(), null)
                .getJSONObject("results").getInt("uid"));
        CameraApplication camera = (CameraApplication) app;
        assertEquals(uid, camera.getProfileBean().uid);
        assertEquals(1, camera.getSelfAttentionList().size());
        assertEquals("小刚", camera.getSelfAttentionList().get(0).getNickname());
        // The login must also have sent a broadcast with this action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.provider.Login.BroadCast.Receiver".equals(i.getAction())));
        // A freshly built profile screen shows the nickname from the profile the application
        // loaded.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("小红", ((TextView) profile.findViewById(R.id.my_profile_alias_textview)).getText().toString());
    }

    @Test
    public void qqLoginMakesServerAccount() throws Exception {
        // The part after the colon is the nickname the new server account must end up with, as
        // asserted below.
        System.setProperty("sharesdk.QQ.user", "qq-openid-7:QQ小白");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qq_login).performClick();
        assertTrue(TestSupport.idleUntil(login::isFinishing, 15000));

        // The server profile is reached with the token the app stored, and its uid matches the
        // application's profile bean.
        JSONObject profile = Accounts.call("/account/profile", Accounts.token(), null).getJSONObject("results");
        assertEquals("QQ小白", profile.getString("nickname"));
        assertEquals(profile.getInt("uid"), ((CameraApplication) app).getProfileBean().uid);
    }

    @Test
    public void refusalsShowTheirMessage() throws Exception {
        server.addUser("13800000004", "secret4", "小李");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_account_edittext, "13800000004");
        type(login, R.id.login_password_edittext, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password gets the server's refusal as a toast. The screen stays open and no
        // token is stored.
        assertTrue(TestSupport.idleUntil(() -> toast("手机号或密码错误"), 10000));
        assertFalse(login.isFinishing());
        assertNull(Accounts.token());

        type(login, R.id.login_password_edittext, "");
        login.findViewById(R.id.login_button).performClick();
        // No idleUntil here: the message must already be the latest toast when performClick
        // returns, so an empty password is refused before any request is sent.
        assertTrue(toast(login.getString(R.string.ps_cannot_null)));
        // A ten-digit number starting with 2 is refused on the spot with error_tel.
        type(login, R.id.login_account_edittext, "2380000000");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(toast(login.getString(R.string.error_tel)));
        // No QQ user property is set in this test, so the QQ attempt ends in the login_fail toast.
        login.findViewById(R.id.qq_login).performClick();
        assertTrue(TestSupport.idleUntil(() -> toast(login.getString(R.string.login_fail)), 10000));

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.register_mobile_edittext, "13800000005");
        type(reg, R.id.register_password_edittext, "pw");
        type(reg, R.id.register_code_edittext, "000000");
        reg.findViewById(R.id.register_button).performClick();
        // The nickname check also happens on the click itself, before the code is sent to the
        // server.
        assertTrue(toast(reg.getString(R.string.nickname_cannot_null)));
        type(reg, R.id.register_nickname_edittext, "小王");
        reg.findViewById(R.id.register_button).performClick();
        // No code was ever requested for this number, so the server refuses "000000" and its
        // message is shown.
        assertTrue(TestSupport.idleUntil(() -> toast("验证码错误"), 10000));
        // With isWifiConnect true, asking for a code is refused at once with connect_to_three_g,
        // and the server never issues a code.
        Utils.isWifiConnect = true;
        reg.findViewById(R.id.register_getcode_button).performClick();
        assertTrue(toast(reg.getString(R.string.connect_to_three_g)));
        assertNull(server.lastCode("13800000005"));
    }

    @Test
    public void serverDownClosesTheDialogAndLeavesLoggedOut() throws Exception {
        // Stopped before the activity is built, so the login request cannot reach the server; the
        // wait allows up to 20 s for the failure.
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_account_edittext, "13800000006");
        type(login, R.id.login_password_edittext, "pw");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(TestSupport.idleUntil(() -> toast("网络异常"), 20000));
        // The loading dialog must be dismissed once the request fails.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        // QQ authorizes, the server login fails: still logged out
        System.setProperty("sharesdk.QQ.user", "qq-openid-8:QQ小黑");
        login.findViewById(R.id.qq_login).performClick();
        // The first failure already left the same text as the latest toast, so the test waits for
        // a second toast by count instead of comparing text.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 2, 20000));
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        // Even though the QQ side succeeds, the static login flag and the stored token stay unset
        // when the server login fails.
        assertFalse(CameraApplication.isLoginSuccess);
        assertNull(Accounts.token());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noContentRepliesFailWithTheirMessage() throws Exception {
        server.stop();
        // The flag switches the handler's replies partway through the test. An AtomicBoolean makes
        // the change visible to the HTTP server's handler threads.
        AtomicBoolean loginOk = new AtomicBoolean();
        // Every path answers null, which the test treats as a reply with no content. The one
        // exception is /account/login once loginOk is set, which gets a success body carrying
        // token t1.
        HttpServer noContent = Accounts.answer(path -> loginOk.get() && path.equals("/account/login")
                ? "{\"status\":1,\"results\":{\"access_token\":\"t1\",\"expires_in\":\"60\"}}" : null);
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.login_account_edittext, "13800000007");
            type(login, R.id.login_password_edittext, "pw");
            login.findViewById(R.id.login_button).performClick();
            assertTrue(TestSupport.idleUntil(() -> toast("没有数据"), 10000));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // logged in, but no profile comes: the profile request (no screen of its own) fails too
            loginOk.set(true);
            login.findViewById(R.id.login_button).performClick();
            // The second failure shows the same text as the first, so completion is detected by
            // the toast count.
            assertTrue(TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
            assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
            // The token from the login reply is stored even though the profile request that
            // follows fails, and the screen does not finish.
            assertEquals("t1", Accounts.token());
            assertFalse(login.isFinishing());
        } finally {
            // The finally block stops the replacement server even when an assertion fails; a delay
            // of 0 closes it without waiting for open exchanges.
            noContent.stop(0);
        }
    }
}
