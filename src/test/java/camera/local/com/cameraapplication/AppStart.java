package camera.local.com.cameraapplication;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * 127.0.0.1, launches MainActivity as a user would, lets the main looper run while the app
 * connects, prints the screen's visible texts and writes target/start.png.
 * Photos: -Dstart.photos=<folder of JPEGs>, else a few made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File target = new File("target/start");
        String given = System.getProperty("start.photos");
        File photos = given != null && !given.isEmpty() ? new File(given)
                : TestSupport.jpegs(new File(target, "photos"), 3, 640, 480);
        CameraStub camera = CameraStub.start(photos, null);
        ServerStub server = ServerStub.start(8081, new File(target, "server"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The host's part: start the current tab's activity and show its views in the tab's
            // content area, as LocalActivityManager does on a device
            ViewGroup tab = TestSupport.openTab(activity).findViewById(android.R.id.content);
            View page = tab.getChildAt(0);
            tab.removeView(page);
            ((ViewGroup) activity.findViewById(android.R.id.tabcontent)).addView(page);
            TestSupport.idleUntil(() -> Utils.isWifiConnect, 20000);
            TestSupport.idleFor(2000);

            System.out.println("== MainActivity: visible texts ==");
            for (String text : TestSupport.visibleTexts(activity)) {
                System.out.println(text);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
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
