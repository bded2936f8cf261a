/*
 * Draws a tap-to-focus marker over the camera preview and sends the tapped point as a focus
 * command. A touch down records the point, scales it into a 1920 by 1080 space and sends it
 * through RequestUtil. An accepted reply sets commondReceive, and onDraw then draws the large
 * square and then the small square, rescheduling itself until a frame counter runs out. A
 * focus-status push from ControlClient sets isFoucousDone, which switches onDraw to the done
 * bitmap at the small square's saved position. The flags and marker coordinates are shared by the
 * touch handler, both network callbacks and onDraw.
 */
package camera.local.com.cameraapplication.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.niosocket.ControlClient;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.FoucUpCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;

public class CameraFocusView extends View {
    private Paint paint;
    RectF rectf = null;
    /**
     * True from sending a focus point until its reply arrives or an animation times out; while it
     * is true, further taps reset the marker but send nothing.
     */
    private boolean isFoucousSending = false;
    private boolean isFoucousDone = false;
    /**
     * Gates all drawing in onDraw: while it is false the view draws no marker.
     */
    private boolean commondReceive = false;
    private static String TAG = CameraFocusView.class.getName();
    private Bitmap bigMap = null;
    private Bitmap samllMap = null;
    private Bitmap samllMapEx = null;
    private int eventX = 0;
    private int eventY = 0;
    int big_bmp_w = 0;
    int big_bmp_h = 0;
    int small_bmp_w = 0;
    int small_bmp_h = 0;
    /**
     * Top-left corner of the small marker, set when the large marker is placed and reused by the
     * done bitmap, so both appear at the same spot.
     */
    float samll_margin_x = 0;
    float samll_margin_y = 0;
    private float viewWidth = 0;
    private float viewHeight = 0;
    private boolean isR_Send = false;
    /**
     * False on the first pending frame after a tap, so the large square is drawn once; after that
     * it is true, so later frames draw the small square.
     */
    private boolean isShowBig = false;
    /**
     * These count onDraw calls in the pending and done phases, so each phase ends after a fixed
     * number of frames rather than a fixed time.
     */
    private int showBigCount = 0;
    private int showSmallCount = 0;
    public CameraFocusView(Context context) {
        super(context);
        init(context);
    }
    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraFocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        bigMap = BitmapFactory.decodeResource(getResources(), R.drawable.square_big);
        samllMap = BitmapFactory.decodeResource(getResources(), R.drawable.square_small);
        // The done bitmap has no size recorded here; it is drawn into a rectangle the size of the
        // small bitmap.
        samllMapEx = BitmapFactory.decodeResource(getResources(), R.drawable.focusingdone);
        big_bmp_w = bigMap.getWidth();
        big_bmp_h = bigMap.getHeight();
        small_bmp_w = samllMap.getWidth();
        small_bmp_h = samllMap.getHeight();
        // Registered on the ControlClient singleton at construction; postInvalidate, which may be
        // called from any thread, requests the redraw.
        ControlClient.getInstance().setFoucUpCallBack(new FoucUpCallBack() {
            @Override
            public void onFoucUpCallback(int ack, boolean isFoucSuccess, byte[] data) {
                // Only a successful focus-status push moves the view into the done phase; other
                // acks and failed pushes change nothing.
                if ((ack == SDB_COMM_SIG_TYPE.SDB_PUSH_FOCUS_STATUS_ACK.getValue()) && isFoucSuccess) {
                    LogUtils.w("CameraFocusView","#SDB_PUSH_FOCUS_STATUS_ACK# ");
                    isFoucousDone = true;
                    commondReceive = true;
                    postInvalidate();
                }
            }
        });
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled. Every tap first resets the animation state, so an earlier
        // marker disappears even while a send is still pending.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isShowBig = false;
            isFoucousDone = false;
            commondReceive = false;
            showBigCount = 0;
            showSmallCount = 0;
            if (!(isFoucousSending)) {
                eventX = (int)event.getX();
                eventY = (int)event.getY();


                Log.i(TAG, "eventX:" + eventX);
                Log.i(TAG, "eventY:" + eventY);
                this.isFoucousSending = true;

                viewWidth = this.getWidth();
                viewHeight = this.getHeight();
                // The tap is taken as a fraction of the view size and scaled to 1920 by 1080. For
                // example, a tap at (540, 405) in a 1080 by 810 view gives (0.5, 0.5) and so (960,
                // 540).
                float value_X = (float)eventX/viewWidth;
                float value_Y = (float)eventY/viewHeight;

                float x = value_X*1920;
                float y = value_Y*1080;

                // Float.intValue truncates, so 959.9 becomes 959.
                int fx = new Float(x).intValue();
                int fy = new Float(y).intValue();

                // Both coordinates pass through Utils.BigEndian2LittleEndian32 before sending, so
                // the request carries them in the byte order that method produces.
                fx = Utils.BigEndian2LittleEndian32(fx);
                fy = Utils.BigEndian2LittleEndian32(fy);
                RequestUtil.getInstance().sendFocusControlData( SDB_COMM_SIG_TYPE.SDB_SET_FOCUS_POINT, 0, 0, fx, fy, new ControlCallBack() {
                    @Override
                    public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                        // Index 3 of the reply is read only for the log line; a reply shorter than
                        // four bytes throws here.
                        int ss = dataByte[3];
                        LogUtils.w(TAG,"dataByte "+dataByte);
                        Log.w(TAG, "发送对焦命令返回 ack: " + ack + "  state: " + state + "  ss: " + ss + " 完成命令: " + SDB_COMM_SIG_TYPE.SDB_PUSH_FOCUS_STATUS_ACK.getValue());
                        // An accepted command starts the marker animation. isFoucousSending is
                        // cleared by either reply, and also when either animation times out.
                        if (state) {
                            Log.i(TAG, "接收到对焦命令");
                            isFoucousDone = false;
                            commondReceive = true;
                            isFoucousSending = false;
                            isR_Send = true;
                            postInvalidate();
                        } else {
                            // A refused command draws nothing, so the next tap may send again.
                            isFoucousSending = false;
                            isR_Send = false;
                            isFoucousDone = false;
                            Log.i(TAG, "对焦命令发送没有完成");
                        }
                    }
                });
            } else {
                isR_Send = false;
                Log.i(TAG, "对焦命令发送没有完成");
            }
        }
        // Returning true claims the gesture, so the view keeps receiving its later events even
        // though only ACTION_DOWN is acted on.
        return true;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // There are two phases: pending (commondReceive set, not done) animates the squares, and
        // done draws the done bitmap.
        if (commondReceive) {
            if (!isFoucousDone) {
                viewWidth = this.getWidth();
                viewHeight = this.getHeight();
                // rectf is assigned only here, so the done phase can draw only after at least one
                // pending frame has run.
                rectf = new RectF(0, 0, viewWidth, viewHeight);
                // Centres the large bitmap on the tap. If it would pass any edge, it is shifted
                // back inside.
                int startX = eventX - big_bmp_w / 2;
                int startY = eventY - big_bmp_h / 2;
                int tempX = startX+big_bmp_w;
                int tempY = startY+big_bmp_h;

                // Example: a view 1080 wide, a bitmap 200 wide and a tap at x = 1050 give startX
                // 950 and tempX 1150; the right edge is clamped to 1080 and startX moves to 880.
                // The left and top checks run last, so in a view narrower than the bitmap the
                // marker is pinned to the left edge.
                if(tempX>=this.getWidth()){
                    tempX = this.getWidth();
                    startX = this.getWidth()-big_bmp_w;
                }

                if(tempY>=this.getHeight()){
                   tempY = this.getHeight();
                   startY = this.getHeight()-big_bmp_h;
                }

                if(startX<0){
                    startX = 0;
                    tempX = big_bmp_w;
                }

                if(startY<0){
                    startY = 0;
                    tempY = big_bmp_h;
                }

                // The first pending frame draws the large square; every later pending frame draws
                // the small square centred in the same rectangle.
                boolean isShowSmall = isShowBig;
                if(isShowSmall){
                    if (rectf.contains(startX,startY)) {
                        LogUtils.w(TAG,"--------drawBitmap samllMap");
                        RectF rect = new RectF(startX, startY, tempX, tempY);
                        // Centres the small bitmap in the large square's rectangle. For example, a
                        // 200-wide square at 880 and a 100-wide small bitmap give samll_margin_x =
                        // 980 - 50 = 930.
                        samll_margin_x = rect.centerX()-(small_bmp_w / 2);
                        samll_margin_y = rect.centerY()-(small_bmp_h / 2);

                        float tempX_ = samll_margin_x+small_bmp_w;
                        float tempY_ = samll_margin_y+small_bmp_h;
                        if (rectf == null){
                            return;
                        }
                        if(rectf.contains(samll_margin_x, samll_margin_y))
                        {
                            RectF rect_ = new RectF(samll_margin_x, samll_margin_y, tempX_, tempY_);
                            canvas.drawBitmap(samllMap,null, rect_, null );
                        }
                    }
                }else{
                    if (rectf.contains(startX,startY)) {
                        LogUtils.w(TAG,"--------drawBitmap bigMap");
                        RectF rect = new RectF(startX, startY, tempX, tempY);
                        // The small position is saved here as well, so the done phase has a place
                        // to draw even if the small square was never shown.
                        samll_margin_x = rect.centerX()-(small_bmp_w / 2);
                        samll_margin_y = rect.centerY()-(small_bmp_h / 2);
                        canvas.drawBitmap(bigMap, null, rect, null );
                        isShowBig = true;
                    }
                    // This 700 ms post and the 300 ms post below both request redraws, so the
                    // first frame schedules two further onDraw calls.
                    postInvalidateDelayed(700);
                }

                // Every pending frame is counted. Past 40 frames the state resets and the view
                // clears, which also lets a new tap send again.
                this.showBigCount++;
                if(this.showBigCount > 40){
                    this.showBigCount = 0;
                    this.showSmallCount = 0;
                    this.isFoucousSending = false;
                    this.isFoucousDone = false;
                    this.commondReceive = false;
                    clear(canvas);
                }else{
                    postInvalidateDelayed(300);
                }
            }else {
                // In the done phase the done bitmap is drawn at the small marker's saved position,
                // with a redraw every 200 ms until more than 10 frames have passed.
                float tempX = samll_margin_x+small_bmp_w;
                float tempY = samll_margin_y+small_bmp_h;
                // While rectf is still null no frame is counted and no redraw is scheduled, so the
                // done state stays until the next tap.
                if(rectf != null){
                    if(rectf.contains(samll_margin_x, samll_margin_y))
                    {
                        RectF rect_ = new RectF(samll_margin_x, samll_margin_y, tempX, tempY);
                        canvas.drawBitmap(samllMapEx,null, rect_, null );
                    }

                    this.showSmallCount++;
                    if(this.showSmallCount > 10){
                        this.showSmallCount = 0;
                        this.showBigCount = 0;
                        this.isFoucousSending = false;
                        this.isFoucousDone = false;
                        this.commondReceive = false;
                        clear(canvas);
                    }else{
                        postInvalidateDelayed(200);
                    }
                }
            }}
    }
    /**
     * Wipes the canvas with a CLEAR transfer mode and asks for another draw; because
     * commondReceive is already false, that draw adds no marker.
     */
    public void clear(Canvas canvas){
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        invalidate();
    }
}
