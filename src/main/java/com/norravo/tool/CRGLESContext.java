/*
 * Owns one EGL display, an OpenGL ES 2 context and an optional window surface. The static
 * factories build an instance, run initGLESContext, and release it and return null if any step
 * failed. Contexts built without a surface keep mEGLSurface at EGL_NO_SURFACE, so makeCurrent
 * binds the context with no draw or read surface. A static counter, locked on TAG, counts live
 * initialized instances across the process and logs each change once it reaches WARN_COUNT.
 * Release has to happen on the thread that created the context.
 */
package com.norravo.tool;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class CRGLESContext {
    private static final String TAG = "CRGLContext";

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;//显示设备
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Set true only after every init step succeeded. It guards against re-initialization and
     * decides whether release decrements contextCount.
     */
    private boolean mBEGLInit = false;

    /**
     * Shares objects with the context of the process-wide CRGLEnv, which getInstance builds,
     * blocking until it exists, on first use, and renders to a window surface made from
     * surfaceTexture.
     */
    public static CRGLESContext createGLContext(SurfaceTexture surfaceTexture) {
        CRGLESContext instance = new CRGLESContext();
        instance.initGLESContext(surfaceTexture);
        // On failure, release frees whatever was created before the failing step, such as a
        // display or context.
        if (instance.mBEGLInit) {
            return instance;
        } else {
            instance.release();
            return null;
        }
    }

    /**
     * Builds a standalone context with no sharing and no surface.
     */
    public static CRGLESContext createGLContext() {
        CRGLESContext instance = new CRGLESContext();
        instance.initGLESContext(EGL14.EGL_NO_CONTEXT, null);
        if (instance.mBEGLInit) {
            return instance;
        } else {
            instance.release();
            return null;
        }
    }

    /**
     * Builds a context that shares objects with share_context but has no window surface.
     * EGL_NO_CONTEXT means no sharing.
     */
    public static CRGLESContext createGLContext(final EGLContext share_context) {
        CRGLESContext instance = new CRGLESContext();
        instance.initGLESContext(share_context, null);
        if (instance.mBEGLInit) {
            return instance;
        } else {
            instance.release();
            return null;
        }
    }

    /**
     * Each failing step returns false with mBEGLInit still false, leaving partial handles for
     * release to destroy.
     */
    private boolean initGLESContext(final EGLContext share_context, final SurfaceTexture surface) {
        if (mBEGLInit == true) { //GLESContext已经被初始化
            return true;
        }

        try {
            //初始化显示设备
            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) { //初始化显示设备失败
                CRLog.w("createGLContext unable to get EGL14 display");
                return false;
            }
            int[] version = new int[2];
            // eglInitialize writes the major version into version[0] and the minor into
            // version[1].
            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {//初始化EGL
                mEGLDisplay = null;
                CRLog.w("createGLContext unable to initialize EGL14");
                return false;
            }

            // Requests 32-bit RGBA 8888, ES 2 renderable, pbuffer and window capable.
            int[] attribList = {
                    EGL14.EGL_BUFFER_SIZE, 32,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only one config is requested, and numConfigs[0] reports how many matched. Zero means
            // no config fits, even if the call itself succeeded.
            if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length,
                    numConfigs, 0) || numConfigs[0] <= 0) { //EGLConfig(确定颜色缓冲的bit分辨率及所支持样本数)
                CRLog.w("createGLContext unable to find RGB888+recordable ES2 EGL config");
                return false;
            }

            //创建EGLContext
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // A client version of 2 matches the EGL_OPENGL_ES2_BIT renderable type asked for in
            // the config.
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], share_context, attrib_list, 0);
            CRGLHelper.checkEglError("eglCreateContext");
            if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
                CRLog.w("createGLContext null context");
                return false;
            }

            //surface不为空才创建mEGLSurface
            if (surface != null) {
                int[] surfaceAttribs = {EGL14.EGL_NONE};
                mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], surface, surfaceAttribs, 0);
                if (mEGLSurface == EGL14.EGL_NO_SURFACE) {
                    int error = EGL14.eglGetError();
                    // A bad native window is logged with its own message. Every other error is
                    // logged by name.
                    if (error == EGL14.EGL_BAD_NATIVE_WINDOW) {
                        CRLog.w(TAG + ":eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
                        return false;
                    }
                    CRLog.w(TAG + ":eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(error));
                    return false;
                }
            }

        } catch (Exception ex) {
            CRLog.w("createGLContext ex:" + ex.getMessage());
            return false;
        }

        // TAG is a compile-time constant string, so every instance locks the same object and
        // contextCount stays consistent across threads.
        synchronized (TAG) {
            ++contextCount;
            // Logs only from 64 live contexts up, so normal counts stay quiet.
            if (contextCount >= WARN_COUNT) {
                CRLog.i("initGLESContext mEGLSurface:" + (mEGLSurface == EGL14.EGL_NO_SURFACE ? "null" : mEGLSurface.toString()) + " success, count:" + contextCount);
            }
        }

        mBEGLInit = true;
        return true;
    }

    private static final int WARN_COUNT = 64;
    private static int contextCount = 0;

    /**
     * Uses CRGLEnv's context as the share context, so objects made in the process-wide context can
     * be used in this one.
     */
    private boolean initGLESContext(SurfaceTexture surface) {
        return initGLESContext(CRGLEnv.getInstance().getEGLContext(), surface);
    }

    /**
     * option appears only in log lines. Returns false without calling EGL once the display or
     * context is unset, for example after release.
     */
    public boolean makeCurrent(String option) {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY || mEGLContext == EGL14.EGL_NO_CONTEXT) {
            CRLog.w(TAG + ":" + option + " makeCurrent failed, mEGLDisplay:" + mEGLDisplay + " mEGLContext:" + mEGLContext);
            return false;
        }

        try {
            // The same surface is bound for both drawing and reading. With EGL_NO_SURFACE the
            // context is bound surfaceless.
            if (EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext) == false) {
                int error = EGL14.eglGetError();
                CRLog.w(TAG + ":" + option + " makeCurrent failed, mEGLDisplay:" + mEGLDisplay + " mEGLContext:" + mEGLContext);
                CRLog.w(TAG + ":" + option + " eglMakeCurrent failed:" + error + "(" + GLUtils.getEGLErrorString(error) + ")");
            } else {
                return true;
            }
        } catch (Exception ex) {
            CRLog.w(TAG + ":" + option + " eglMakeCurrent ex:" + ex.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Each destroy step runs only for a handle that is set. The fields are reset afterwards even
     * if a step failed or threw, so a second call does almost nothing.
     */
    public void release() { //必须在创建EGLContext的线程里调用
        try {
            // Binds the context on this thread first. The final eglReleaseThread then unbinds it,
            // which lets EGL finish freeing a context that was still current when destroyed.
            makeCurrent("release");

            if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
                if (EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface) == false) {
                    CRLog.w(TAG + ":eglDestroySurface failed");
                }
            }

            if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
                if (EGL14.eglDestroyContext(mEGLDisplay, mEGLContext) == false) {
                    CRLog.w(TAG + ":eglDestroyContext failed");
                }
            }

            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                if (EGL14.eglTerminate(mEGLDisplay) == false) {
                    CRLog.w(TAG + ":eglTerminate failed");
                }
            }

            if (EGL14.eglReleaseThread() == false) {
                CRLog.w(TAG + ":eglReleaseThread failed");
            }
        } catch (Exception ex) {
            CRLog.w(TAG + ":destoryGLESContext ex:" + ex.getMessage());
        }

        // Decrements only when initialization had succeeded, pairing with the single increment in
        // initGLESContext.
        if (mBEGLInit == true) {
            //gLESContext从初始化状态变为非初始化状态
            synchronized (TAG) {
                --contextCount;
                if (contextCount >= WARN_COUNT) {
                    CRLog.i("releaseGLESContext mEGLSurface:" + (mEGLSurface == EGL14.EGL_NO_SURFACE ? "null" : mEGLSurface.toString()) + " success, count:" + contextCount);
                }
            }
        }

        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;

        mBEGLInit = false;
    }

    /**
     * Returns EGL_NO_CONTEXT before a successful init and after release.
     */
    public EGLContext getEGLContext() {
        return mEGLContext;
    }

    /**
     * Flushes pending GL commands before swapping. The result of eglSwapBuffers is not checked,
     * and only thrown exceptions are printed.
     */
    public void swapBuffers() {
        try {
            GLES20.glFlush();
            EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);//交换缓存区
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
