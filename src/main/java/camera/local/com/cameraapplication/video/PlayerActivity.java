/*
 * Shows a live video stream in a GLSurfaceView sized to a 4:3 area of the screen width. onCreate
 * attaches the EyemoreJni singleton with this activity as its callback target, then installs a
 * PlayRender whose surfaceViewCreate starts the VideoSocketClient stream on a new thread. Decoded
 * frames arrive in callBackVideoData and are passed to the renderer held in a static field.
 * onDestroy stops the stream, detaches the callback and clears that field, after which frames are
 * dropped.
 */
package camera.local.com.cameraapplication.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.jni.EyemoreJni;
import camera.local.com.cameraapplication.socket.VideoSocketClient;

import java.io.IOException;

public class PlayerActivity extends Activity implements EyemoreJni.XstreamCallBackInterface {

    private RelativeLayout surfaceLayout;
    private GLSurfaceView mGLSurfaceView;
    /**播放 or 录像实例**/
    private EyemoreJni streamPlayer;
    public static final String Render_Ready_String="Render_Ready_String";
    public static final String Render_Value_String="Render_Value_String";
    /**
     * Static and cleared in onDestroy; callBackVideoData drops frames while it is null.
     */
    public static PlayRender mPlayRender;
    private Context mContext;
    private VideoSocketClient videoClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mContext = this;
        surfaceLayout = (RelativeLayout) findViewById(R.id.player_surface_frame);
        mGLSurfaceView =(GLSurfaceView) findViewById(R.id.player_glsurface);
        // GLSurfaceView requires the OpenGL ES 2 context version to be set before setRenderer.
        mGLSurfaceView.setEGLContextClientVersion(2);

        // The decoder is attached and pointed at this activity before the renderer that starts the
        // stream is installed.
        this.initXstream();
        mPlayRender = new PlayRender(mContext) {
            @Override
            public void surfaceViewCreate() {
                startSnapVedio();
            }
        };
        mGLSurfaceView.setRenderer(mPlayRender);
        initGlSurfaceView();
    }

    private void startSnapVedio(){
        // Runs on a new thread so the caller of surfaceViewCreate does not wait for the stream to
        // start; an IOException is only printed.
        new Thread(){
            @Override
            public void run() {
                try {
                    videoClient = VideoSocketClient.getInstance();
                    videoClient.startVedio();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initGlSurfaceView(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 获得屏幕宽高
        DisplayMetrics DisplayMetrics = new DisplayMetrics();
        //像素密度大小 in pixel
        getWindowManager().getDefaultDisplay().getMetrics(DisplayMetrics);
        //设置GlSurfaceView 宽高
        ViewGroup.LayoutParams layoutParams1 = mGLSurfaceView.getLayoutParams();
        layoutParams1.width = DisplayMetrics.widthPixels;
        // The height is three quarters of the width, a 4:3 area; for example, 1080 px wide gives
        // 810 px high. The surrounding layout gets the same size.
        layoutParams1.height = DisplayMetrics.widthPixels * 3/4;
        mGLSurfaceView.setLayoutParams(layoutParams1);

        ViewGroup.LayoutParams lp = surfaceLayout.getLayoutParams();
        lp.width = DisplayMetrics.widthPixels;
        lp.height = DisplayMetrics.widthPixels * 3/4;
        surfaceLayout.setLayoutParams(lp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initXstream(){
        // Attaches only once. If the singleton is null, streamPlayer stays null and onDestroy
        // skips detaching.
        if (streamPlayer == null) {
            streamPlayer = EyemoreJni.getInstance();

            if(streamPlayer != null){
                streamPlayer.attach();
                streamPlayer.setMainActivity(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the stream this screen started and detaches the decoder and the renderer from
        // it, so no frame reaches the closed screen.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (videoClient != null) {
                        videoClient.stopVedio();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (streamPlayer != null) {
                    streamPlayer.setMainActivity(null);
                }
            }
        }.start();
        // Cleared at once on the UI thread, while the stream stop runs later on its own thread, so
        // frames arriving in between are dropped by the null check.
        mPlayRender = null;
    }

    @Override
    public void callBackVideoData(byte[] videobuf, int len, int width, int height) {
        // Called with each decoded frame; the buffer, width and height go to the renderer, and len
        // is not passed on.
        if(mPlayRender != null){
            Log.e("PlayerActivity","解码数据完成,长度:" +width+"宽度:"+height);
            mPlayRender.writeSample(videobuf,width,height);
        }
    }
}
