/*
 * Tests MyProfileActivity for a user who is already logged in. setUp creates two server accounts,
 * gives the first a nickname, gender 1 and one follow, and writes that user's token into Configs.
 * It then asks the application to load the profile and follow list and waits until both arrive.
 * The tests log out, edit the nickname and gender through the screen's dialogs, or replace the
 * avatar via gallery pick, crop and upload. Results are checked against the server profile, read
 * with the setUp token. ShadowMedia and native graphics mode make picked and cropped pictures real
 * bitmaps, so the uploaded image's size and colours can be checked.
 */
package camera.local.com.cameraapplication.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.request.Configs;
import camera.local.com.cameraapplication.ui.MyProfileActivity;
import com.soundcloud.android.crop.CropImageActivity;
import serverstub.ServerStub;

/** The profile screen of a logged-in user: log out, nickname and gender, avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Accounts.App.class, shadows = MyProfileTest.ShadowMedia.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileTest {
    /**
     * MediaStore.Images.Media.getBitmap as a device runs it: decodes the picture at the uri
     * (Robolectric's own returns a blank bitmap).
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        /**
         * Opens the uri through the resolver and decodes the stream; try-with-resources closes the
         * stream even if decoding throws.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private ServerStub server;
    private CameraApplication app;
    /**
     * Kept so the server profile can be read directly, independent of the token the app stores and
     * clears on logout.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        TestSupport.cleanSdcard();
        app = (CameraApplication) RuntimeEnvironment.getApplication();
        server = Accounts.App.server;
        int uid = server.addUser("13800000010", "secret", "小明");
        int other = server.addUser("13800000011", "pw", "小刚");
        token = server.newToken(uid);
        // Gender 1 is what the screen first shows as "男"; the other tests expect it unchanged
        // after edits that do not touch it.
        Accounts.call("/account/update-profile", token, "nickname=小明&gender=1");
        Accounts.call("/account/follow", token, "fuid=" + other);
        // logged in as LoginActivity leaves it: token stored, profile and follows loaded
        Configs.INSTANCE.setString(Configs.KEY_ACCESS_TOKEN, token);
        app.getPersonProfile();
        app.getFlowList();
        assertTrue(TestSupport.idleUntil(() -> app.getProfileBean() != null
                && app.getSelfAttentionList().size() == 1, 15000));
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.cleanSdcard();
    }

    private JSONObject serverProfile() throws Exception {
        // getJSONObject throws if the reply has no "results" object, so a refused call fails the
        // test right here.
        return Accounts.call("/account/profile", token, null).getJSONObject("results");
    }

    /** Whether the two RGB colours differ by at most 24 in each channel. */
    private static boolean close(int rgb, int expected) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 0xff) - (expected >> shift & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void save(MyProfileActivity profile) throws Exception {
        profile.findViewById(R.id.head_save_button).performClick();
        // Saving finishes the screen, and the last toast must be cam_save_success.
        assertTrue(TestSupport.idleUntil(profile::isFinishing, 15000));
        assertEquals(profile.getString(R.string.cam_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // Clicking this layout logs out, and the screen then finishes.
        profile.findViewById(R.id.my_profile_layout).performClick();
        assertTrue(TestSupport.idleUntil(profile::isFinishing, 15000));

        // The old token is refused by the server afterwards (status -1), and the app has dropped
        // its token, profile and follows.
        assertEquals(-1, Accounts.call("/account/profile", token, null).getInt("status"));
        assertNull(Accounts.token());
        assertNull(app.getProfileBean());
        assertTrue(app.getSelfAttentionList().isEmpty());
    }

    @Test
    public void nicknameAndGenderAreSaved() throws Exception {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("男", text(profile, R.id.my_profile_sex_textview));
        // no avatar yet: the placeholder shows
        assertNotNull(((ImageView) profile.findViewById(R.id.my_profile_header_imageview)).getDrawable());
        profile.findViewById(R.id.my_profile_alias_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.niscname_edittext)).setText("大明");
        dialog.findViewById(R.id.dialog_positiveButton).performClick();
        // The screen shows the new nickname at once; the server is only updated by save.
        assertEquals("大明", text(profile, R.id.my_profile_alias_textview));
        save(profile);
        assertEquals("大明", serverProfile().getString("nickname"));
        // Editing only the nickname keeps the gender at 1.
        assertEquals(1, serverProfile().getInt("gender"));

        // A new screen shows the saved nickname, so the application's copy of the profile was
        // updated by the save.
        profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("大明", text(profile, R.id.my_profile_alias_textview));
        profile.findViewById(R.id.my_profile_sex_layout).performClick();
        // Item 0 of the gender list gives "女", which is saved as gender 0, and the nickname stays
        // as saved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("女", text(profile, R.id.my_profile_sex_textview));
        save(profile);
        assertEquals(0, serverProfile().getInt("gender"));
        assertEquals("大明", serverProfile().getString("nickname"));
    }

    @Test
    public void avatarFromGalleryIsCroppedUploadedAndShown() throws Exception {
        File photo = new File(TestSupport.jpegs(app.getCacheDir(), 1, 1000, 800), "p000.jpg");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.findViewById(R.id.my_profile_header_layout).performClick();
        // Item 0 of the avatar dialog starts a chooser whose EXTRA_INTENT is an ACTION_GET_CONTENT
        // request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning the file uri as the chooser's result stands for the user picking that photo.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The picked photo leads the screen to start a crop for result, and the test runs
        // CropImageActivity with that same intent.
        Intent cropIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // "done" does nothing until the crop frame is up, nor while saving
        View done = crop.findViewById(com.soundcloud.android.crop.R.id.btn_done);
        // The click is placed inside the poll, so it is retried on every check until one of them
        // makes the crop finish.
        assertTrue(TestSupport.idleUntil(() -> {
            done.performClick();
            return crop.isFinishing();
        }, 20000));
        // Handing the crop's result code and intent back to the profile screen is what sets the
        // new header image.
        shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertNotNull(((ImageView) profile.findViewById(R.id.my_profile_header_imageview)).getDrawable());
        save(profile);

        // The uploaded avatar URL is the same on the server and in the application's profile bean,
        // and the gender stays 1.
        String avator = serverProfile().getString("avator");
        assertEquals(avator, app.getProfileBean().avator);
        assertEquals(1, serverProfile().getInt("gender"));
        HttpURLConnection c = (HttpURLConnection) new URL(avator).openConnection();
        assertEquals("image/jpeg", c.getContentType());
        BufferedImage image = ImageIO.read(c.getInputStream());
        // The stored avatar is square and at most 600 pixels wide.
        assertEquals(image.getWidth(), image.getHeight());
        assertTrue(image.getWidth() <= 600);
        // the picked picture's: its white oval in the middle of the square, its colour at the corner
        int w = image.getWidth();
        // The hex colour is the assertion message, so a failure shows the pixel actually found.
        assertTrue(Integer.toHexString(image.getRGB(w / 2, w / 2)), close(image.getRGB(w / 2, w / 2), 0xffffff));
        assertTrue(Integer.toHexString(image.getRGB(2, 2)), close(image.getRGB(2, 2), 0x2878c8));
    }

    @Test
    public void cameraReturningNoPictureChangesNothing() throws Exception {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.findViewById(R.id.my_profile_header_layout).performClick();
        // Item 1 of the avatar dialog starts an ACTION_IMAGE_CAPTURE request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera comes back with neither a picture nor a thumbnail
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // An empty result starts no further activity, so no crop follows.
        assertNull(shadowOf(profile).getNextStartedActivityForResult());
    }
}
