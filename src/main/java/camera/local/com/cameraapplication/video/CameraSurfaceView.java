/*
 * Holds, on a GLSurfaceView, the focus-marker bitmaps and their pixel sizes, decoded once in the
 * constructor, together with the surface holder. Callers report the view size through two setters
 * that only store it.
 */
package camera.local.com.cameraapplication.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import camera.local.com.cameraapplication.R;

public class CameraSurfaceView extends GLSurfaceView {
    private Paint paint;

    private boolean isDrawView;
    RectF rectf = null;
    private boolean isFoucous = false;
    private boolean isFoucousSending = false;
    private boolean isFoucousDone = true;
    private boolean commondReceive = false;

    private static String TAG = CameraSurfaceView.class.getName();
    private SurfaceHolder sfh;
    private Bitmap bigMap = null;
    private Bitmap samllMap = null;
    private Bitmap samllMapEx = null;
    private int bigCount = 0;
    private int smallCount = 100;
    private int doneCount = 100;

    private byte[] currentData;
    private Bitmap currentBitmap;

    private int eventX = 0;
    private int eventY = 0;

    int big_bmp_w = 0;
    int big_bmp_h = 0;
    int small_bmp_w = 0;
    int small_bmp_h = 0;
    float samll_margin_x = 0;
    float samll_margin_y = 0;

    private float viewWidth = 0;
    private float viewHeight = 0;

    public CameraSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        isDrawView = false;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        sfh = getHolder();
        // copy with true returns a mutable ARGB_8888 bitmap, which a Canvas may draw into, unlike
        // the two bitmaps kept as decoded.
        bigMap = BitmapFactory.decodeResource(getResources(), R.drawable.square_big).copy(Bitmap.Config.ARGB_8888, true);
        samllMap = BitmapFactory.decodeResource(getResources(), R.drawable.square_small);
        samllMapEx = BitmapFactory.decodeResource(getResources(), R.drawable.focusingdone);
        // Marker sizes are read once from the decoded bitmaps and are not updated afterwards.
        big_bmp_w = bigMap.getWidth();
        big_bmp_h = bigMap.getHeight();
        small_bmp_w = samllMap.getWidth();
        small_bmp_h = samllMap.getHeight();
    }


    /**
     * Stores the width the caller measured; nothing is recomputed or redrawn when it changes.
     */
    public void setViewWidth(float width){
        if(this.viewWidth != width){
            this.viewWidth = width;
        }
    }


    /**
     * Stores the height the caller measured, in the same way as setViewWidth.
     */
    public void setViewHeight(float height){
        if(this.viewHeight != height){
            this.viewHeight = height;
        }
    }
}
