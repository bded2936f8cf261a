/*
 * Draws a green sine wave on a SurfaceView, either all at once or one segment every 5 ms from a
 * Timer, and clears it to black. onCreate precomputes one y value per display column into Y.
 * simpledraw walks the whole table on one locked canvas, while the timer task calls complexdraw
 * with a growing column, each call joining the previous point (oldX, oldY) to the next one. signal
 * records which mode the clear button must stop, and the button enabling leaves only clear
 * available while a drawing is shown.
 */
package camera.local.com.cameraapplication.video;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import camera.local.com.cameraapplication.R;

import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity{
    private SurfaceView surface_draw;
    private SurfaceHolder surfaceholder;
    private Button simpledraw_btn,timerdraw_btn,cleardraw_btn;
    private int centerY,currentX,oldX,oldY;
    /**
     * One y value per pixel column of the display width.
     */
    private int[] Y;
    private Timer timer;
    private TimerTask timertask;
    /**
     * Mode of the last drawing, 1 for simple and 2 for timed; the clear button uses it to decide
     * whether a timer must be cancelled.
     */
    private volatile int signal=0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        surface_draw=(SurfaceView)this.findViewById(R.id.surfaceview_draw);
        surfaceholder=surface_draw.getHolder();
        simpledraw_btn=(Button)this.findViewById(R.id.simpledraw_btn);
        timerdraw_btn=(Button)this.findViewById(R.id.timerdraw_btn);
        cleardraw_btn=(Button)this.findViewById(R.id.cleardraw_btn);
        cleardraw_btn.setEnabled(false);

        // 设置y坐标，       Y = centerY + 100 * SIN(i * 2 * PI / 180)
        centerY = 300; //假设正弦波中心线为y = 300;
        Y = new int[this.getWindowManager().getDefaultDisplay().getWidth()];
        // Entry i-1 holds 300 + 100 sin(i·2π/180), one full period every 180 columns. For example,
        // i = 45 gives 400, and i = 1 gives 303 after the int cast truncates 303.49.
        for (int i = 1; i <Y.length+1; i ++) {
            Y[i-1] = centerY+(int)(100 * Math.sin((i) * 2 *Math.PI /180));
        }

        //点击simpledraw_btn
        simpledraw_btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0)
            {
                simpledraw();
                signal=1;

                // Only clear stays enabled, so neither mode can start again until the drawing is
                // cleared.
                simpledraw_btn.setEnabled(false);
                timerdraw_btn.setEnabled(false);
                cleardraw_btn.setEnabled(true);

            }
        });

        //点击timerdraw_btn
        timerdraw_btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0)
            {

                //reset
                oldX = 0;
                oldY = centerY;
                currentX = 0;
                //利用timer和timertask实现定时器效果
                timer = new Timer();

                timertask =new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. It draws the segment ending at the new column
                        // and, at the last column, clears the surface and starts over from the
                        // left.
                        currentX ++;
                        complexdraw(currentX);

                        if (currentX == Y.length - 1) {
                            ClearDraw();
                            currentX = 0;
                            oldX = 0;
                            oldY = centerY;
                        }
                    }
                };
                // No initial delay and a 5 ms period; each tick draws one pixel column of the
                // wave.
                timer.schedule(timertask, 0, 5);
                signal=2;

                simpledraw_btn.setEnabled(false);
                timerdraw_btn.setEnabled(false);
                cleardraw_btn.setEnabled(true);
            }
        });


        //点击cleardraw_btn
        cleardraw_btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0)
            {
                if (signal==1)
                {
                    ClearDraw();

                    simpledraw_btn.setEnabled(true);
                    timerdraw_btn.setEnabled(true);
                }
                if (signal==2)
                {
                    // The task and the Timer are both cancelled before the clear, so no further
                    // tick is scheduled.
                    timertask.cancel();
                    timer.cancel();
                    ClearDraw();

                    simpledraw_btn.setEnabled(true);
                    timerdraw_btn.setEnabled(true);
                }
            }
        });
    }

    void simpledraw()
    {
        //reset
        oldX = 0;
        oldY = centerY;

        // Locks the strip from column 0 to the table width over the full display height, so only
        // that region is redrawn.
        Canvas canvas =surfaceholder.lockCanvas(new Rect(oldX,0,oldX+Y.length,getWindowManager().getDefaultDisplay().getHeight()));
        Log.i("Canvas:X:", String.valueOf(oldX)+","+String.valueOf((oldX+Y.length)));

        Paint mPaint=new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(2.0f); //设置画笔粗细

        // Joins each point to the previous one, starting from (0, 300) and ending at column
        // Y.length - 1.
        for (int i=oldX+1; i<Y.length; i++){
            int y = Y[i-1];
            canvas.drawLine(oldX, oldY, i, y, mPaint);//画线
            oldX = i;
            oldY = y;
        }
        surfaceholder.unlockCanvasAndPost(canvas);// 解锁画布,完成一次循环刷新
    }

    void ClearDraw()
    {
        // Passing null locks the whole surface, so the black fill covers everything drawn.
        Canvas canvas =surfaceholder.lockCanvas(null);//关键:获取画布
        // No canvas while the surface is destroyed (the app in the background).
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        surfaceholder.unlockCanvasAndPost(canvas);//解锁
    }


    // Timer定时器里面跑的
    void complexdraw(int current){
        // Locks only the strip between the previous column and the new one, the only area this
        // segment touches.
        Canvas canvas =surfaceholder.lockCanvas(new Rect(oldX,0,current,getWindowManager().getDefaultDisplay().getHeight()));
        Log.i("Canvas:X:", String.valueOf(oldX)+","+String.valueOf((oldX+Y.length)));
        // While the surface is destroyed there is no canvas: this tick draws nothing.
        if (canvas == null) {
            return;
        }

        Paint mPaint=new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(2.0f); //设置画笔粗细

        // current is at least 1 here because the task increments it before calling, so Y[current -
        // 1] stays in range.
        int y = Y[current-1];
        canvas.drawLine(oldX, oldY, current, y, mPaint);//画线
        oldX = current;
        oldY = y;


        surfaceholder.unlockCanvasAndPost(canvas);// 解锁画布,完成一次循环刷新
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timed drawing ends with the screen.
        if (timer != null) {
            timer.cancel();
        }
    }
}
