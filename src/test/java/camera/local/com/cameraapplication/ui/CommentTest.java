/*
 * Exercises the comment screen that is reached from a discover feed row, against a stub backend
 * seeded with one comment by Bob on blog 2. Each test taps a row's comment button and builds a
 * CommentActivity from the intent that tap started. It then comments, replies or likes there,
 * closes the screen and delivers its result back to the feed, so the feed row's counters can be
 * checked. Server state is read back through Social.blog to confirm what was stored, not only what
 * was shown.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;

/**
 * The comment screen opened from a feed row: comment, reply, like, and what the row shows on
 * return.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /**
     * Rebuilt by setUp for every test. list is the feed whose rows open the comment screen and
     * later show the returned counts.
     */
    private DiscoverActivity discover;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Social.start(2, 1);
        Social.api("/v2/blog/comment", Social.bobToken, "bid", "2", "comment", "第一条");
        discover = Social.openDiscover();
        list = discover.findViewById(R.id.discover_listview);
    }

    @After
    public void tearDown() {
        // Ends what setUp started, so every test begins from its own Social.start.
        Social.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row's comment button and opens the screen it asks for. */
    private CommentActivity openComments(int position) throws Exception {
        Social.row(list, position).findViewById(R.id.discover_comment_layout).performClick();
        Social.advance(10);
        // peek leaves the started request in the queue, because close later dequeues that same
        // request with getNextStartedActivityForResult to route the result back to the feed.
        Intent intent = Social.parcelled(shadowOf(discover).peekNextStartedActivityForResult().intent);
        return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
    }

    /** Closes the comment screen and hands its result to the feed. */
    private void close(CommentActivity comments) throws Exception {
        comments.findViewById(R.id.back_comm).performClick();
        ShadowActivity shadow = shadowOf(comments);
        ShadowActivity.IntentForResult started = shadowOf(discover).getNextStartedActivityForResult();
        // receiveResult matches the result to the original request intent, so the request recorded
        // when the screen opened is taken here. The result intent passes through parcelled just as
        // the opening intent did.
        shadowOf(discover).receiveResult(started.intent, shadow.getResultCode(), Social.parcelled(shadow.getResultIntent()));
        // Gives the feed time to apply the returned counts before the row is read.
        Social.advance(10);
    }

    private void send(CommentActivity comments, String text) {
        ((EditText) comments.findViewById(R.id.buttom_bar_edit_text)).setText(text);
        comments.findViewById(R.id.bottom_bar_send_button).performClick();
    }

    @Test
    public void commentAndReplyShownOnReturn() throws Exception {
        CommentActivity comments = openComments(1);
        ListView commentList = (ListView) comments.findViewById(R.id.comment_listview);
        assertEquals("第一条", text(Social.row(commentList, 0), R.id.comment_textview));

        send(comments, "很漂亮");
        // The comment appears only after the server answers, so the list growing from 1 to 2 is
        // polled for.
        assertTrue(Social.until(() -> commentList.getAdapter().getCount() == 2));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals("安妮", text(Social.row(commentList, 1), R.id.comment_name_textview));

        // a tapped row makes the next message a reply to its author
        commentList.performItemClick(Social.row(commentList, 0), 0, 0);
        // Tapping Bob's entry switches the input hint to a reply to Bob, and the next send goes
        // out as that reply.
        EditText edit = (EditText) comments.findViewById(R.id.buttom_bar_edit_text);
        assertEquals("回复：鲍勃", edit.getHint().toString());
        send(comments, "谢谢");
        assertTrue(Social.until(() -> commentList.getAdapter().getCount() == 3));
        assertEquals("安妮 回复 鲍勃", text(Social.row(commentList, 2), R.id.comment_name_textview));
        // The comment counter on the screen's own header reads 3: Bob's original comment, the new
        // comment and the reply.
        assertEquals("3", text(comments.findViewById(R.id.discover_comment_layout), R.id.dicover_comment_textview));
        JsonArray stored = Social.blog("2").getAsJsonArray("comments");
        // The third stored comment holds Bob's id in tuid, which shows the reply target reached
        // the server and not only the display.
        assertEquals(Social.bob, stored.get(2).getAsJsonObject().get("tuid").getAsInt());
        assertEquals("谢谢", stored.get(2).getAsJsonObject().get("comment").getAsString());

        // a tapped commenter avatar leaves the screen as it is
        Social.row(commentList, 0).findViewById(R.id.comment_header_imageview).performClick();
        Social.advance(10);
        // The avatar tap neither adds nor removes entries, so the count is still 3.
        assertEquals(3, commentList.getAdapter().getCount());

        close(comments);
        // The feed row shows the new count only after close has delivered the activity result.
        assertEquals("3", text(Social.row(list, 1), R.id.dicover_comment_textview));
    }

    @Test
    public void commentOnAPostBeyondPageOneOfItsAuthor() throws Exception {
        // Bob posts eleven more: post 2 is on page 2 of his list now
        for (int i = 1; i <= 11; i++) {
            // Even with these eleven posts added, the comment must still be stored, shown as the
            // second entry, and counted as 2 on feed row 1 after close.
            Social.server.addPost(Social.bob, "新照片" + i, Social.jpeg);
        }
        CommentActivity comments = openComments(1);
        ListView commentList = (ListView) comments.findViewById(R.id.comment_listview);
        send(comments, "很漂亮");
        assertTrue(Social.until(() -> commentList.getAdapter().getCount() == 2));
        assertEquals("很漂亮", text(Social.row(commentList, 1), R.id.comment_textview));
        close(comments);
        assertEquals("2", text(Social.row(list, 1), R.id.dicover_comment_textview));
    }

    @Test
    public void likeAndCommentFromCommentScreen() throws Exception {
        CommentActivity comments = openComments(2);
        comments.findViewById(R.id.discover_like_layout).performClick();
        assertTrue(Social.until(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", text(comments.findViewById(R.id.discover_like_layout), R.id.discover_like_textview));
        comments.findViewById(R.id.discover_like_layout).performClick();
        // The second tap is refused with the already-liked toast, and the server keeps exactly one
        // like on blog 1.
        assertTrue(Social.until(() -> "你已经赞过了".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, Social.blog("1").getAsJsonArray("likes").size());
        // a comment in the same visit: the row gets both
        send(comments, "很漂亮");
        ListView commentList = (ListView) comments.findViewById(R.id.comment_listview);
        assertTrue(Social.until(() -> commentList.getAdapter().getCount() == 1));
        close(comments);
        // The like and the comment made in one visit both reach the feed row: each counter reads
        // 1.
        assertEquals("1", text(Social.row(list, 2), R.id.discover_like_textview));
        assertEquals("1", text(Social.row(list, 2), R.id.dicover_comment_textview));
    }
}
