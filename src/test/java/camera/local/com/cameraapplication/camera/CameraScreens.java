package camera.local.com.cameraapplication.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.SDCardTools;
import camera.local.com.cameraapplication.ui.MainActivity;
import camera.local.com.cameraapplication.ui.PhotoActivity;

/** What the camera tests share: the photo tab as the user reaches it, local photos. */
final class CameraScreens {
    static final File IMAGES = new File(TestSupport.SDCARD, "image");

    private CameraScreens() {
    }

    /** Starts the app and opens tab "1" (PhotoActivity), as the tab host would. */
    static PhotoActivity photoTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestSupport.openTab(main);
    }

    /** Photos a previous sync left: count JPEGs as /sdcard/3dbInternal/image/<n>.eyemore. */
    static File[] localPhotos(File tmp, int count) throws Exception {
        File[] jpegs = TestSupport.jpegs(tmp, count, 64, 48).listFiles();
        IMAGES.mkdirs();
        File[] out = new File[count];
        for (int i = 0; i < count; i++) {
            out[i] = new File(IMAGES, (1000 + i) + ".eyemore");
            Files.copy(jpegs[i].toPath(), out[i].toPath());
        }
        // the shared list is scanned once a run: scan again, as the app's start would find them
        SDCardTools.getInstance().getList();
        return out;
    }

    /** Taps a button of the photo tab's popup (sync, save all, delete all). */
    static void popupButton(PhotoActivity photos, int id) {
        photos.findViewById(R.id.synchronous_btn).performClick();
        popup().getContentView().findViewById(id).performClick();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }
}
