/*
 * Exercises PersonActivity, the page opened by tapping an avatar in the discover feed. It covers
 * the photo list, the follows and fans tabs in a ViewPager, the follow button, the pages of
 * followed users, and the header that folds on a drag. In setUp, Bob follows Ann and a new user
 * Carl on the server, then the feed's row 2 avatar is clicked and the page is built from the
 * intent that click started. open waits until the photo list has a real row beyond headers and
 * footers, and tab switches pages without animation. Social supplies the server, users, tokens and
 * clock helpers, and is stopped after each test.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;

/** A person's page opened from a feed avatar: photos, follows and fans, follow, pages of followed users. */
@RunWith(RobolectricTestRunner.class)
public class PersonTest {
    /**
     * Id of the third user, followed by Bob in setUp; followedUsersOpenTheirPages compares it with
     * the uid extra of the page Carl's avatar opens.
     */
    private int carl;
    /**
     * Bob's page, built in setUp and already holding at least one photo row when a test starts.
     */
    private PersonActivity bobPage;

    @Before
    public void setUp() throws Exception {
        Social.start(1, 2);
        carl = Social.server.addUser("13800000003", "pw", "卡尔");
        // Bob follows Ann first and Carl second; the follows tab is later expected to list them in
        // that order.
        Social.api("/account/follow", Social.bobToken, "fuid", "" + Social.ann);
        Social.api("/account/follow", Social.bobToken, "fuid", "" + carl);
        DiscoverActivity discover = Social.openDiscover();
        ListView feed = (ListView) discover.findViewById(R.id.discover_listview);
        // The avatar in row 2 of the feed opens Bob's page, as the photo title checked in
        // photosFollowsAndFans shows.
        Social.row(feed, 2).findViewById(R.id.discover_header_imageview).performClick();
        // Advances 10 ms so the click's queued work runs and the start intent is recorded before
        // it is read.
        Social.advance(10);
        bobPage = open(shadowOf(discover).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        Social.stop();
    }

    private static PersonActivity open(Intent intent) throws Exception {
        // The intent goes through Social.parcelled first, so the page reads its extras as they
        // come out of a parcel, not from the same in-memory object.
        PersonActivity page = Robolectric.buildActivity(PersonActivity.class, Social.parcelled(intent)).setup().get();
        ListView photos = (ListView) page.findViewById(R.id.person_image_list);
        // Loaded means adapter rows minus header and footer views is above zero, so a list that
        // shows only its header does not count.
        assertTrue(Social.until(() -> photos.getAdapter().getCount() > photos.getHeaderViewsCount() + photos.getFooterViewsCount()));
        return page;
    }

    private static ListView tab(PersonActivity page, int index, int listId) throws Exception {
        // the page comes in at once (a smooth scroll moves only as frames are drawn)
        ((ViewPager) page.findViewById(R.id.vp_person)).setCurrentItem(index, false);
        // After the instant switch, 100 ms are advanced so the tab's page can build its list.
        Social.advance(100);
        ListView list = (ListView) page.findViewById(listId);
        // The result of until is not asserted here, and list may be null if the tab's view was not
        // built; callers assert on what comes back.
        Social.until(() -> list != null && list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void photosFollowsAndFans() throws Exception {
        ListView photos = (ListView) bobPage.findViewById(R.id.person_image_list);
        assertEquals("鲍勃的照片1", text(Social.row(photos, 0), R.id.discover_image_name_textview));
        // Bob starts unfollowed, so the header button shows the follow label.
        assertEquals("关注", text(bobPage.findViewById(R.id.fl_person), R.id.person_header_button));
        List<String> follows = TestSupport.visibleTexts(tab(bobPage, 1, R.id.person_attention_listview));
        // The follows tab lists Ann and Carl in the order Bob followed them.
        assertEquals("[安妮, 卡尔]", follows.toString());
        tab(bobPage, 2, R.id.person_fans_listview);
        // Nobody follows Bob yet, so the fans tab shows its empty layout instead of rows.
        assertEquals(View.VISIBLE, bobPage.findViewById(R.id.fans_nobody_layout).getVisibility());
        // back on the photos tab, whose view the pager had dropped: each photo once
        ListView again = tab(bobPage, 0, R.id.person_image_list);
        assertTrue(Social.until(() -> again.getAdapter().getCount() > again.getHeaderViewsCount() + again.getFooterViewsCount()));
        TestSupport.idleFor(1000);
        // Exactly one row after the list is built again: photos loaded twice into the same adapter
        // would give two.
        assertEquals(1, again.getAdapter().getCount() - again.getHeaderViewsCount() - again.getFooterViewsCount());
        // the header folds away: the back button goes with it
        bobPage.closeCordingBar();
        Social.advance(1000);
        assertEquals(1, bobPage.getAppBarState());
        assertEquals(View.GONE, bobPage.findViewById(R.id.back_button).getVisibility());
    }

    @Test
    public void followThenUnfollow() throws Exception {
        TextView button = (TextView) bobPage.findViewById(R.id.person_header_button);
        button.performClick();
        // The label changes only after the server answers, so the test polls instead of asserting
        // right after the click.
        assertTrue(Social.until(() -> "已关注".equals(button.getText().toString())));
        // Asks the server directly, without a token, for Bob's fans; one result shows the follow
        // reached it.
        assertEquals(1, Social.api("/account/fans", null, "uid", "" + Social.bob).getAsJsonArray("results").size());
        // The application's cached list of users followed by the logged-in user must grow to one
        // as well.
        assertTrue(Social.until(() -> CameraApplication.getInstance().getSelfAttentionList().size() == 1));
        // Ann is Bob's only fan, so the logged-in user who pressed follow is Ann.
        assertEquals("[安妮]", TestSupport.visibleTexts(tab(bobPage, 2, R.id.person_fans_listview)).toString());

        button.performClick();
        assertTrue(Social.until(() -> "关注".equals(button.getText().toString())));
        // Unfollowing empties Bob's fans on the server again.
        assertEquals(0, Social.api("/account/fans", null, "uid", "" + Social.bob).getAsJsonArray("results").size());
        // the cached follow list drops Bob too, so his page opens as not followed
        assertTrue(Social.until(() -> CameraApplication.getInstance().getSelfAttentionList().isEmpty()));
    }

    @Test
    public void followedUsersOpenTheirPages() throws Exception {
        ListView follows = tab(bobPage, 1, R.id.person_attention_listview);
        // Carl's avatar (row 1, more than Bob's photos) opens Carl's page
        Social.touch(Social.row(follows, 1).findViewById(R.id.attention_header_imageview));
        // The intent is taken from Bob's page, which started it, and carries Carl's id as a
        // string.
        Intent carlIntent = shadowOf(bobPage).getNextStartedActivity();
        assertEquals("" + carl, carlIntent.getStringExtra(PersonActivity.Discover_Uid_Hanlder));

        // Ann's row opens Ann's page; a like and a comment there both come back to her row
        follows.performItemClick(Social.row(follows, 0), 0, 0);
        PersonActivity annPage = open(shadowOf(bobPage).getNextStartedActivity());
        ListView photos = (ListView) annPage.findViewById(R.id.person_image_list);
        // Ann's page shows the photo titled 安妮的照片2 in row 0.
        assertEquals("安妮的照片2", text(Social.row(photos, 0), R.id.discover_image_name_textview));
        Social.row(photos, 0).findViewById(R.id.discover_comment_layout).performClick();
        Social.advance(10);
        // The comment screen is started for a result, so its result can later be handed back to
        // Ann's page.
        ShadowActivity.IntentForResult started = shadowOf(annPage).getNextStartedActivityForResult();
        // Built from a parcelled copy of the intent, as a real start would deliver it.
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, Social.parcelled(started.intent)).setup().get();
        comments.findViewById(R.id.discover_like_layout).performClick();
        // The like sent from the comment screen is confirmed by a toast once the server answers.
        assertTrue(Social.until(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) comments.findViewById(R.id.buttom_bar_edit_text)).setText("不错");
        comments.findViewById(R.id.bottom_bar_send_button).performClick();
        ListView commentList = (ListView) comments.findViewById(R.id.comment_listview);
        // The sent comment comes back as the list's single row.
        assertTrue(Social.until(() -> commentList.getAdapter().getCount() == 1));
        comments.finish();
        // Robolectric does not deliver a finished activity's result by itself, so the code and
        // parcelled result intent are handed to Ann's page directly.
        shadowOf(annPage).receiveResult(started.intent, shadowOf(comments).getResultCode(),
                Social.parcelled(shadowOf(comments).getResultIntent()));
        Social.advance(10);
        // After the result is processed, Ann's row shows a comment count of 1 and a like count of
        // 1.
        assertEquals("1", text(Social.row(photos, 0), R.id.dicover_comment_textview));
        assertEquals("1", text(Social.row(photos, 0), R.id.discover_like_textview));
    }

    /** A finger drag on the list by dy pixels, in steps of 10, from the middle of its view at. */
    private static void drag(ListView list, View at, int dy) {
        int[] from = new int[2];
        int[] origin = new int[2];
        at.getLocationInWindow(from);
        list.getLocationInWindow(origin);
        // Coordinates are relative to the list: the view's window position minus the list's, plus
        // half the view's size. For example, a 200x50 view at (100, 400) in a list at (0, 300)
        // gives x 200, y 125.
        float x = from[0] - origin[0] + at.getWidth() / 2f;
        float y = from[1] - origin[1] + at.getHeight() / 2f;
        // All events share this down time, with event times offset from it.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move per 10 pixels, 10 ms apart, in the sign of dy. A dy of 60 gives moves at
        // offsets 10 to 60, and a dy of -60 gives -10 to -60. With |dy| under 10, no move is sent.
        for (int d = 10; d <= Math.abs(dy); d += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y + Integer.signum(dy) * d, 0));
        }
        // The up comes at the full dy, 500 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        // A second is advanced so the header's animation and state changes settle before the
        // caller checks.
        Social.advance(1000);
    }

    @Test
    public void dragDownKeepsTheHeaderDragUpFoldsIt() throws Exception {
        ListView photos = (ListView) bobPage.findViewById(R.id.person_image_list);
        // the finger goes down on the post's title, which takes no touch of its own
        drag(photos, Social.row(photos, 0).findViewById(R.id.discover_image_name_textview), 60);
        // A downward drag leaves the header open, with state 0 and the back button shown.
        assertEquals(0, bobPage.getAppBarState());
        assertEquals(View.VISIBLE, bobPage.findViewById(R.id.back_button).getVisibility());
        drag(photos, Social.row(photos, 0).findViewById(R.id.discover_image_name_textview), -60);
        // The same drag upward by 60 pixels folds the header to state 1.
        assertEquals(1, bobPage.getAppBarState());
    }
}
