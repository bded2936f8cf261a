package camera.local.com.cameraapplication.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.Utils;
import camerastub.CameraStub;

/** Opens the real-time screen as a user does; gives SurfaceViews a surface that keeps what is drawn. */
final class RealTimeSupport {

    private RealTimeSupport() {
    }

    /**
     * Starts MainActivity, waits until it holds the control and data channels of camera, clicks the
     * real-time button and starts the activity of the intent it sent (with the record mode extra
     * when not null, as MainActivity adds for a camera in time-lapse mode).
     */
    static ActivityController<RealTimeActivity> open(CameraStub camera, Integer recordMode) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!TestSupport.idleUntil(() -> Utils.isWifiConnect && camera.isDataChannelOpen(), 30000)) {
            throw new AssertionError("the app did not connect to the camera stand-in");
        }
        main.findViewById(R.id.tab_real_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (recordMode != null) {
            intent.putExtra("VEDIO_RECORD_MODE", recordMode.intValue());
        }
        return Robolectric.buildActivity(RealTimeActivity.class, intent).setup();
    }

    /** Robolectric's SurfaceView gives no canvas; this one draws into a bitmap of the view's size. */
    @Implements(SurfaceView.class)
    public static class ShadowDrawnSurfaceView extends ShadowSurfaceView {
        /** The picture last posted by any SurfaceView. */
        static volatile Bitmap posted;
        /** While true the surface is destroyed (the app in the background): no canvas. */
        static volatile boolean gone;
        @RealObject
        private SurfaceView view;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Bitmap bitmap;

            @Override
            public Canvas lockCanvas() {
                if (gone) {
                    return null;
                }
                int w = Math.max(1, view.getWidth());
                int h = Math.max(1, view.getHeight());
                if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                return new Canvas(bitmap);
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return lockCanvas();
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted = bitmap;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The same surface for GLSurfaceView (which Robolectric shadows apart), without a GL thread's pause and resume. */
    @Implements(GLSurfaceView.class)
    public static class ShadowDrawnGLSurfaceView extends ShadowDrawnSurfaceView {
        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }
}
