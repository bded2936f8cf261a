package camera.local.com.cameraapplication.account;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.json.JSONObject;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.request.Configs;
import serverstub.ServerStub;

/** What the account tests share: a clean app session and plain calls to the server stand-in. */
public final class Accounts {

    static final String SERVER = System.getProperty("server.url");

    private Accounts() {
    }

    /**
     * The app as a phone starts it with its server up: the server stand-in starts before the
     * app's own onCreate (which calls the server at once), then what the test seeds. It also
     * grants what login's device id needs and forgets the token of an earlier test (Configs keeps
     * the SharedPreferences of the first Application of the JVM; Robolectric makes one per test).
     */
    public static class App extends CameraApplication {
        static ServerStub server;

        @Override
        public void onCreate() {
            try {
                Field prefs = Configs.class.getDeclaredField("mSharedPreferences");
                prefs.setAccessible(true);
                prefs.set(Configs.INSTANCE, null);
                server = ServerStub.start(8081, null);
                seed(server);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            super.onCreate();
        }

        /** What the server and the phone hold before the app starts. */
        protected void seed(ServerStub server) throws Exception {
        }
    }

    static String token() {
        return Configs.INSTANCE.getString(Configs.KEY_ACCESS_TOKEN, null);
    }

    /** The envelope the server gives for path (a POST when form is not null) with the token. */
    static JSONObject call(String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    /**
     * A server in the stand-in's place (stop the stand-in first) that answers each path with the
     * body bodyOf gives, or with 204 No Content where it gives null.
     */
    static HttpServer answer(Function<String, String> bodyOf) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        server.createContext("/", ex -> {
            String body = bodyOf.apply(ex.getRequestURI().getPath());
            if (body == null) {
                ex.sendResponseHeaders(204, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
