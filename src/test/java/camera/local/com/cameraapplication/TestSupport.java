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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import camerastub.CameraStub;
import serverstub.ServerStub;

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

    /** Live threads with a frame of a class whose name contains part. */
    public static Set<Thread> threadsIn(String part) {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().contains(part)) {
                    threads.add(e.getKey());
                }
            }
        }
        return threads;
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

    /** Clicks the view under root whose text is exactly text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        }
        v.performClick();
    }

    /** The first TextView under view whose text is exactly text, or null. */
    public static View find(View view, String text) {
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

    /**
     * A @Rule: the test's temporary folder, /sdcard cleaned before and after the test, and the
     * stand-ins started through it stopped after the test.
     */
    public static class Fixture extends TemporaryFolder {
        private final List<Runnable> stops = new ArrayList<>();

        /** A camera holding photos 64x48 JPEGs, no videos. */
        public CameraStub camera(int photos) throws Exception {
            return camera(jpegs(newFolder(), photos, 64, 48), null);
        }

        public CameraStub camera(File photos, File videos) throws Exception {
            CameraStub camera = CameraStub.start(photos, videos);
            stops.add(camera::stop);
            return camera;
        }

        public ServerStub server() throws Exception {
            ServerStub server = ServerStub.start(8081, null);
            stops.add(server::stop);
            return server;
        }

        @Override
        protected void before() throws Throwable {
            super.before();
            cleanSdcard();
        }

        @Override
        protected void after() {
            stops.forEach(Runnable::run);
            cleanSdcard();
            super.after();
        }
    }
}
