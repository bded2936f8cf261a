/*
 * Drives the full-screen gallery on local photos. A grid tap starts it through an intent, the test
 * builds that intent into a live activity, and its buttons are pressed in turn. Each save or
 * delete moves the gallery on to another photo, so the path shown in image_location is read again
 * before each step. A save is checked under DCIM/eyemore as p_ plus the name with .eyemore turned
 * into .jpg, and the watermark is measured by comparing pixels with whiteAdded. Native graphics
 * mode gives bitmaps the app draws real pixels.
 */
package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camera.local.com.cameraapplication.ui.ShareActivity;
import camera.local.com.imagegallery.activities.FullScreenImageGalleryActivity;

/**
 * One local photo: open it full screen, share it, save it with the watermark, another without it
 * (the settings' box unticked), delete the last.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPhotoTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void viewShareSaveWithAndWithoutWatermarkAndDelete() throws Exception {
        tmp.camera(1);
        CameraScreens.localPhotos(tmp.newFolder("local"), 3);
        PhotoActivity tab = CameraScreens.photoTab();
        RecyclerView grid = tab.findViewById(R.id.recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Without a measure and layout pass the grid has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click only records the intent with the shadow application, so the gallery is built
        // from it by hand.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FullScreenImageGalleryActivity full = Robolectric.buildActivity(
                FullScreenImageGalleryActivity.class, open).setup().get();
        TestSupport.idleFor(200);
        // image_location holds the path of the photo on screen, which tells the test which file
        // each button acts on.
        File shown = new File(((android.widget.TextView) full.findViewById(R.id.image_location)).getText().toString());
        assertTrue(TestSupport.visibleTexts(full).contains(shown.getName()));

        full.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(full).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(shown.getAbsolutePath(), share.getStringExtra("path"));

        // Read before the save, since a successful save removes the source file, as asserted
        // below.
        BufferedImage before = ImageIO.read(shown);
        full.findViewById(R.id.save_button).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast("保存成功"), 10000));
        // For example, 1001.eyemore becomes DCIM/eyemore/p_1001.jpg.
        File saved = new File(Environment.getExternalStorageDirectory(),
                "DCIM/eyemore/p_" + shown.getName().replace("eyemore", "jpg"));
        assertTrue(saved.getPath(), saved.length() > 0);
        assertFalse(shown.exists());
        // More than 20 pixels turning much lighter in the lower quarter counts as watermark text
        // drawn in.
        assertTrue(whiteAdded(before, ImageIO.read(saved)) > 20);
        // PhotoActivity hears the refresh broadcast and drops the saved photo from the grid
        assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 2, 5000));

        // watermark off: the saved copy is the photo itself
        CameraApplication.getInstance().setWaterMark(false);
        // After the first save the gallery shows another photo, so its path is read anew.
        File plain = new File(((android.widget.TextView) full.findViewById(R.id.image_location)).getText().toString());
        byte[] photo = Files.readAllBytes(plain.toPath());
        full.findViewById(R.id.save_button).performClick();
        // Polling until the grid holds 1 waits for the second save to finish before the copy is
        // compared.
        assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 1, 10000));
        // Byte-for-byte equality shows that without the watermark the photo is copied and not
        // re-encoded.
        assertArrayEquals(photo, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "DCIM/eyemore/p_" + plain.getName().replace("eyemore", "jpg")).toPath()));

        File next = new File(((android.widget.TextView) full.findViewById(R.id.image_location)).getText().toString());
        // The checks follow the click with no idling, so the deletion must complete within the
        // click.
        full.findViewById(R.id.delete_button).performClick();
        assertFalse(next.exists());
        assertTrue(ShadowToast.showedToast("删除成功"));
        // After two saves and this delete, none of the three photos remain in the folder.
        assertEquals(0, CameraScreens.IMAGES.listFiles().length);
    }

    /** A save whose copy fails (the gallery's folder name is taken by a file) keeps the photo. */
    @Test
    public void failedSaveKeepsPhoto() throws Exception {
        tmp.camera(1);
        File[] local = CameraScreens.localPhotos(tmp.newFolder("local"), 1);
        // A plain file at the gallery folder's path makes the copy into that folder fail.
        File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/eyemore");
        gallery.getParentFile().mkdirs();
        assertTrue(gallery.createNewFile());
        PhotoActivity tab = CameraScreens.photoTab();
        RecyclerView grid = tab.findViewById(R.id.recyclerView);
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FullScreenImageGalleryActivity full = Robolectric.buildActivity(
                FullScreenImageGalleryActivity.class, open).setup().get();
        full.findViewById(R.id.save_button).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast("保存失败"), 10000));
        assertFalse(ShadowToast.showedToast("保存成功"));
        assertTrue(local[0].exists());
        assertFalse(full.isFinishing());
        // Removes the blocking file once the checks are done.
        gallery.delete();
    }

    /** The gallery started on no photos (position -1) closes instead of failing to start. */
    @Test
    public void galleryOnNoPhotosCloses() throws Exception {
        // An empty list gives the gallery no photo to open.
        FullScreenImageGalleryActivity.startFullScreenAcitivity(RuntimeEnvironment.getApplication(), new ArrayList<>());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FullScreenImageGalleryActivity full = Robolectric.buildActivity(
                FullScreenImageGalleryActivity.class, open).setup().get();
        // isFinishing shows that the gallery called finish during setup instead of throwing.
        assertTrue(full.isFinishing());
    }

    /** Pixels of the bottom band that turned much lighter: the watermark text. */
    static int whiteAdded(BufferedImage before, BufferedImage after) {
        // ImageIO.read returns null when it cannot decode the file, so a broken save fails here.
        assertNotNull(after);
        // The widths must match so that the same x and y address the same pixel in both images.
        assertEquals(before.getWidth(), after.getWidth());
        int n = 0;
        // Scans only the bottom quarter: for a 48-pixel-high photo, rows 36 to 47.
        for (int y = before.getHeight() * 3 / 4; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                // getRGB packs ARGB, so & 0xff is blue and >> 16 & 0xff is red; a pixel counts
                // when blue rises by more than 25 and red by more than 60, e.g. blue 40 to 80 with
                // red 50 to 200 counts, but red 50 to 100 does not.
                if ((after.getRGB(x, y) & 0xff) - (before.getRGB(x, y) & 0xff) > 25
                        && ((after.getRGB(x, y) >> 16) & 0xff) - ((before.getRGB(x, y) >> 16) & 0xff) > 60) {
                    n++;
                }
            }
        }
        return n;
    }
}
