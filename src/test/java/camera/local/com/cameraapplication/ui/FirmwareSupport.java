package camera.local.com.cameraapplication.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import camera.local.com.cameraapplication.TestSupport;

/** What the update tests share: the shown dialog, the offers, the upload poller. */
final class FirmwareSupport {

    private FirmwareSupport() {
    }

    /** The dialog on screen whose texts include text, or null. */
    static Dialog shownDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && TestSupport.visibleTexts(d.getWindow().getDecorView()).contains(text) ? d : null;
    }

    /** Waits for main's update dialog showing text, confirms it; returns what that starts, or null. */
    static Intent acceptOffer(MainActivity main, String text) throws Exception {
        if (!TestSupport.idleUntil(() -> shownDialog(text) != null, 30000)) {
            throw new AssertionError("no dialog showing " + text);
        }
        TestSupport.click(shownDialog(text).getWindow().getDecorView(), "确定");
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the app, confirms the camera firmware offer and opens the upload screen it leads to. */
    static UploadActivity upgradeOffered() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(UploadActivity.class,
                acceptOffer(main, "发现相机新固件，是否升级？")).setup().get();
    }

    /** Whether a thread of UploadActivity other than its wake-ups (so its state poller) runs. */
    static boolean pollerAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = Arrays.toString(stack);
            if (frames.contains(UploadActivity.class.getName() + "$") && !frames.contains("WakeSocket")) {
                return true;
            }
        }
        return false;
    }
}
