package camera.local.com.cameraapplication.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.ui.MainActivity;
import camera.local.com.cameraapplication.ui.PhotoActivity;

/** What the camera tests share: the photo tab as the user reaches it, taps by text, local photos. */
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

    /** Clicks the view under root whose text is exactly text. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + TestSupport.visibleTexts(root));
        }
        v.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
