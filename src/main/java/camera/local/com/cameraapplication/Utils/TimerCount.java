/*
 * Keeps a button disabled with a seconds countdown in its label while the CountDownTimer runs,
 * then re-enables it with its normal label when the countdown finishes.
 */
package camera.local.com.cameraapplication.Utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import camera.local.com.cameraapplication.R;

public class TimerCount extends CountDownTimer {
    private Button bnt;
    private Context mContext;
    public TimerCount(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public TimerCount(long StartTime, long IntervalTime, Button bnt, Context context) {
        super(StartTime, IntervalTime);
        this.bnt = bnt;
        this.mContext = context;
    }

    @Override
    public void onFinish() {
        bnt.setClickable(true);
        bnt.setEnabled(true);
        bnt.setText(mContext.getString(R.string.ask_number));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        bnt.setClickable(false);
        bnt.setEnabled(false);
        bnt.setText(mContext.getString(R.string.pleast_wait) + millisUntilFinished / 1000 + "秒");
    }
}
