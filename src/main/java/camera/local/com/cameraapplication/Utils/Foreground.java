/*
 * Tracks whether the app is in front by watching activity resume and pause events app-wide. A
 * pause posts a delayed check on the main looper. If no resume cancels it within the delay,
 * listeners hear onBecameBackground. A resume after that reports onBecameForeground once. init
 * must run before get returns anything but null, and it registers the single instance with the
 * Application.
 */
package camera.local.com.cameraapplication.Utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听app前后台切换：没有Activity处于resume状态一段时间后视为进入后台，
 * 再有Activity resume时视为回到前台。
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    // 暂停后等待的时间，避免Activity之间跳转被当成进入后台
    private static final long CHECK_DELAY = 500;
    private static final String TAG = "Foreground";

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    /**
     * True from the first resume until a delayed check fires while still paused.
     */
    private boolean mForeground = false;
    /**
     * Set by every pause and cleared by every resume. The delayed check reads it to see whether
     * any activity resumed in the meantime.
     */
    private boolean mPaused = true;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener be added while callbacks are being delivered without
     * breaking the loop.
     */
    private List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * The pending background check, or null when none is queued.
     */
    private Runnable mCheck;

    /**
     * 在Application.onCreate中调用一次，注册生命周期回调
     */
    public static Foreground init(Application application) {
        // Repeated calls return the first instance and do not register a second callback.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        return instance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mPaused = false;
        // Listeners hear about the switch to foreground only on a real transition, not on every
        // resume.
        boolean wasBackground = !mForeground;
        mForeground = true;
        // Going from activity A to B pauses A and then resumes B within the delay. Cancelling the
        // queued check here is what keeps that hop from counting as going to background.
        if (mCheck != null) {
            mHandler.removeCallbacks(mCheck);
            mCheck = null;
        }
        if (wasBackground) {
            LogUtils.d(TAG, "切换到前台");
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mPaused = true;
        // Only the latest pause matters, so an earlier queued check is dropped before a new one is
        // posted.
        if (mCheck != null) {
            mHandler.removeCallbacks(mCheck);
        }
        mHandler.postDelayed(mCheck = new Runnable() {
            @Override
            public void run() {
                mCheck = null;
                // Both flags are rechecked when the check fires. A resume during the 500 ms would
                // have cleared mPaused, and then nothing is reported.
                if (mForeground && mPaused) {
                    mForeground = false;
                    LogUtils.d(TAG, "切换到后台");
                    for (Listener listener : mListeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        }, CHECK_DELAY);
    }

    /**
     * The remaining lifecycle callbacks are not needed to decide whether the app is in front.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
