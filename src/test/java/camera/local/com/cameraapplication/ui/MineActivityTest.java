/*
 * Drives the mine tab of MainActivity against a ServerStub taken from the TestSupport.Fixture
 * rule. Logged out, the tab shows the login prompt but no profile entry. The test then writes an
 * access token for a stub user into Configs and reopens the tab. That makes the app fetch the
 * profile into CameraApplication, and the user's name shows when the tab is shown again. The
 * opened helper clicks a view and returns the class name from the intent that the click started.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.request.Configs;
import serverstub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    /**
     * Takes the next started intent from the activity's shadow, so each call uses up one recorded
     * intent and later calls see only newer starts.
     */
    private static String opened(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mineTabLeadsToLoginSettingsAndOwnPages() throws Exception {
        ServerStub server = tmp.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine_layout).performClick();
        assertEquals("4", main.getTabHost().getCurrentTabTag());
        MineActivity mine = TestSupport.openTab(main);

        // logged out: only the login entry and the settings
        assertTrue(TestSupport.visibleTexts(mine).contains("请先登录"));
        assertFalse(TestSupport.visibleTexts(mine).contains("个人资料"));
        // Both entries are checked while logged out, as the login button and the settings entry
        // are all the page offers then.
        assertEquals(LoginActivity.class.getName(), opened(mine, R.id.mine_login_button));
        assertEquals(SettingActivity.class.getName(), opened(mine, R.id.mine_setting_textview));

        // logged in on the server: the page fetches the profile and shows it when shown again
        int uid = server.addUser("13800000001", "secret1", "小明");
        Configs.INSTANCE.setString(Configs.KEY_ACCESS_TOKEN, server.newToken(uid));
        // This first reopen after the token is set is what starts the profile fetch; the name
        // shows only on a later opening, once the bean is filled.
        TestSupport.openTab(main);
        // Idles up to 10000 ms for the asynchronous fetch to set the application's profile bean.
        assertTrue(TestSupport.idleUntil(() -> CameraApplication.getInstance().getProfileBean() != null, 10000));
        // Opening the tab again makes the page read the profile now held by the application,
        // replacing the logged-out view.
        mine = TestSupport.openTab(main);
        assertTrue(TestSupport.visibleTexts(mine).contains("小明"));
        assertFalse(TestSupport.visibleTexts(mine).contains("请先登录"));
        // no avatar: the placeholder shows
        assertNotNull(((ImageView) mine.findViewById(R.id.mine_header_imageview)).getDrawable());
        assertEquals(MyProfileActivity.class.getName(), opened(mine, R.id.mine_profile_textview));
        mine.findViewById(R.id.mine_person_textview).performClick();
        Intent person = shadowOf(mine).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        // The person page gets the stub user's numeric id as a string extra under
        // PersonActivity.Discover_Uid_Hanlder, e.g. uid 1 arrives as "1".
        assertEquals(String.valueOf(uid), person.getStringExtra(PersonActivity.Discover_Uid_Hanlder));
    }
}
