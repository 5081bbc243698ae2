/*
 * Tracks whether the app is in the foreground or background and reports each check to registered
 * listeners. startCheck registers activity lifecycle callbacks once and queues a check on
 * mCheckHandler, and each activity start, resume or stop queues another. Each check asks
 * ActivityManager about this app's own process. The result is posted to the main thread, where
 * onCheckBackground updates mAppBackground and calls every listener. stopCheck drops the pending
 * check and unregisters the callbacks, so the next startCheck registers them again.
 */
package com.norravo.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the Handler.Callback given to ThreadHandler.createHandler, so check messages reach
 * handleMessage through mCheckHandler.
 */
public class AppStateHelper implements Handler.Callback {

    private final static String TAG = "AppStateHelper";
    /**
     * Lazily created singleton. getInstance is synchronized, so concurrent first calls still build
     * only one instance.
     */
    private static AppStateHelper mInstance = null;
    private final static int CHECK_BACKGROUND_INTERVAL = 3000;
    private final static int MSG_CHECK_BACKGROUND = 1003;

    private ArrayList<AppStateListener> mListeners = new ArrayList<>();
    private Context mAppContext = null;
    private Context mContext = null;
    private ThreadHandler mCheckHandler = null;

    private AppStateHelper() {
        // Passing this makes handleMessage receive every message sent to mCheckHandler.
        mCheckHandler = ThreadHandler.createHandler(TAG, this);
    }

    public static synchronized AppStateHelper getInstance() {
        if (mInstance == null) {
            mInstance = new AppStateHelper();
        }
        return mInstance;
    }

    //开始检测/监听app状态
    public void startCheck(final Context context) {
        // mAppContext doubles as the "started" flag. Only the first call after construction or
        // after stopCheck registers callbacks and sets mContext, and later calls just queue a new
        // check.
        if (mAppContext == null) {
            mAppContext = context.getApplicationContext();

            CRLog.i("appState startCheck");

            if (mActivityLifecycleCallback == null) {
                mActivityLifecycleCallback = new ActivityLifecycleCallback();

                Application app = (Application) context.getApplicationContext();

                app.registerActivityLifecycleCallbacks(mActivityLifecycleCallback);
            }
            // mContext is set by a task posted before the check message is sent. When the queue
            // runs in order, checkBackground finds it already set.
            mCheckHandler.post(new Runnable() {
                @Override
                public void run() {
                    mContext = context.getApplicationContext();
                }
            });
        }

        // Removing any pending check before sending keeps at most one check queued, however often
        // this is called.
        mCheckHandler.removeMessages(MSG_CHECK_BACKGROUND);
        mCheckHandler.sendEmptyMessage(MSG_CHECK_BACKGROUND);
    }

    //停止检测/监听app状态
    public void stopCheck() {
        CRLog.i("appState stopCheck");
        try {
            mCheckHandler.removeMessages(MSG_CHECK_BACKGROUND);

            if (mActivityLifecycleCallback != null) {
                // mAppContext is still set at this point, and it is cleared only after
                // unregistering. Any exception here is swallowed, and mAppContext is cleared
                // anyway.
                Application app = (Application) mAppContext.getApplicationContext();
                app.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallback);
            }
            mActivityLifecycleCallback = null;
        } catch (Exception ex) {
        }
        mAppContext = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true only for MSG_CHECK_BACKGROUND. Any other what returns false, so it is left
        // to the default handling.
        switch (msg.what) {
            case MSG_CHECK_BACKGROUND: {
                checkBackground();
                return true;
            }
        }
        return false;
    }

    /**
     * 注册AppState监听器.
     *
     * @param listener AppState监听器对象
     */
    public void registerStateListener(AppStateListener listener) {
        // The list uses equals, so registering the same listener twice keeps one entry and it is
        // notified once per check.
        if (mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
    }

    /**
     * 注销AppState监听器.
     *
     * @param listener AppState监听器对象
     */
    public void unregisterStateListener(AppStateListener listener) {
        if (!mListeners.contains(listener)) {
            return;
        }
        mListeners.remove(listener);
    }

    /**
     * Starts as false (foreground). So a first check that finds foreground reports isStateChanged
     * false, and one that finds background reports true.
     */
    private boolean mAppBackground = false;

    private void checkBackground() {
        // Drops a duplicate check queued meanwhile, since this run covers it.
        mCheckHandler.removeMessages(MSG_CHECK_BACKGROUND);

        checkAppBackground(mContext);
    }
    /**
     * Runs on the main thread by way of mMainHandler. Listeners are called after every check, not
     * only on a change. Example: two checks in a row that both find background give
     * notifyAppState(true, true) and then notifyAppState(true, false).
     */
    private void onCheckBackground(boolean bBackground) {
        boolean isBackgroundChanged = false;
        if (mAppBackground != bBackground) {
            mAppBackground = bBackground;
            isBackgroundChanged = true;
            CRLog.i("appStateChanged:" + (bBackground ? "background" : "forground"));
        }
        for (AppStateListener listener : mListeners) {
            listener.notifyAppState(mAppBackground, isBackgroundChanged);
        }
    }
    public boolean isAppBackground() {
        return mAppBackground;
    }

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallback = null;
    /**
     * Only started, resumed and stopped trigger a recheck, each sent immediately with no delay.
     * Created, paused, save-state and destroyed events are ignored.
     */
    private class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            mCheckHandler.removeMessages(MSG_CHECK_BACKGROUND);
            mCheckHandler.sendEmptyMessage(MSG_CHECK_BACKGROUND);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCheckHandler.removeMessages(MSG_CHECK_BACKGROUND);
            mCheckHandler.sendEmptyMessage(MSG_CHECK_BACKGROUND);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            mCheckHandler.removeMessages(MSG_CHECK_BACKGROUND);
            mCheckHandler.sendEmptyMessage(MSG_CHECK_BACKGROUND);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Background means this app's process exists and its importance is anything other than
     * IMPORTANCE_FOREGROUND. If the process list is null, no process name equals the package name,
     * or any exception is thrown (including a null context), the result stays false, meaning
     * foreground. The loop does not break, so the last matching entry decides. Every call, even
     * from outside this class, also posts the result to the singleton and so notifies the
     * listeners.
     */
    public static boolean checkAppBackground(Context context) {
        boolean bBackground = false;
        final boolean background;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

            if (processInfoList != null) {
                String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                    if (processInfo.processName.equals(packageName)) {
                        if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            bBackground = true;
                        } else {
                            bBackground = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        // The anonymous Runnable can only capture a final local, hence this copy of bBackground.
        background = bBackground;

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().onCheckBackground(background);
            }
        });
        // Returns at once with the computed value. The listeners are notified later on the main
        // thread.
        return bBackground;
    }
    /**
     * Bound to the main looper, so onCheckBackground and all listener callbacks run on the main
     * thread.
     */
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());
    public interface AppStateListener {
        /**
         * isBackground is the state after this check. isStateChanged is true only when this check
         * flipped it.
         */
        void notifyAppState(boolean isBackground, boolean isStateChanged);
    }
}
