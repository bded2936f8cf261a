package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

/** The popup's trash button deletes every local photo (the camera keeps its own). */
@RunWith(RobolectricTestRunner.class)
public class DeleteAllPhotosTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void deleteAllEmptiesDiskAndGrid() throws Exception {
        CameraStub camera = tmp.camera(2);
        // The photos are placed before the tab opens, so the grid's first load sees all 3.
        CameraScreens.localPhotos(tmp.newFolder("local"), 3);
        PhotoActivity tab = CameraScreens.photoTab();
        RecyclerView grid = tab.findViewById(R.id.recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());

        CameraScreens.popupButton(tab, R.id.ib_trashBox);
        assertTrue(TestSupport.visibleTexts(CameraScreens.dialog()).contains("删除全部照片"));
        // The deletion and its toast come later, so the checks below poll instead of asserting at
        // once.
        TestSupport.click(CameraScreens.dialog(), "确定");

        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast("照片删除成功"), 10000));
        assertFalse(CameraScreens.IMAGES.exists());
        assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 0, 5000));
        // Still the 2 created above: delete-all touches only the files on the phone.
        assertEquals(2, camera.getPhotoCount());
    }
}
