/*
 * Handler whose messages run on a dedicated HandlerThread that the factory methods start and the
 * instance then owns. Each factory call makes a new thread, named TAG when no name is given, at
 * default priority unless one is given. destroy ends that thread's looper.
 */
package com.norravo.tool;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

public class ThreadHandler extends Handler {
    private static final String TAG = "ThreadHandler";

    public static final ThreadHandler createHandler() {
        return createHandler(TAG);
    }

    public static final ThreadHandler createHandler(String name) {
        // getLooper in the constructor blocks until the started thread has prepared its looper, so
        // the handler is ready to use when this returns.
        HandlerThread thread = createThread(name, Process.THREAD_PRIORITY_DEFAULT);
        return new ThreadHandler(thread);
    }

    public static final ThreadHandler createHandler(String name,
                                                    int priority) {
        HandlerThread thread = createThread(name, priority);
        return new ThreadHandler(thread);
    }

    /**
     * With a callback, Handler tries the callback first and falls back to handleMessage only when
     * it returns false.
     */
    public static final ThreadHandler createHandler(Callback callback) {
        return createHandler(TAG, callback);
    }

    public static final ThreadHandler createHandler(String name, Callback callback) {
        HandlerThread thread = createThread(name, Process.THREAD_PRIORITY_DEFAULT);
        return new ThreadHandler(thread, callback);
    }

    private static HandlerThread createThread(String name, int priority) {
        HandlerThread thread = new HandlerThread(name, priority);
        thread.start();
        return thread;
    }

    private HandlerThread mThread = null;

    private ThreadHandler(HandlerThread thread) {
        super(thread.getLooper());
        mThread = thread;
    }

    private ThreadHandler(HandlerThread thread, Callback callback) {
        super(thread.getLooper(), callback);
        mThread = thread;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * Repeated calls do nothing once mThread is cleared. After the looper quits, sending to this
     * handler returns false.
     */
    public void destroy(){
        if (mThread == null) {
            return;
        }

        // quitSafely (API 18 and up) still runs the messages that are already due, while quit
        // drops every pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mThread.quitSafely();
        } else {
            mThread.quit();
        }
        mThread = null;
    }
}
