/*
 * Runs all GL work for a shared CRGLESContext on one dedicated ThreadHandler thread, so the
 * context is only created, made current and released there. getInstance builds the process-wide
 * instance and blocks until its standalone context has been created on that thread. Callers then
 * hand it work through makeCurrent(Runnable), which binds the context first, or through
 * runOnGLThread, which does not. release destroys the context on the GL thread and then has the
 * main thread destroy that thread.
 */
package com.norravo.tool;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;

public class CRGLEnv {
    private CRGLESContext mGLESContext = null;
    private ThreadHandler mThreadHandler = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor that a caller of a synchronous initGLESContext waits on until the GL thread signals
     * that creation has finished.
     */
    private Object mFrameSyncObject = new Object();

    private String tag = "CRGLEnv";
    private static CRGLEnv mInstance = null;

    /**
     * Protected so subclasses can build their own env, each with its own GL thread.
     */
    protected CRGLEnv() {
        mThreadHandler = ThreadHandler.createHandler(tag);
    }

    private CRGLEnv(String tag) {
        this.tag = tag;
        mThreadHandler = ThreadHandler.createHandler(tag);
    }

    public static synchronized CRGLEnv getInstance() {
        if (mInstance == null) {
            // The singleton is made with the synchronous init, so its context, or a null after
            // failure, exists by the time getInstance returns.
            mInstance = new CRGLEnv("CRGLEnvBase");
            mInstance.initGLESContext();//初始化GLESContext
        }

        return mInstance;
    }

    private synchronized void initGLESContext() {
        initGLESContext(EGL14.EGL_NO_CONTEXT, true);
    }

    /**
     * Asynchronous, so this returns before the context exists, and getEGLContext can still return
     * the previous value until the posted task runs.
     */
    public synchronized void initGLESContext(final EGLContext share_context) {
        initGLESContext(share_context, false);
    }

    /**
     * When sync is true, the caller blocks on mFrameSyncObject until the GL thread has run the
     * context creation and notified.
     */
    public synchronized void initGLESContext(final EGLContext share_context, final boolean sync) {
        // A one-element array lets the posted Runnable set a flag that the waiting thread reads.
        final boolean[] done = {false};
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // createGLContext returns null on failure, so mGLESContext may end up null.
                mGLESContext = CRGLESContext.createGLContext(share_context);

                if (sync) {
                    synchronized (mFrameSyncObject) {
                        try {
                            done[0] = true;
                            mFrameSyncObject.notifyAll();
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        });

        // If the GL thread has already run the creation, successful or not, waiting is skipped.
        if (sync) {
            // The while loop covers spurious wakeups. The caller also holds this object's lock
            // while it waits, so the other synchronized methods here block until creation ends. An
            // interrupt ends the wait early, because the exception is caught outside the loop.
            synchronized (mFrameSyncObject) {
                try {
                    while (!done[0]) {
                        mFrameSyncObject.wait();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns null when there is no context yet or creation failed. That is what a CRGLESContext
     * surface factory then passes as its share context.
     */
    public synchronized EGLContext getEGLContext() {//返回EGLContext
        if (mGLESContext == null) {
            return null;
        }

        return mGLESContext.getEGLContext();
    }

    protected synchronized void makeCurrent() {
        makeCurrent("CRGLEnv");
    }

    /**
     * A null mGLESContext throws here and is logged in the catch. The log says whether the call
     * came from a thread other than the GL thread.
     */
    private synchronized void makeCurrent(String tag) {
        try {
            if (mGLESContext.makeCurrent(tag) == false) {
                CRLog.w("makeCurrent GLESContext:" + getEGLContext() + " option:" + tag + " fail");
            }
        } catch (Exception ex) {
            if (Looper.myLooper() != mThreadHandler.getLooper()) {
                CRLog.w("makeCurrent not in CRGLEnv thread, GLESContext:" + getEGLContext() + " ex:" + ex.getMessage());
            } else {
                CRLog.w("makeCurrent GLESContext:" + getEGLContext() + " ex:" + ex.getMessage());
            }
        }
    }

    /**
     * Binds this env's context on the GL thread before each exec, so exec runs with it current if
     * it was created.
     */
    public synchronized void makeCurrent(final Runnable exec) {
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                makeCurrent();
                exec.run();
            }
        });
    }

    /**
     * Runs exec on the GL thread without binding any context first.
     */
    public synchronized void runOnGLThread(final Runnable exec) {
        mThreadHandler.post(() -> exec.run());
    }

    public synchronized void release() {
        // The context is released on the GL thread that created it, as CRGLESContext.release
        // requires.
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGLESContext != null) {
                    mGLESContext.release();
                }
                mGLESContext = null;

                // The GL thread is destroyed from the main thread, not from inside the task it is
                // running.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mThreadHandler.destroy();
                    }
                });
            }
        });
    }
}// end class
