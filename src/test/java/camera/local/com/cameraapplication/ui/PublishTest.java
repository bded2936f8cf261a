/*
 * Covers publishing a photo from the gallery. setUp renames a generated JPEG into the sdcard image
 * folder as 1001.eyemore, then opens FullScreenImageGalleryActivity at position 0 and checks that
 * its share button passes that file's path. It then builds ShareActivity from that intent and
 * types a caption. Each test presses save and checks the toast, whether the screen finishes, and
 * whether Social.blog finds a blog with id 2 on the server. tearDown clears Utils.isWifiConnect,
 * which onCameraWifiExplains sets, because the static flag would otherwise carry into later tests.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.request.Configs;
import camera.local.com.imagegallery.activities.FullScreenImageGalleryActivity;

/** Publishing a camera photo: the gallery's share button, the caption, the upload, the feed. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    /**
     * The share screen built in setUp, with the caption already typed.
     */
    private ShareActivity share;

    @Before
    public void setUp() throws Exception {
        Social.start(1, 0);
        File dir = new File(TestSupport.SDCARD, "image");
        // jpegs writes one 320x240 picture named p000.jpg and returns its folder; the rename gives
        // it the .eyemore name whose path the gallery passes on.
        new File(TestSupport.jpegs(dir, 1, 320, 240), "p000.jpg").renameTo(new File(dir, "1001.eyemore"));
        // the photo screen opens the gallery on a photo
        Intent intent = new Intent().putExtra("position", 0);
        FullScreenImageGalleryActivity gallery = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, intent).setup().get();
        gallery.findViewById(R.id.share_button).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        // The share intent carries the absolute path of the renamed file under the "path" extra.
        assertEquals(new File(dir, "1001.eyemore").getAbsolutePath(), started.getStringExtra("path"));
        share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        ((EditText) share.findViewById(R.id.share_edittext)).setText("今天的晚霞");
    }

    @After
    public void tearDown() {
        Utils.isWifiConnect = false;
        Social.stop();
    }

    @Test
    public void publishedPhotoAppearsInFeed() throws Exception {
        share.findViewById(R.id.head_save_button).performClick();
        // Polls until the share screen finishes itself, which happens once the upload has been
        // answered.
        assertTrue(Social.until(share::isFinishing));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        DiscoverActivity discover = Social.openDiscover();
        ListView list = (ListView) discover.findViewById(R.id.discover_listview);
        // Row 0 of the feed is the new post, with the typed caption and Ann as its author.
        assertEquals("今天的晚霞", ((TextView) Social.row(list, 0).findViewById(R.id.discover_image_name_textview)).getText().toString());
        assertEquals("安妮", ((TextView) Social.row(list, 0).findViewById(R.id.discover_name_textview)).getText().toString());
        // The new post is blog 2 on the server, and its uid is Ann's, the logged-in user.
        assertEquals(Social.ann, Social.blog("2").get("uid").getAsInt());
    }

    @Test
    public void loggedOutOpensLogin() throws Exception {
        // With the token cleared, the app treats the user as logged out.
        Configs.INSTANCE.setString(Configs.KEY_ACCESS_TOKEN, null);
        share.findViewById(R.id.head_save_button).performClick();
        // Waits for the login intent; peek leaves it in place for the getNextStartedActivity check
        // below.
        assertTrue(Social.until(() -> shadowOf(share).peekNextStartedActivity() != null));
        assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        // The share screen stays open so the user can come back to it after logging in.
        assertFalse(share.isFinishing());
        // No blog 2 means nothing was uploaded.
        assertEquals(null, Social.blog("2"));
    }

    /** A share screen given no picture says so on share, instead of crashing on the missing path. */
    @Test
    public void withoutPictureSaysNoFile() throws Exception {
        // Built without an intent extra, so the screen has no path to share.
        ShareActivity bare = Robolectric.buildActivity(ShareActivity.class).setup().get();
        bare.findViewById(R.id.head_save_button).performClick();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        // Advances a second so a delayed finish or upload would have happened before the checks.
        Social.advance(1000);
        assertFalse(bare.isFinishing());
        assertEquals(null, Social.blog("2"));
    }

    @Test
    public void onCameraWifiExplains() throws Exception {
        // With the flag set, save shows a dialog with the connect_to_three_g string instead of
        // uploading.
        Utils.isWifiConnect = true;
        share.findViewById(R.id.head_save_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches the dialog's decor view for that resource string.
        assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains(share.getString(R.string.connect_to_three_g)));
        Social.advance(1000);
        // The dialog comes without an upload: blog 2 is still missing a second later.
        assertEquals(null, Social.blog("2"));
    }
}
