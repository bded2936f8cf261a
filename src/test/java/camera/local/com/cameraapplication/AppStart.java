package camera.local.com.cameraapplication;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.ui.MainActivity;
import camerastub.CameraStub;
import serverstub.ServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): does the host's part only. Starts the camera and server stand-ins on
 * 127.0.0.1 before the app's own onCreate (which calls the server at once), as a phone finds
 * them up, launches MainActivity as a user would, lets the main looper run while the app
 * connects, prints the screen's visible texts and writes target/start.png.
 * Photos: -Dstart.photos=<folder of JPEGs>, else a few made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStart.App.class)
public class AppStart {

    /** The phone's world: the camera and the server are up before the app starts. */
    public static class App extends CameraApplication {
        static CameraStub camera;
        static ServerStub server;

        @Override
        public void onCreate() {
            try {
                File target = new File("target/start");
                String given = System.getProperty("start.photos");
                File photos = given != null && !given.isEmpty() ? new File(given)
                        : TestSupport.jpegs(new File(target, "photos"), 3, 640, 480);
                camera = CameraStub.start(photos, null);
                server = ServerStub.start(8081, new File(target, "server"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        CameraStub camera = App.camera;
        ServerStub server = App.server;
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Robolectric's TabHost does not start tab activities: start tab "1" as the host would.
            Activity tab = TestSupport.openTab(activity);
            TestSupport.idleUntil(() -> Utils.isWifiConnect, 20000);
            TestSupport.idleFor(2000);

            System.out.println("== MainActivity with " + tab.getClass().getSimpleName() + ": visible texts ==");
            for (String text : TestSupport.visibleTexts(tab)) {
                System.out.println(text);
            }
            for (String text : TestSupport.visibleTexts(activity)) {
                System.out.println(text);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // the tab's screen goes into the tab content area
            View content = activity.findViewById(android.R.id.tabcontent);
            int[] at = new int[2];
            content.getLocationInWindow(at);
            View tabRoot = tab.getWindow().getDecorView();
            tabRoot.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
            tabRoot.layout(0, 0, content.getWidth(), content.getHeight());
            canvas.translate(at[0], at[1]);
            tabRoot.draw(canvas);
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getAbsolutePath() + " ==");
        } finally {
            camera.stop();
            server.stop();
        }
    }
}
