/*
 * SurfaceView that paints the latest frame from VideoSocketClient's videoBuffer and overlays a
 * tap-to-focus marker. run belongs on a worker thread: after a 200 ms pause it calls mydraw
 * repeatedly while startVideo's flag stays set, and stopVideo ends the loop. A tap records the
 * point, scales it to a 1920 by 1080 frame and sends it through RequestData, whose ack callback
 * updates the focus flags. mydraw reads those flags every frame to show a big square for 10
 * frames, then a small square, or a done marker once focus is confirmed.
 */
package camera.local.com.cameraapplication.otherview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.socket.RequestData;
import camera.local.com.cameraapplication.socket.ResponseInterface;
import camera.local.com.cameraapplication.socket.VideoSocketClient;

import java.io.ByteArrayInputStream;

public class SnapshotView extends SurfaceView implements Runnable {
    private static String TAG = SnapshotView.class.getName();
    RectF rectf = null;
    private SurfaceHolder sfh;
    private Paint paint;
    private Bitmap currentBitmap;
    private byte[] currentData;
    /**
     * Loop flag that run checks before each frame; set by startVideo and cleared by stopVideo.
     */
    private boolean isDrawView;

    /**
     * Focus state: isFoucous shows the overlay, isFoucousSending blocks new requests until the
     * current one ends, isFoucousDone switches to the done marker, and commondReceive records that
     * one ack has already arrived.
     */
    private boolean isFoucous = false;
    private boolean isFoucousSending = false;
    private boolean isFoucousDone = true;
    private boolean commondReceive = false;
    private Bitmap bigMap = null;
    private Bitmap samllMap = null;
    private Bitmap samllMapEx = null;
    private int eventX = 0;
    private int eventY = 0;
    /**
     * Frame counters: bigCount counts up to 10 big-square frames, and smallCount and doneCount
     * count down from 100 for the small and done markers; each press resets all three.
     */
    private int bigCount = 0;
    private int smallCount = 100;
    private int doneCount = 100;
    int big_bmp_w = 0;
    int big_bmp_h = 0;
    int small_bmp_w = 0;
    int small_bmp_h = 0;
    /**
     * Top-left of the small marker, taken from the centre of the last big square drawn so that
     * both markers share a centre.
     */
    float samll_margin_x = 0;
    float samll_margin_y = 0;

    /**
     * Last measured view size, refreshed on each drawn frame and used to scale taps; both stay 0
     * until the first frame is drawn.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;
    int count = 0;

    boolean isReadEnable = true;

    public SnapshotView(Context context) {
        super(context);
        init(context);
    }

    public SnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        isDrawView = false;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        sfh = this.getHolder();
        // Marker bitmaps are decoded once, and their pixel sizes set the square sizes that mydraw
        // uses.
        bigMap = BitmapFactory.decodeResource(getResources(), R.drawable.square_big);
        samllMap = BitmapFactory.decodeResource(getResources(), R.drawable.square_small);
        samllMapEx = BitmapFactory.decodeResource(getResources(), R.drawable.focusingdone);
        big_bmp_w = bigMap.getWidth();
        big_bmp_h = bigMap.getHeight();
        small_bmp_w = samllMap.getWidth();
        small_bmp_h = samllMap.getHeight();
    }

    public void mydraw() {

        // Nothing is locked or drawn until the socket client has produced a buffer.
        if (VideoSocketClient.getInstance().videoBuffer != null) {
            Canvas canvas = sfh.lockCanvas();
            if (canvas != null) {
                viewWidth = this.getWidth();
                viewHeight = this.getHeight();
                rectf = new RectF(0, 0, viewWidth, viewHeight);
                // Each frame is decoded anew from the shared buffer; if the bytes do not decode,
                // the picture is skipped but the overlay is still drawn.
                currentBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(VideoSocketClient.getInstance().videoBuffer));
                if (currentBitmap != null) {
                    canvas.drawBitmap(currentBitmap, null, rectf, null);
                }

                if (isFoucous && bigCount < 10) {
                    bigCount++;
                    // The big square is centred on the tap, e.g. a tap at 100 with width 80 spans
                    // 60 to 140.
                    int startX = eventX - big_bmp_w / 2;
                    int startY = eventY - big_bmp_h / 2;
                    int tempX = startX + big_bmp_w;
                    int tempY = startY + big_bmp_h;

                    // Near any edge the square is shifted back inside the view.
                    if (tempX >= this.getWidth()) {
                        tempX = this.getWidth();
                        startX = this.getWidth() - big_bmp_w;
                    }

                    if (tempY >= this.getHeight()) {
                        tempY = this.getHeight();
                        startY = this.getHeight() - big_bmp_h;
                    }

                    if (startX < 0) {
                        startX = 0;
                        tempX = big_bmp_w;
                    }

                    if (startY < 0) {
                        startY = 0;
                        tempY = big_bmp_h;
                    }
                    // The big square is drawn, and the small marker's position updated, only when
                    // the clamped corner lies inside the view; otherwise the previous small
                    // position is kept.
                    if (rectf.contains(startX, startY)) {
                        RectF rect = new RectF(startX, startY, tempX, tempY);
                        samll_margin_x = rect.centerX() - small_bmp_w / 2;
                        samll_margin_y = rect.centerY() - small_bmp_h / 2;
                        canvas.drawBitmap(bigMap, null, rect, null);
                    }

                } else if (isFoucous) {
                    float tempX = samll_margin_x + small_bmp_w;
                    float tempY = samll_margin_y + small_bmp_h;
                    if (isFoucousDone) {//表示对焦完成
                        // The done marker shows for up to 100 frames; after that all three focus
                        // flags are cleared, which ends the overlay.
                        if (doneCount > 0) {
                            doneCount--;
                            if (rectf.contains(samll_margin_x, samll_margin_y)) {
                                RectF rect = new RectF(samll_margin_x, samll_margin_y, tempX, tempY);
                                canvas.drawBitmap(samllMapEx, null, rect, null);
                            }
                        } else {
                            isFoucousDone = false;
                            isFoucous = false;
                            isFoucousSending = false;
                        }
                    } else {
                        // Unconfirmed focus shows the small square for up to 100 frames. After
                        // that only isFoucousSending is cleared, so a new tap can send again and
                        // nothing more is drawn unless a later ack switches to the done marker.
                        if (smallCount > 0) {
                            smallCount--;
                            if (rectf.contains(samll_margin_x, samll_margin_y)) {
                                RectF rect = new RectF(samll_margin_x, samll_margin_y, tempX, tempY);
                                canvas.drawBitmap(samllMap, null, rect, null);
                            }
                        } else {
                            isFoucousSending = false;
                        }

                    }
                } else {
                    // With no focus in progress, both flags are reset so the next tap can send.
                    isFoucous = false;
                    isFoucousSending = false;
                }

                sfh.unlockCanvasAndPost(canvas);
                // The frame bitmap is recycled after posting, since a new one is decoded on every
                // pass.
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    currentBitmap.recycle();
                    System.gc();
                }
            }
        }
    }

    @Override
    public void run() {
        // The 200 ms pause happens once; if startVideo has not been called by then, the loop exits
        // at once and the thread ends.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (isDrawView) {
            mydraw();
        }

    }

    public void stopVideo() {
        isDrawView = false;
    }

    public void startVideo() {
        isDrawView = true;
    }

    public boolean isDrawVing() {
        return isDrawView;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is acted on, but every event returns true so the view keeps receiving
        // the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Counters and flags are reset on every press, even while a request is pending; a new
            // point is taken and sent only when no request is in flight.
            isFoucous = false;
            bigCount = 0;
            isFoucousDone = false;
            commondReceive = false;
            smallCount = 100;
            doneCount = 100;
            if (!isFoucousSending) {
                eventX = (int) event.getX();
                eventY = (int) event.getY();
                Log.i(TAG, "eventX:" + eventX);
                Log.i(TAG, "eventY:" + eventY);
                isFoucous = true;
                isFoucousSending = true;
                // Maps the tap onto a 1920 by 1080 frame; for example, x 360 in a 720-wide view
                // gives 0.5, then 960.
                float value_X = eventX / viewWidth;
                float value_Y = eventY / viewHeight;
                float x = value_X * 1920f;
                float y = value_Y * 1080f;
                int fx = new Float(x).intValue();
                int fy = new Float(y).intValue();
                fx = Utils.BigEndian2LittleEndian32(fx);
                fy = Utils.BigEndian2LittleEndian32(fy);
                RequestData.getInstance().sendFocusXY(fx, fy, new ResponseInterface() {
                    @Override
                    public void AckResponseCallback(boolean state) {
                        // The first true ack only sets commondReceive, and the next true ack sets
                        // isFoucousDone, which mydraw then shows as the done marker.
                        if (state) {
                            if (commondReceive) {
                                isFoucousDone = true;
                                commondReceive = false;
                                Log.i(TAG, "接收到对焦完成命令");
                            } else {
                                isFoucousDone = false;
                            }
                            commondReceive = true;
                        } else {
                            // A failed send allows tapping again and falls back to the unconfirmed
                            // small square.
                            isFoucousSending = false;
                            isFoucousDone = false;
                            Log.i(TAG, "对焦命令发送没有完成");
                        }
                    }
                });
            } else {
                Log.i(TAG, "对焦命令发送没有完成");
            }
        }
        return true;
    }


}
