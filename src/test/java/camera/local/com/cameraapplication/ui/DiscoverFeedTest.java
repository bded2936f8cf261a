/*
 * Tests the discover feed shown in a WaterDropListView over a stub backend started with
 * Social.start(6, 6), which serves twelve posts: ten on page 1 and two on page 2. The tests drive
 * the feed through its row views, synthetic touches, broadcasts and dialogs. They check what the
 * UI shows through rows(), toasts and dialog texts, and check what the server holds through
 * Social.blog. Paging, refresh and login reload all depend on the footer being the adapter's last
 * item, which loadMore relies on.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import medusa.theone.waterdroplistview.view.WaterDropListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.request.Configs;

/** The discover tab: feed and paging, preview and save, like, share, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverFeedTest {
    private DiscoverActivity discover;
    private WaterDropListView list;

    @Before
    public void setUp() throws Exception {
        Social.start(6, 6);
        discover = Social.openDiscover();
        list = discover.findViewById(R.id.discover_listview);
    }

    @After
    public void tearDown() {
        Social.stop();
    }

    /**
     * The adapter count includes header and footer views, so both are subtracted, leaving only
     * feed entries: a full first page reads 10.
     */
    private int rows() {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the "加载更多" footer. */
    private void loadMore() {
        // The footer is the adapter's last position. Clicking a view built for that position
        // triggers a load, as the row counts that follow show.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    /** A pull down at the list's top by dy pixels. */
    private void drag(float dy) {
        // All four events share the down time t, so they form one gesture. With dy = 600 the
        // finger starts at y = 10, passes y = 310 and lifts at y = 610.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + dy / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
    }

    @Test
    public void feedShownAndPaged() throws Exception {
        // Page 1 is newest first: Ann's sixth photo is at row 0 and Bob's third photo at row 9.
        assertEquals(10, rows());
        View first = Social.row(list, 0);
        assertEquals("安妮", text(first, R.id.discover_name_textview));
        assertEquals("安妮的照片6", text(first, R.id.discover_image_name_textview));
        assertTrue(text(first, R.id.discover_date_textview).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("鲍勃的照片3", text(Social.row(list, 9), R.id.discover_image_name_textview));

        // load more: page 2 of 2, then the footer goes
        loadMore();
        assertTrue(Social.until(() -> rows() == 12));
        assertEquals("鲍勃的照片1", text(Social.row(list, 11), R.id.discover_image_name_textview));
        loadMore();
        // A second load-more finds no further page, so the footer is removed and the feed stays at
        // 12 rows.
        assertEquals(0, list.getFooterViewsCount());

        // pull to refresh: page 1 again, with what changed on the server
        Social.api("/v2/blog/comment", Social.bobToken, "bid", "12", "comment", "好看");
        Social.row(list, 0);
        drag(600);
        // The refresh counts as done only when page 1 is back to 10 rows and the list no longer
        // reports refreshing.
        assertTrue(Social.until(() -> rows() == 10 && !list.isRefreshing()));
        assertEquals("1", text(Social.row(list, 0), R.id.dicover_comment_textview));
        // The refresh puts back the footer that the exhausted paging had removed.
        assertEquals(1, list.getFooterViewsCount());

        // a login reloads the feed from page 1
        loadMore();
        assertTrue(Social.until(() -> rows() == 12));
        discover.sendBroadcast(new Intent(DiscoverActivity.Login_BroadCast_Receiver));
        Social.advance(3000);
        // The login broadcast drops the second page and brings the feed back to 10 rows. A further
        // second later it is checked again and still holds 10.
        assertTrue(Social.until(() -> rows() == 10));
        Social.advance(1000);
        assertEquals(10, rows());
    }

    @Test
    public void previewAndSaveImage() throws Exception {
        View row = Social.row(list, 0);
        View image = row.findViewById(R.id.discover_imageview);
        // Waits for the row image to load, so the preview opens with a picture in it.
        assertTrue(Social.until(() -> ((ImageView) image).getDrawable() != null));
        image.performClick();
        Social.advance(500);
        View parent = discover.findViewById(R.id.parent);
        // The preview overlay is visible. A long press on its image saves the picture and shows a
        // dialog reporting success.
        assertEquals(View.VISIBLE, parent.getVisibility());
        discover.findViewById(R.id.img).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Social.until(() -> TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("照片保存成功")));
        String url = Social.blog("12").getAsJsonArray("images").get(0).getAsString();
        // The saved file is named p_ followed by the last path segment of the post's first image
        // URL, under DCIM/eyemore.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/eyemore/p_" + url.substring(url.lastIndexOf('/') + 1));
        byte[] data = Files.readAllBytes(saved.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(320, bitmap.getWidth());
        // the watermark is on by default: the bottom right corner got the text
        Bitmap original = BitmapFactory.decodeByteArray(Social.jpeg, 0, Social.jpeg.length);
        // Scans x 250 to 315 and y 214 to 235, which is 66 by 22, or 1452 pixels. It counts the
        // pixels whose red channel differs from the source by more than 80, and more than 20 of
        // them show that text was drawn there.
        int marked = 0;
        for (int x = 250; x < 316; x++) {
            for (int y = 214; y < 236; y++) {
                marked += Math.abs(Color.red(bitmap.getPixel(x, y)) - Color.red(original.getPixel(x, y))) > 80 ? 1 : 0;
            }
        }
        assertTrue(marked > 20);
        Social.advance(600);
        // About 600 ms later the success dialog has closed by itself, and a single tap on the
        // image then hides the preview.
        assertFalse(dialog.isShowing());
        discover.findViewById(R.id.img).performClick();
        Social.advance(500);
        assertEquals(View.GONE, parent.getVisibility());
    }

    @Test
    public void likeAndRepeatLike() throws Exception {
        View row = Social.row(list, 6);
        row.findViewById(R.id.discover_like_layout).performClick();
        assertTrue(Social.until(() -> "1".equals(text(Social.row(list, 6), R.id.discover_like_textview))));
        // Row 6 is blog 6 on the server, which now stores exactly one like.
        assertEquals(1, Social.blog("6").getAsJsonArray("likes").size());
        Social.row(list, 6).findViewById(R.id.discover_like_layout).performClick();
        assertTrue(Social.until(() -> "你已经赞过了".equals(ShadowToast.getTextOfLatestToast())));
        // A repeated like is refused: both the row and the server stay at one like.
        assertEquals("1", text(Social.row(list, 6), R.id.discover_like_textview));
        assertEquals(1, Social.blog("6").getAsJsonArray("likes").size());
    }

    @Test
    public void shareToQq() throws Exception {
        // Only QQ gets an account through this property, which is why the WeChat share below ends
        // in the failure toast.
        System.setProperty("sharesdk.QQ.user", "qq-openid:安妮");
        Social.row(list, 0).findViewById(R.id.discover_share_layout).performClick();
        Social.advance(100);
        // The share button opens a popup window, found as the application's latest one. A
        // successful share closes it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.share_qq_button).performClick();
        assertTrue(Social.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(popup.isShowing());
        // without an account the share fails
        Social.row(list, 0).findViewById(R.id.discover_share_layout).performClick();
        Social.advance(100);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_wechat_button).performClick();
        assertTrue(Social.until(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void deleteOwnPostOnly() throws Exception {
        View own = Social.row(list, 0);
        assertEquals(View.VISIBLE, own.findViewById(R.id.ib_setting).getVisibility());
        // The settings button appears only on the user's own posts: row 0 is Ann's and row 6 is
        // Bob's.
        assertEquals(View.GONE, Social.row(list, 6).findViewById(R.id.ib_setting).getVisibility());
        Social.row(list, 0).findViewById(R.id.ib_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("确定删除作品？"));
        dialog.findViewById(R.id.bt_pos).performClick();
        assertTrue(Social.until(() -> rows() == 9));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("安妮的照片5", text(Social.row(list, 0), R.id.discover_image_name_textview));
        // Confirming removes blog 12 from both the list and the server, so Ann's fifth photo moves
        // up to row 0.
        assertNull(Social.blog("12"));
        // a post gone from the server (deleted elsewhere): the error shows and the row stays
        Social.api("/v2/blog/delete", Social.server.newToken(Social.ann), "bid", "11");
        Social.row(list, 0).findViewById(R.id.ib_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pos).performClick();
        assertTrue(Social.until(() -> "作品不存在".equals(ShadowToast.getTextOfLatestToast())));
        // The failed delete leaves the row count at 9.
        assertEquals(9, rows());
    }

    @Test
    public void loadMoreAfterANetworkFailure() throws Exception {
        Social.server.stop();
        loadMore();
        // With the server stopped, the load ends in a network-error toast, waited on for up to 20
        // s, and page 1 keeps its 10 rows.
        assertTrue(TestSupport.idleUntil(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(10, rows());
        // the network is back: the next load-more brings page 2
        Social.start(6, 6);
        loadMore();
        // The next load after the restart brings page 2 (12 rows, Bob's first photo last), so the
        // failed attempt did not move the paging past it.
        assertTrue(Social.until(() -> rows() == 12));
        assertEquals("鲍勃的照片1", text(Social.row(list, 11), R.id.discover_image_name_textview));
    }

    @Test
    public void likeOnASessionTheServerEnded() throws Exception {
        // The app's current token is logged out on the server only. The app still holds the token,
        // so its next like is answered with the login prompt.
        Social.api("/account/logout", Configs.INSTANCE.getString(Configs.KEY_ACCESS_TOKEN, null));
        Social.row(list, 6).findViewById(R.id.discover_like_layout).performClick();
        assertTrue(Social.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("0", text(Social.row(list, 6), R.id.discover_like_textview));
        // Neither the row nor the server counts the rejected like.
        assertEquals(0, Social.blog("6").getAsJsonArray("likes").size());
    }

    @Test
    public void closedScreenNoLongerHearsLogins() throws Exception {
        ActivityController<DiscoverActivity> second = Robolectric.buildActivity(DiscoverActivity.class).setup();
        long open = loginReceivers();
        second.destroy();
        // The second screen registers its own receiver. Destroying it must remove exactly that
        // one, so the count drops by one while the first screen's receiver stays.
        assertEquals(open - 1, loginReceivers());
    }

    /**
     * Counts the receivers of type DiscoverActivity.LoginBroadCastReceiver registered on the
     * application, across all open screens.
     */
    private static long loginReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof DiscoverActivity.LoginBroadCastReceiver).count();
    }
}
