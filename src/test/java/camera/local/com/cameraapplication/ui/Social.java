package camera.local.com.cameraapplication.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.ProfileBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.request.Configs;
import serverstub.ServerStub;

/**
 * The social tests' world: the server stand-in holding two users, Ann (logged in here) and Bob,
 * with posts of both, and the discover tab opened from MainActivity.
 */
final class Social {
    static ServerStub server;
    static int ann;
    static int bob;
    static String bobToken;
    static byte[] jpeg;

    private Social() {
    }

    /** Starts the server with annPosts posts of Ann and bobPosts of Bob (Bob's first), logs Ann in. */
    static void start(int bobPosts, int annPosts) throws Exception {
        TestSupport.cleanSdcard();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = Files.createTempDirectory("social").toFile();
        jpeg = Files.readAllBytes(new File(TestSupport.jpegs(dir, 1, 320, 240), "p000.jpg").toPath());
        TestSupport.delete(dir);
        server = ServerStub.start(8081, null);
        ann = server.addUser("13800000001", "pw", "安妮");
        bob = server.addUser("13800000002", "pw", "鲍勃");
        bobToken = server.newToken(bob);
        for (int i = 1; i <= bobPosts; i++) {
            server.addPost(bob, "鲍勃的照片" + i, jpeg);
        }
        for (int i = 1; i <= annPosts; i++) {
            server.addPost(ann, "安妮的照片" + i, jpeg);
        }
        login(ann);
    }

    static void stop() {
        if (server != null) {
            server.stop();
        }
        TestSupport.cleanSdcard();
    }

    /** What the login screen leaves behind: the token in Configs and the profile in the app. */
    static void login(int uid) {
        Configs.INSTANCE.setString(Configs.KEY_ACCESS_TOKEN, server.newToken(uid));
        Configs.INSTANCE.setString(Configs.KEY_EXPIRES_IN, "2592000");
        ProfileBean profile = new ProfileBean();
        profile.uid = uid;
        profile.nickname = uid == ann ? "安妮" : "鲍勃";
        CameraApplication.getInstance().setProfileBean(profile);
    }

    /** MainActivity, tab "2", and the discover screen once its first page is listed. */
    static DiscoverActivity openDiscover() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_discover_layout).performClick();
        DiscoverActivity discover = TestSupport.openTab(main);
        ListView list = discover.findViewById(R.id.discover_listview);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount(), 10000);
        return discover;
    }

    /** Runs the main looper with its clock moved on by ms (delayed messages, animations). */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the condition, moving the looper clock on as it goes. */
    static boolean until(Callable<Boolean> condition) throws Exception {
        return TestSupport.idleUntil(() -> {
            advance(20);
            return condition.call();
        }, 10000);
    }

    /** The on-screen view of data row position (headers not counted), scrolled into view. */
    static View row(ListView list, int position) throws Exception {
        int p = position + list.getHeaderViewsCount();
        list.setSelection(p);
        until(() -> p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition());
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /** A call to the server as a user with that token (null: none); returns the envelope. */
    static JsonObject api(String path, String token, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.next()).getAsJsonObject();
        }
    }

    /** The post with that id as the feed gives it (null when gone). */
    static JsonObject blog(String id) throws Exception {
        for (int page = 1; ; page++) {
            JsonObject results = api("/account/blogs", null, "page", "" + page, "uid", "-1").getAsJsonObject("results");
            if (results.size() <= 4) {
                return null;
            }
            for (String key : results.keySet()) {
                JsonElement e = results.get(key);
                if (e.isJsonObject() && e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
    }

    /** The intent as another activity gets it: through a parcel, a copy. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** A finger tap on the middle of the view, through its window as the screen delivers it. */
    static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        advance(10);
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        advance(300);
    }
}
