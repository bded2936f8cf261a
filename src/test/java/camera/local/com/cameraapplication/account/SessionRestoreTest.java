/*
 * Checks that the application, when it starts, uses a token already stored in the "Configs" shared
 * preferences to load the profile and follow list without any login. StartedApp's seed sets up the
 * accounts, the follow and the stored token, and the tests only wait for the application's own
 * loading. The second test lets that load finish, then stops the server. It answers every path
 * with a null results body, fetches the follow list again, and expects it emptied.
 */
package camera.local.com.cameraapplication.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.request.Configs;
import camera.local.com.cameraapplication.ui.MyProfileActivity;
import serverstub.ServerStub;

/** The app restores the stored session when it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SessionRestoreTest.StartedApp.class)
public class SessionRestoreTest {

    /** After an earlier login: an account with a follow, its token in Configs. */
    public static class StartedApp extends Accounts.App {
        /**
         * Set while seeding so the test can compare the loaded profile with the account created.
         */
        static int uid;

        @Override
        protected void seed(ServerStub server) throws Exception {
            uid = server.addUser("13800000020", "secret", "老张");
            int other = server.addUser("13800000021", "pw", "老王");
            String token = server.newToken(uid);
            Accounts.call("/account/follow", token, "fuid=" + other);
            // commit writes synchronously, so the token is in the preferences before seed returns.
            getSharedPreferences("Configs", Context.MODE_MULTI_PROCESS).edit()
                    .putString(Configs.KEY_ACCESS_TOKEN, token).commit();
        }
    }

    @After
    public void tearDown() {
        // Stops the server after each test; the test that replaces it stops its own replacement as
        // well.
        Accounts.App.server.stop();
    }

    @Test
    public void startRestoresProfileAndFollows() throws Exception {
        CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
        assertTrue(TestSupport.idleUntil(() -> app.getProfileBean() != null
                && app.getSelfAttentionList().size() == 1, 15000));
        assertEquals(StartedApp.uid, app.getProfileBean().uid);
        assertEquals("老王", app.getSelfAttentionList().get(0).getNickname());
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("老张", ((TextView) profile.findViewById(R.id.my_profile_alias_textview)).getText().toString());
    }

    @Test
    public void nullFollowListLeavesNoFollows() throws Exception {
        CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
        // Waiting for the first load ensures that the empty list seen later comes from the
        // refetch, not from a load that had not yet run.
        assertTrue(TestSupport.idleUntil(() -> app.getSelfAttentionList().size() == 1, 15000));
        // the follow list fetched again (as after a follow) from a server that gives JSON null
        Accounts.App.server.stop();
        // Answers every path with status 1 and JSON null as results.
        HttpServer nullFollows = Accounts.answer(path -> "{\"status\":1,\"results\":null}");
        try {
            app.getFlowList();
            assertTrue(TestSupport.idleUntil(() -> app.getSelfAttentionList().isEmpty(), 15000));
        } finally {
            nullFollows.stop(0);
        }
    }
}
