/*
 * Round button layout that inflates a normal image plus three wave images and can play an endless
 * expand-and-fade ripple on the waves. showWaveAnimation starts the first wave at once and posts
 * two delayed messages, so mHandler starts the second and third waves 1200 and 2400 ms later.
 * clearWaveAnimation removes those pending messages before clearing all three waves. isAnimation
 * reports which of the two methods was called last.
 */
package camera.local.com.cameraapplication.otherview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import camera.local.com.cameraapplication.R;

/**
 * 圆形按钮动画控件
 * 1. Handler加入动画控制
 * 2. isAnimation() 动画状态
 * 3. showWaveAnimation() 显示动画
 * 4. clearWaveAnimation() 清除动画
 */
public class ImageButtonView extends LinearLayout {
    /**
     * Message codes that mHandler maps to starting the second and third wave.
     */
    private static final int MSG_WAVE2_ANIMATION = 0x002;
    private static final int MSG_WAVE3_ANIMATION = 0x003;
    private static final int OFFSET = 600;
    private boolean isAnimation;
    /**
     * Built without a Looper argument, so it handles messages on the thread that created the view;
     * each message starts one delayed wave.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAVE2_ANIMATION:
                    mWave2.startAnimation(mAnimationSet2);
                    break;
                case MSG_WAVE3_ANIMATION:
                    mWave3.startAnimation(mAnimationSet3);
                    break;
            }
        }
    };
    private LayoutInflater mInflater;
    public ImageView mNormal;
    private ImageView mWave1;
    private ImageView mWave2;
    private ImageView mWave3;
    private AnimationSet mAnimationSet1;
    private AnimationSet mAnimationSet2;
    private AnimationSet mAnimationSet3;

    public ImageButtonView(Context context) {
        super(context);
        initView(context);
    }

    public ImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public boolean isAnimation() {
        return isAnimation;
    }

    private void initView(Context context) {
        mInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the match-parent params set below decide its size inside
        // this layout.
        View view = mInflater.inflate(R.layout.view_image_take_button, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        addView(view);
        mNormal = (ImageView) view.findViewById(R.id.normal);
        mWave1 = (ImageView) view.findViewById(R.id.wave1);
        mWave2 = (ImageView) view.findViewById(R.id.wave2);
        mWave3 = (ImageView) view.findViewById(R.id.wave3);
        // Each wave gets its own AnimationSet so that each keeps its own start time and phase.
        mAnimationSet1 = initAnimationSet();
        mAnimationSet2 = initAnimationSet();
        mAnimationSet3 = initAnimationSet();
    }

    /**
     * 创建总体动画Set
     *
     * @return
     */
    private AnimationSet initAnimationSet() {
        // Passing true makes the scale and alpha share the set's interpolator. Both run for 3600
        // ms and repeat forever, growing from 1.0 to 2.3 times about the view centre while alpha
        // falls from 1 to 0.1.
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 2.3f, 1.0f, 2.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(3600);
        sa.setRepeatCount(ValueAnimator.INFINITE);

        AlphaAnimation aa = new AlphaAnimation(1, 0.1f);
        aa.setDuration(3600);
        aa.setRepeatCount(ValueAnimator.INFINITE);
        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    public void showWaveAnimation() {
        isAnimation = true;
        mWave1.startAnimation(mAnimationSet1);
        // Delays of 1200 and 2400 ms split the 3600 ms cycle into thirds, so the three rings stay
        // evenly spaced.
        mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, 1200);
        mHandler.sendEmptyMessageDelayed(MSG_WAVE3_ANIMATION, 2400);
    }

    public void clearWaveAnimation() {
        isAnimation = false;
        // Pending start messages go first; otherwise a wave could restart after it was cleared.
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mHandler.removeMessages(MSG_WAVE3_ANIMATION);
        mWave1.clearAnimation();
        mWave2.clearAnimation();
        mWave3.clearAnimation();
    }
}
