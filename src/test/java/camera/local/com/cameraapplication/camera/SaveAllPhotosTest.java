/*
 * Drives the photo tab with one camera and three local photos: it taps the popup's download
 * button, confirms the save-all dialog and waits up to 15 s for the success toast. It then checks
 * that each photo has a gallery copy under DCIM/eyemore that differs from its source where the
 * watermark was drawn. The local images folder must end up empty and the grid must drain to zero
 * rows, so the save takes the photos off the phone's local list.
 */
package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoActivity;

/** The popup's save button copies every local photo to the gallery with the watermark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveAllPhotosTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void saveAllMovesPhotosToGallery() throws Exception {
        tmp.camera(1);
        // The three photos are named p000.jpg to p002.jpg, matching the format read back below.
        // The grid must list all three before the save starts.
        File[] local = CameraScreens.localPhotos(tmp.newFolder("local"), 3);
        PhotoActivity tab = CameraScreens.photoTab();
        RecyclerView grid = tab.findViewById(R.id.recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());

        CameraScreens.popupButton(tab, R.id.ib_download);
        assertTrue(TestSupport.visibleTexts(CameraScreens.dialog()).contains("保存全部照片"));
        TestSupport.click(CameraScreens.dialog(), "确定");

        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast("照片保存成功"), 15000));
        File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/eyemore");
        for (int i = 0; i < local.length; i++) {
            // Gallery names are numbered from 1000 by index, so the third photo (i = 2) is
            // expected as p_1002.jpg.
            File saved = new File(gallery, "p_" + (1000 + i) + ".jpg");
            assertTrue(saved.getPath(), saved.isFile());
            assertTrue(LocalPhotoTest.whiteAdded(ImageIO.read(
                    new File(tmp.getRoot(), String.format("local/p%03d.jpg", i))), ImageIO.read(saved)) > 20);
        }
        assertEquals(0, CameraScreens.IMAGES.listFiles().length);
        // The grid empties asynchronously after the save, so its count is polled for up to 5 s
        // instead of being read once.
        assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 0, 5000));
    }
}
