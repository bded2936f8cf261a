package camera.local.com.cameraapplication.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.robolectric.shadows.ShadowDialog;

import camera.local.com.cameraapplication.TestSupport;

/** What the update tests share: the shown dialog, its buttons, the upload poller. */
final class FirmwareSupport {

    private FirmwareSupport() {
    }

    /** The dialog on screen whose texts include text, or null. */
    static Dialog shownDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && TestSupport.visibleTexts(d.getWindow().getDecorView()).contains(text) ? d : null;
    }

    /** Clicks the view under root that shows text. */
    static void click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                click(g.getChildAt(i), text);
            }
        }
    }

    /** Waits for main's update dialog showing text, confirms it; returns what that starts, or null. */
    static Intent acceptOffer(MainActivity main, String text) throws Exception {
        if (!TestSupport.idleUntil(() -> shownDialog(text) != null, 30000)) {
            throw new AssertionError("no dialog showing " + text);
        }
        click(shownDialog(text).getWindow().getDecorView(), "确定");
        return shadowOf(main).getNextStartedActivity();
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
