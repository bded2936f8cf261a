package camera.local.com.cameraapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/** Helpers the tests share: JPEG fixtures, waiting on the main looper, the app's folders. */
public final class TestSupport {

    public static final File SDCARD = new File("/sdcard/3dbInternal");
    public static final File GALLERY = new File("/sdcard/DCIM/eyemore");

    private TestSupport() {
    }

    /**
     * Starts the current tab's activity. Robolectric's TabHost records each tab's intent without
     * starting it, so the test does the host's part, as LocalActivityManager does on a device.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openTab(TabActivity main) throws Exception {
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Writes count JPEGs of width x height into dir, each a different colour. */
    public static File jpegs(File dir, int count, int width, int height) throws Exception {
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(40 + 20 * i % 200, 120, 200 - 10 * i % 150));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.fillOval(width / 4, height / 4, width / 2, height / 2);
            g.dispose();
            ImageIO.write(image, "jpg", new File(dir, String.format("p%03d.jpg", i)));
        }
        return dir;
    }

    /** Runs the main looper until the condition holds, at most timeoutMs; returns whether it held. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** Runs the main looper for ms milliseconds. */
    public static void idleFor(long ms) throws Exception {
        idleUntil(() -> false, ms);
    }

    /** Removes what the app wrote under /sdcard, so the next run starts the same. */
    public static void cleanSdcard() {
        delete(SDCARD);
        delete(GALLERY);
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The texts of the visible TextViews (buttons included) under view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
