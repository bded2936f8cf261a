package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

/** Sync: popup -> count dialog -> batches of up to 4 over the data channel -> disk and grid. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void syncBringsCameraPhotosOntoDiskAndIntoGrid() throws Exception {
        // Six JPEGs of 64x48 pixels for the camera to serve.
        File photos = TestSupport.jpegs(tmp.newFolder("photos"), 6, 64, 48);
        CameraStub camera = tmp.camera(photos, null);
        PhotoActivity tab = CameraScreens.photoTab();
        // Sync needs the connection, so the test waits for the connected state first.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.visibleTexts(tab).contains("已连接"), 20000));

        CameraScreens.popupButton(tab, R.id.ib_syncIcon);
        assertTrue(TestSupport.idleUntil(() -> CameraScreens.dialog() != null, 10000));
        // The count in the dialog must come from the camera, which holds 6 here.
        assertTrue(TestSupport.visibleTexts(CameraScreens.dialog()).contains("相机内有6张新照片未同步,立即同步?"));
        TestSupport.click(CameraScreens.dialog(), "立即同步");

        // 4 + 2, each batch acknowledged with SET_RECV_OK, then the toast
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.showedToast("照片同步成功"), 30000));
        // None are left on the camera, so each transferred photo is removed from it.
        assertEquals(0, camera.getPhotoCount());
        RecyclerView grid = tab.findViewById(R.id.recyclerView);
        assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 6, 5000));
        Set<Integer> want = new HashSet<>();
        for (File f : photos.listFiles()) {
            // Sets of content hashes compare the files regardless of their names and order.
            want.add(Arrays.hashCode(Files.readAllBytes(f.toPath())));
        }
        Set<Integer> got = new HashSet<>();
        for (File f : CameraScreens.IMAGES.listFiles()) {
            // Every received photo is stored with the .eyemore suffix.
            assertTrue(f.getName().endsWith(".eyemore"));
            got.add(Arrays.hashCode(Files.readAllBytes(f.toPath())));
        }
        assertEquals(want, got);
    }
}
