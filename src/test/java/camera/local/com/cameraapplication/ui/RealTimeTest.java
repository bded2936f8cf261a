/*
 * Tests the real-time screen and related video code against a CameraStub, restarted for each test
 * from three generated 320x180 JPEGs. The RealTimeSupport shadows give each SurfaceView a canvas
 * backed by a bitmap and keep the last posted bitmap in a static field, which tests poll. setUp
 * clears that field and the gone flag. tearDown pauses, stops and destroys each controller passed
 * through keep before stopping the stub. The tests cover streamed frames drawn on screen,
 * tap-to-focus markers and coordinates, lens settings, snapshots, recording and time lapse, lost
 * streams, split packet headers, PlayerActivity and the drawing demo Main.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.jni.EyemoreJni;
import camera.local.com.cameraapplication.socket.RequestData;
import camera.local.com.cameraapplication.socket.VEDIO_RECORD_MODE;
import camera.local.com.cameraapplication.socket.VideoSocketClient;
import camera.local.com.cameraapplication.video.CameraFocusView;
import camera.local.com.cameraapplication.video.Main;
import camera.local.com.cameraapplication.video.PlayerActivity;
import camerastub.CameraStub;

/**
 * The real-time screen, opened from MainActivity's real-time button, its command and stream clients
 * (RequestData, VideoSocketClient), PlayerActivity and the drawing demo, against the camera
 * stand-in. One class, so one JVM: the stand-in is restarted for each test and the app reconnects
 * to it as it would to a camera that comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTimeSupport.ShadowDrawnSurfaceView.class, RealTimeSupport.ShadowDrawnGLSurfaceView.class})
public class RealTimeTest {
    // Started in setUp and stopped in tearDown; some tests stop it early so the app loses the
    // camera.
    private CameraStub camera;
    // Every controller passed through keep, ended in tearDown so no activity outlives its test.
    private final List<ActivityController<?>> opened = new ArrayList<>();
    // The real-time screen from the last open call; status and tap read from it.
    private RealTimeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Cleaned both before and after, so files left by another test cannot change counts here.
        TestSupport.cleanSdcard();
        // posted and gone are static on the shadow and would carry over from the previous test
        // unless reset.
        RealTimeSupport.ShadowDrawnSurfaceView.posted = null;
        RealTimeSupport.ShadowDrawnSurfaceView.gone = false;
        // TestSupport.jpegs paints photo i with (40 + 20 i, 120, 200 - 10 i) around a white oval
        camera = CameraStub.start(TestSupport.jpegs(new File("target/realtime-photos"), 3, 320, 180), null);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Each controller goes through pause, stop and destroy in the lifecycle order an
            // activity expects.
            controller.pause().stop().destroy();
        }
        camera.stop();
        TestSupport.cleanSdcard();
    }

    private RealTimeActivity open(Integer recordMode) throws Exception {
        // Keeps the controller for tearDown and remembers the activity for status and tap.
        return activity = keep(RealTimeSupport.open(camera, recordMode)).get();
    }

    private <T extends ActivityController<?>> T keep(T controller) {
        opened.add(controller);
        return controller;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.real_status_textview)).getText().toString();
    }

    private void assertStatus(String text) throws Exception {
        // The poll's result is ignored; on timeout, the assertEquals after it fails with the
        // actual status in its message.
        TestSupport.idleUntil(() -> text.equals(status()), 10000);
        assertEquals(text, status());
    }

    /** Which test photo the frame shows at its corner, or -1. */
    private static int photoAt(Bitmap frame) {
        // Pixel (3, 3) sits in the corner, away from the white oval, so it carries the photo's
        // background colour.
        int pixel = frame.getPixel(3, 3);
        // Red is 40 + 20i, so i is recovered from red. For example, red 81 gives round(41 / 20) =
        // 2. Then red must be within 8 of 80, green within 8 of 120, and blue within 8 of 200 -
        // 10i = 180.
        int photo = Math.round((Color.red(pixel) - 40) / 20f);
        boolean match = photo >= 0 && photo < 3 && Math.abs(Color.red(pixel) - 40 - 20 * photo) < 8
                && Math.abs(Color.green(pixel) - 120) < 8 && Math.abs(Color.blue(pixel) - 200 + 10 * photo) < 8;
        return match ? photo : -1;
    }

    @Test
    public void liveViewDrawsTheFramesOfTheStream() throws Exception {
        open(null);
        Set<Integer> photosSeen = new HashSet<>();
        // Collects the photo shown by each posted frame while idling, until two different photos
        // have been seen, which shows the stream moves through the stub's pictures.
        TestSupport.idleUntil(() -> {
            Bitmap frame = RealTimeSupport.ShadowDrawnSurfaceView.posted;
            if (frame != null) {
                photosSeen.add(photoAt(frame));
            }
            return photosSeen.size() >= 2;
        }, 15000);
        // -1 in the set means some frame matched none of the photos.
        assertTrue("drawn photos " + photosSeen, photosSeen.size() >= 2 && !photosSeen.contains(-1));
    }

    /** Pixels of view, drawn as the screen would, close to colour. */
    private static int pixelsOf(View view, int colour) {
        // Draws the view into a fresh bitmap as the screen would, so markers painted in its onDraw
        // are counted.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) {
            // Counts pixels with alpha over 200 and each channel within 11 of the colour, allowing
            // for scaling and smoothing of the marker images.
            if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(colour)) < 12
                    && Math.abs(Color.green(p) - Color.green(colour)) < 12 && Math.abs(Color.blue(p) - Color.blue(colour)) < 12) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void tapFocusesThereAndShowsTheDoneMarker() throws Exception {
        open(null);
        // Taps a quarter of the way across and halfway down the focus view.
        View focus = tap(1 / 4f, 1 / 2f);
        // square_big.png is a white square, focusingdone.png a green one (67, 160, 71)
        assertTrue("focus square", TestSupport.idleUntil(() -> pixelsOf(focus, Color.WHITE) > 0, 5000));
        assertTrue("done marker", TestSupport.idleUntil(() -> pixelsOf(focus, Color.rgb(67, 160, 71)) > 0, 5000));
        int[] point = camera.getLastFocusPoint();
        // The camera gets 480, 540 for that tap, a quarter of 1920 and half of 1080, so the point
        // reaches it in those units rather than in view pixels.
        assertEquals(480, point[0]);
        assertEquals(540, point[1]);
    }

    @Test
    public void tapAtTheTopLeftCornerShowsTheMarkersInside() throws Exception {
        open(null);
        // A tap at (0, 0) puts the marker centre on the corner; both markers must still show some
        // pixels inside the view.
        View focus = tap(0, 0);
        assertTrue("focus square", TestSupport.idleUntil(() -> pixelsOf(focus, Color.WHITE) > 0, 5000));
        assertTrue("done marker", TestSupport.idleUntil(() -> pixelsOf(focus, Color.rgb(67, 160, 71)) > 0, 5000));
    }

    @Test
    public void tapAfterARefusedFocusIsSent() throws Exception {
        open(null);
        // While focus is refused, the app logs under CameraFocusView's tag that the focus command
        // did not complete.
        camera.setFocusRefused(true);
        tap(1 / 4f, 1 / 2f);
        assertTrue(TestSupport.idleUntil(() -> ShadowLog.getLogsForTag(CameraFocusView.class.getName())
                .stream().anyMatch(log -> log.msg.equals("对焦命令发送没有完成")), 5000));
        camera.setFocusRefused(false);
        // The next tap, at three quarters across, must still reach the camera: three quarters of
        // 1920 is 1440.
        tap(3 / 4f, 1 / 2f);
        assertTrue(TestSupport.idleUntil(() -> camera.getLastFocusPoint()[0] == 1440, 5000));
    }

    /** The live view's own tap (below the focus overlay): the marker is centred on it. */
    @Test
    public void snapshotViewCentresTheFocusMarkerOnTheTap() throws Exception {
        open(null);
        // Waits for a first posted frame, since the marker is checked in that bitmap.
        assertTrue(TestSupport.idleUntil(() -> RealTimeSupport.ShadowDrawnSurfaceView.posted != null, 10000));
        View live = activity.findViewById(R.id.real_snapshot_view);
        // A fifth across and halfway down, in the live view's own coordinates, because the event
        // goes to that view directly.
        int x = live.getWidth() / 5;
        int y = live.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent; the marker follows from it alone.
        live.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // after the big square, the small one (square_small.png, yellow edges) centred on the tap
        int left = x - BitmapFactory.decodeResource(activity.getResources(), R.drawable.square_small).getWidth() / 2;
        assertTrue(TestSupport.idleUntil(() -> RealTimeSupport.ShadowDrawnSurfaceView.posted
                .getPixel(left + 1, y) == Color.rgb(255, 235, 59), 8000));
    }

    /** A finger tap on the focus view at that fraction of its width and height. */
    private View tap(float fx, float fy) {
        // The fractions are turned into window coordinates from the focus view's window position
        // and size.
        View focus = activity.findViewById(R.id.real_focus_view);
        int[] at = new int[2];
        focus.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // A down then an up, both sent through the decor view, so the window routes them as a real
        // touch to whatever view lies at that point.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + focus.getWidth() * fx, at[1] + focus.getHeight() * fy, 0));
        }
        return focus;
    }

    @Test
    public void lensSettingsSnapshotAndRecordingReachTheCamera() throws Exception {
        open(null);
        Spinner iris = (Spinner) activity.findViewById(R.id.real_iris_spinner);
        Spinner shutter = (Spinner) activity.findViewById(R.id.real_shutter_spinner);
        Spinner exposure = (Spinner) activity.findViewById(R.id.real_exposure_spinner);
        // the camera's own values (iris 4, shutter 5, exposure raw 10) are shown first
        assertTrue(TestSupport.idleUntil(() -> "F2.0".equals(iris.getSelectedItem()), 10000));
        assertEquals("1/125", shutter.getSelectedItem());
        assertEquals("EV 0.0", exposure.getSelectedItem());

        // Iris position 7 and exposure position 13 reach the camera as 7 and 13, but shutter
        // position 9 arrives as 10, so the shutter status is built from the spinner's label.
        iris.setSelection(7);
        assertStatus("光圈已设为 F2.8");
        assertEquals(7, camera.getIris());
        shutter.setSelection(9);
        assertStatus("快门已设为 " + shutter.getSelectedItem());
        assertEquals(10, camera.getShutter());
        exposure.setSelection(13);
        assertStatus("曝光已设为 EV 3.0");
        assertEquals(13, camera.getExposure());

        // Counts the photos before the shot, so the check holds whatever the stub started with.
        int photos = camera.getPhotoCount();
        activity.findViewById(R.id.real_take_button).performClick();
        assertStatus("拍照成功");
        assertEquals(photos + 1, camera.getPhotoCount());

        Button record = (Button) activity.findViewById(R.id.real_record_button);
        record.performClick();
        // Recording starts asynchronously; meanwhile the button switches to its stop label.
        assertTrue(TestSupport.idleUntil(() -> camera.isRecording(), 5000));
        assertEquals("停止录制", record.getText().toString());
        // Half a second of recording before it is stopped.
        TestSupport.idleFor(500);
        record.performClick();
        assertStatus("录制已停止");
        // One stop after one start leaves exactly one video on the camera, and the button returns
        // to its start label.
        assertEquals(1, camera.getVideoCount());
        assertEquals("开始录制", record.getText().toString());
    }

    @Test
    public void blackWhiteAndStandbySentBackToBackBothAnswerTheirCaller() throws Exception {
        open(null);
        List<Boolean> acks = new CopyOnWriteArrayList<>();
        // the second action follows the first at once, before the first's command has gone out
        RequestData.getInstance().updateBlackWhitePictureAction(true, acks::add);
        RequestData.getInstance().updateWaitTimeAction(true, acks::add);
        assertTrue(TestSupport.idleUntil(() -> acks.size() == 2, 5000));
        // Two answers, both true and in order, show that neither command was lost or given the
        // other's reply.
        assertEquals(Arrays.asList(true, true), acks);
        // standby on (116) is what the camera's device info reports from then on
        assertTrue(TestSupport.idleUntil(() -> GlobalTools.getInstance().getCameraInfoBean().isCameraWaitTime(), 5000));
    }

    @Test
    public void timeLapseModeRecordsAndReadsTheFrameCount() throws Exception {
        // Opens with the time-lapse mode extra that MainActivity would add; the screen then shows
        // its time-lapse label and a count button.
        open(VEDIO_RECORD_MODE.MODE_CAPTION_DELAY_VEDIO.getValue());
        assertTrue(TestSupport.visibleTexts(activity).contains("延时摄影"));
        Button record = (Button) activity.findViewById(R.id.real_record_button);
        Button count = (Button) activity.findViewById(R.id.real_count_button);
        assertEquals(View.VISIBLE, count.getVisibility());
        record.performClick();
        assertTrue(TestSupport.idleUntil(() -> camera.isRecording(), 5000));
        // A second of recording before the count is read, which should give at least 5 frames.
        TestSupport.idleFor(1000);
        count.performClick();
        assertTrue(TestSupport.idleUntil(() -> status().startsWith("延时摄影已拍 "), 10000));
        // The status holds no other digits, so removing every non-digit leaves the frame count.
        int frames = Integer.parseInt(status().replaceAll("\\D", ""));
        assertTrue("frames " + frames, frames >= 5);
        // The count button shows the same number.
        assertEquals("已拍 " + frames + " 帧", count.getText().toString());
        record.performClick();
        assertStatus("录制已停止");
        // The saved video has at least as many frames as were counted, since recording went on
        // after the count.
        assertTrue(camera.getVideoFrameCount(camera.getVideoIds().get(0)) >= frames);
    }

    private static boolean liveReaderRunning() {
        // The live reader thread is found by name through TestSupport.threadsIn; none found means
        // it has ended.
        return !TestSupport.threadsIn("VideoSocketClient$RecevieThread").isEmpty();
    }

    @Test
    public void streamThatStopsEndsTheReaderAndReopeningReportsIt() throws Exception {
        open(null);
        assertTrue(TestSupport.idleUntil(() -> RealTimeSupport.ShadowDrawnSurfaceView.posted != null, 10000));
        assertTrue(liveReaderRunning());
        // Stopping the stub cuts the stream under the running reader.
        camera.stop();
        // the reader tries one reconnect and ends, rather than reading the closed stream for ever
        assertTrue("live reader still running", TestSupport.idleUntil(() -> !liveReaderRunning(), 5000));
        ActivityController<?> controller = opened.get(0);
        // Pausing and resuming makes the screen open the live view again, which now fails and
        // reports it in the status.
        controller.pause().resume();
        assertStatus("实时取景连接失败");
    }

    @Test
    public void streamLostIsToldOnTheOpenScreen() throws Exception {
        open(null);
        assertTrue(TestSupport.idleUntil(() -> RealTimeSupport.ShadowDrawnSurfaceView.posted != null, 10000));
        // No reopen here: the failure has to reach the status of the screen that is already
        // showing.
        camera.stop();
        // the reader's reconnect finds no camera: the screen says so without being reopened
        assertStatus("实时取景连接失败");
    }

    @Test
    public void livePacketsWhoseHeaderComesInPiecesAreReadWhole() throws Exception {
        // the test plays the camera's live port: each packet's 4-byte length in two writes
        camera.stop();
        // A 64x48 JPEG is framed as a little-endian int of 8 plus its length, an int 0, its
        // length, then its bytes. For a 1000-byte JPEG, the 12-byte header reads 1008, 0, 1000.
        byte[] jpeg = Files.readAllBytes(new File(TestSupport.jpegs(new File("target/realtime-split"), 1, 64, 48),
                "p000.jpg").toPath());
        byte[] packet = new byte[12 + jpeg.length];
        ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putInt(8 + jpeg.length).putInt(0).putInt(jpeg.length).put(jpeg);
        ServerSocket live = new ServerSocket();
        // Address reuse lets this socket bind the live port the stub has just released.
        live.setReuseAddress(true);
        // Bound to the stub's host and live port, so the app's client connects here.
        live.bind(new InetSocketAddress(CameraStub.HOST, CameraStub.LIVE_PORT));
        new Thread(() -> {
            try (Socket s = live.accept()) {
                s.setTcpNoDelay(true);
                // Reads the client's opening request (up to 64 bytes), then sends four packets.
                // Each is split after its first byte, with 50 ms between the parts, so the reader
                // first sees only part of the length.
                s.getInputStream().read(new byte[64]);
                for (int i = 0; i < 4; i++) {
                    s.getOutputStream().write(packet, 0, 1);
                    Thread.sleep(50);
                    s.getOutputStream().write(packet, 1, packet.length - 1);
                }
                // Blocks until the app writes again or closes, keeping the connection open
                // meanwhile.
                s.getInputStream().read(new byte[64]);
            } catch (Exception e) {
                // the app closed the stream
            }
        }).start();
        // A frame callback that does nothing, reset to null in the finally block.
        EyemoreJni.getInstance().setMainActivity((buf, len, width, height) -> { });
        VideoSocketClient video = VideoSocketClient.getInstance();
        // Cleared so that any matching buffer afterwards must come from this stream.
        video.videoBuffer = null;
        try {
            video.startVedio();
            // The buffer must equal the JPEG exactly, which shows the split length was joined and
            // the whole payload read.
            assertTrue(TestSupport.idleUntil(() -> Arrays.equals(jpeg, video.videoBuffer), 5000));
        } finally {
            // The stream, the socket and the callback are released even when the check fails.
            video.stopVedio();
            live.close();
            EyemoreJni.getInstance().setMainActivity(null);
        }
    }

    @Test
    public void playerActivityShowsItsSurfaceAndHandsDecodedFramesToPlayRender() throws Exception {
        PlayerActivity player = keep(Robolectric.buildActivity(PlayerActivity.class).setup()).get();
        GLSurfaceView surface = (GLSurfaceView) player.findViewById(R.id.player_glsurface);
        int width = player.getResources().getDisplayMetrics().widthPixels;
        // The GL surface and its frame are sized to 4:3 across the screen width; for example,
        // width 480 gives height 360.
        assertEquals(width * 3 / 4, surface.getLayoutParams().height);
        assertEquals(width * 3 / 4, player.findViewById(R.id.player_surface_frame).getLayoutParams().height);
        // No GL thread runs here: do its part once the surface exists (GLES20 calls are no-ops
        // under Robolectric). PlayRender then starts the stream, whose frames the native stand-in
        // decodes (a grey 320x180 frame each) and PlayerActivity hands to PlayRender.
        PlayerActivity.mPlayRender.onSurfaceCreated(null, null);
        // The player logs each frame's size; a message ending in 320宽度:180 shows that a 320x180
        // frame reached it.
        assertTrue(TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("PlayerActivity").stream()
                .anyMatch(log -> log.msg.endsWith("320宽度:180")), 10000));
        // One draw with the handed-over frame, which must complete without throwing.
        PlayerActivity.mPlayRender.onDrawFrame(null);

        // leaving the player stops its stream: no frame reaches it any more
        opened.remove(opened.size() - 1).pause().stop().destroy();
        // Half a second lets frames already under way log; after the log is cleared, a further
        // second must pass with no PlayerActivity log.
        TestSupport.idleFor(500);
        ShadowLog.clear();
        TestSupport.idleFor(1000);
        assertTrue(ShadowLog.getLogsForTag("PlayerActivity").isEmpty());
    }

    @Test
    public void drawingDemoDrawsAndClearsTheSineWave() throws Exception {
        // Kept, so tearDown ends the demo.
        Main demo = keep(Robolectric.buildActivity(Main.class).setup()).get();
        Button draw = (Button) demo.findViewById(R.id.simpledraw_btn);
        Button clear = (Button) demo.findViewById(R.id.cleardraw_btn);
        draw.performClick();
        // column 120 of the wave is at y = 300 + (int) (100 sin(240 degrees)) = 214
        Bitmap surface = RealTimeSupport.ShadowDrawnSurfaceView.posted;
        int green = 0;
        // Rows 210 to 218 around 214 allow for the line's width.
        for (int y = 210; y <= 218; y++) {
            green += surface.getPixel(120, y) == Color.GREEN ? 1 : 0;
        }
        assertTrue(green > 0);
        // Drawing disables the draw button, and clearing enables it again.
        assertFalse(draw.isEnabled());
        clear.performClick();
        // Clearing fills the surface with black, so the wave's pixel at (120, 214) turns black.
        assertEquals(Color.BLACK, surface.getPixel(120, 214));
        assertTrue(draw.isEnabled());
    }

    @Test
    public void timedDrawingOutlivesALostSurfaceAndEndsWithTheScreen() throws Exception {
        // Not kept: this test ends the demo itself and then checks that drawing stops.
        ActivityController<Main> demo = Robolectric.buildActivity(Main.class).setup();
        demo.get().findViewById(R.id.timerdraw_btn).performClick();
        assertTrue(TestSupport.idleUntil(() -> RealTimeSupport.ShadowDrawnSurfaceView.posted != null, 5000));
        // sent to the background and back: the surface is destroyed and made again
        RealTimeSupport.ShadowDrawnSurfaceView.gone = true;
        TestSupport.idleFor(300);
        // posted is cleared, so the next posted frame shows drawing went on after the surface
        // returned.
        RealTimeSupport.ShadowDrawnSurfaceView.posted = null;
        RealTimeSupport.ShadowDrawnSurfaceView.gone = false;
        assertTrue("drawing goes on", TestSupport.idleUntil(() -> RealTimeSupport.ShadowDrawnSurfaceView.posted != null, 5000));
        // leaving the screen ends it
        demo.pause().stop().destroy();
        // After destroy, 100 ms let queued work run; posted is then cleared, and 300 ms must pass
        // with nothing posted.
        TestSupport.idleFor(100);
        RealTimeSupport.ShadowDrawnSurfaceView.posted = null;
        TestSupport.idleFor(300);
        assertNull(RealTimeSupport.ShadowDrawnSurfaceView.posted);
    }
}
