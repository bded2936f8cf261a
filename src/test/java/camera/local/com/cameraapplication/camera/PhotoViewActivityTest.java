/*
 * Builds PhotoViewActivity directly, either with an "images" extra of PhotoBeans or with no intent
 * extras. In the second case it still shows the photos in the image folder, as the count of 1 in
 * the failed-save test shows. The count text, the pager's first image, the toasts, the folder's
 * contents and the finishing flag show each action's effect. Native graphics mode gives decoded
 * bitmaps their real size.
 */
package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoViewActivity;

/** The alternative viewer: registered, opens on photos, shows them turned, saves and deletes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewActivityTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void opensRotatedSavesAndDeletes() throws Exception {
        // Two 64x48 JPEGs, so a turned display is 48 wide by 64 high.
        File[] local = CameraScreens.localPhotos(tmp.newFolder("local"), 2);
        ArrayList<PhotoBean> photos = new ArrayList<>();
        for (File f : local) {
            PhotoBean bean = new PhotoBean();
            bean.setPhotoFile(f);
            photos.add(bean);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
                .putExtra("images", photos);
        // resolveActivity finds the activity only if the manifest declares it; null would mean no
        // intent could start it.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        TextView count = view.findViewById(R.id.count_textview);
        assertEquals("2", count.getText().toString());
        ViewPager pager = view.findViewById(R.id.view_pager);
        // The pager's first child is the ImageView of the first page, and its bitmap's size shows
        // how the photo was turned.
        Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        // Width and height are swapped from the 64x48 source, so the photo is shown turned by a
        // quarter.
        assertEquals(48, shown.getWidth());
        assertEquals(64, shown.getHeight());

        view.findViewById(R.id.save_button).performClick();
        assertTrue(ShadowToast.showedToast("保存成功"));
        // Saving takes the photo out of the viewer: the count drops from 2 to 1 and one file is
        // left in the folder.
        assertEquals("1", count.getText().toString());
        assertEquals(1, CameraScreens.IMAGES.listFiles().length);

        view.findViewById(R.id.delete_button).performClick();
        // Deleting the last photo empties the folder and closes the screen.
        assertEquals(0, CameraScreens.IMAGES.listFiles().length);
        assertTrue(view.isFinishing());
        // The static flag isActivityShow already reads false once the last delete finishes the
        // viewer.
        assertFalse(PhotoViewActivity.isActivityShow);
    }

    /** A photo the media store cannot take (it does not decode) stays, and the save says it failed. */
    @Test
    public void failedSaveKeepsPhoto() throws Exception {
        File[] local = CameraScreens.localPhotos(tmp.newFolder("local"), 1);
        // Overwrites the JPEG with text so that it no longer decodes.
        Files.write(local[0].toPath(), "no picture".getBytes());
        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        view.findViewById(R.id.save_button).performClick();
        assertTrue(ShadowToast.showedToast("保存失败"));
        assertFalse(ShadowToast.showedToast("保存成功"));
        assertTrue(local[0].exists());
        // The failed photo is still counted.
        assertEquals("1", ((TextView) view.findViewById(R.id.count_textview)).getText().toString());
    }

    /** Save with the folder empty closes the screen, as delete does. */
    @Test
    public void saveWithNoPhotoCloses() throws Exception {
        // No intent and no photos in the folder.
        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        view.findViewById(R.id.save_button).performClick();
        assertTrue(view.isFinishing());
    }

    /** Turned (the screen made again), the viewer leaves one refresh receiver: the old one's is gone. */
    @Test
    public void recreatedViewerKeepsOneReceiver() throws Exception {
        CameraScreens.localPhotos(tmp.newFolder("local"), 1);
        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class).setup();
        // recreate destroys the first instance and builds a new one, so the first instance's
        // receiver has to be unregistered along the way.
        controller.recreate();
        Intent refresh = new Intent(PhotoViewActivity.FRESH_BRODCAST_STRING);
        // Exactly one receiver for FRESH_BRODCAST_STRING; a registration left behind by the first
        // instance would make it 2.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size());
        controller.pause().stop().destroy();
        // None remain after destroy, so the viewer unregisters as it shuts down.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).isEmpty());
    }
}
