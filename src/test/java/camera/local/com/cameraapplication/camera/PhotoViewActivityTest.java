package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        File[] local = CameraScreens.localPhotos(tmp.newFolder("local"), 2);
        ArrayList<PhotoBean> photos = new ArrayList<>();
        for (File f : local) {
            PhotoBean bean = new PhotoBean();
            bean.setPhotoFile(f);
            photos.add(bean);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
                .putExtra("images", photos);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        TextView count = view.findViewById(R.id.count_textview);
        assertEquals("2", count.getText().toString());
        ViewPager pager = view.findViewById(R.id.view_pager);
        Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(48, shown.getWidth());
        assertEquals(64, shown.getHeight());

        view.findViewById(R.id.save_button).performClick();
        assertTrue(ShadowToast.showedToast("保存成功"));
        assertEquals("1", count.getText().toString());
        assertEquals(1, CameraScreens.IMAGES.listFiles().length);

        view.findViewById(R.id.delete_button).performClick();
        assertEquals(0, CameraScreens.IMAGES.listFiles().length);
        assertTrue(view.isFinishing());
        assertFalse(PhotoViewActivity.isActivityShow);
    }
}
