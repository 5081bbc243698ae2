/*
 * Wraps an external-OES GL texture in a SurfaceTexture and Surface that a decoder, screen share or
 * camera renders into, then hands each new frame's texture ID and transform matrix to native code.
 * The constructor builds a private GL environment that shares the EGL context of the CRGLEnv
 * singleton. It creates the texture there, registers the previewer with CROESPreviewerMgr under
 * the texture ID, and blocks until the Surface exists. Frames arrive through the SurfaceTexture
 * listener and go, by PREVIEW_TYPE, to one of five native methods along with mHandlerPtr. The
 * object monitor serializes frame handling, runInTextureLock, runInGLThread and release, and
 * mCRGLEnv is null once release has run.
 */
package com.norravo.tool;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class CROESPreviewer {

    private final static String TAG = "CROESPreviewer";

    /**
     * Picks which native callback onOESFrameAvailable calls; it is fixed for each instance at
     * construction.
     */
    protected enum PREVIEW_TYPE {
        DECODER_VIDEO,
        DECODER_MEDIA,
        DECODER_SCREENSHARE,
        CATCH_CAMERA1,
        CATCH_CAMERA2,
    }

    /**
     * Called from release after the texture ID has been set to -1 and before the GL resources are
     * freed.
     */
    public interface RenderCallback {
        void onPreviewerDestroy();
    }

    /**
     * Input buffer size, assigned only inside the GL-thread runnable queued by onFrameSize, and
     * sent with every frame.
     */
    private int      width     = 0;
    private int      height    = 0;
    /**
     * Requested output size; while either value is 0 the transform matrix is left unscaled.
     */
    private int      outWidth  = 0;
    private int      outHeight = 0;
    /**
     * Holds -1 until the GL runnable creates the texture, and again after release; a negative
     * value makes frame callbacks return at once.
     */
    private int      mOESTextureID = -1;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface        mSurface = null;
    private boolean        mFirstFrame = true;
    /**
     * Start time of the current 5-second FPS window and the number of frames counted in it.
     */
    private long           mLastCountTime = 0;
    private int            mFrameCount = 0;
    private static final boolean SHOW_FPS_LOG = true;
    private CRGLEnv        mCRGLEnv = new CRGLEnv();

    private final PREVIEW_TYPE mType;
    private long       mHandlerPtr = 0;
    private RenderCallback mRenderCallback = null;
    /**
     * Monitor for the constructor handshake: the GL runnable notifies after setting mSurface, and
     * the constructor waits on it.
     */
    private Object mFrameSyncObject = new Object();

    CROESPreviewer(long handler, PREVIEW_TYPE type) {
        mType       = type;
        mHandlerPtr = handler;

        mCRGLEnv.initGLESContext(CRGLEnv.getInstance().getEGLContext());
        mCRGLEnv.makeCurrent(new Runnable() {
            @Override
            public void run() {
                mOESTextureID = CRGLHelper.createOESTextureID();
                // A non-null lookup means the manager already maps this ID to another previewer;
                // only a warning is logged, and addPreviewer below replaces that entry.
                if (CROESPreviewerMgr.getInstance().getPreviewer(mOESTextureID) != null) {
                    CRLog.w("%s createOESTextureID(OESTextureID:%d)", TAG, mOESTextureID);
                }
                mSurfaceTexture = new SurfaceTexture(mOESTextureID);
                mSurface        = new Surface(mSurfaceTexture);
                mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener);
                int size = CROESPreviewerMgr.getInstance().addPreviewer(mOESTextureID, CROESPreviewer.this);
                CRLog.i("%s addPreviewer(OESTextureID:%d) size:%d", TAG, mOESTextureID, size);
                synchronized (mFrameSyncObject) {
                    try {
                        mFrameSyncObject.notifyAll();
                    } catch (Exception ex) {
                    }
                }
                mLastCountTime = SystemClock.elapsedRealtime();
                mFrameCount    = 0;
            }
        });
        // If the wait is interrupted, the exception is swallowed and the constructor returns,
        // which can leave mSurface null.
        synchronized (mFrameSyncObject) {
            try {
                long time = SystemClock.elapsedRealtime();
                // The GL thread may have notified already; mSurface is set before it does.
                while (mSurface == null) {
                    mFrameSyncObject.wait();
                }
                CRLog.i("CROESPreviewer create texture wait time:"+ (SystemClock.elapsedRealtime() - time) + " mSurface:"+mSurface);
            } catch (Exception ex) {
            }
        }
    }

    public void setRenderCallback(RenderCallback renderCallback) {
        mRenderCallback = renderCallback;
    }

    /**
     * Sets the ID to -1 first, so onOESFrameAvailable, which holds the same lock, returns early
     * for any later frame. The Surface and SurfaceTexture are released on the GL thread. mCRGLEnv
     * is null afterwards, so no method that uses it may run after release.
     */
    public synchronized void release() {
        // The real ID is kept in a local so that the GL cleanup and removePreviewer still use it
        // after the field is reset.
        final int textureID = mOESTextureID;
        mOESTextureID = -1;
        if (mRenderCallback != null) {
            mRenderCallback.onPreviewerDestroy();
        }
        mCRGLEnv.makeCurrent(new Runnable() {
            public void run() {
                try {
                    mSurfaceTexture.setOnFrameAvailableListener(null);
                    mSurface.release();
                    mSurfaceTexture.release();
                    CRGLHelper.deleteTextureID(textureID);
                } catch (Exception e) {
                    CRLog.w("%s release textureID:%d ex:%s", TAG, textureID, e.getMessage());
                }
            }
        });
        mCRGLEnv.release();
        mCRGLEnv = null;
        int size = CROESPreviewerMgr.getInstance().removePreviewer(textureID);
        CRLog.i("%s removePreviewer(OESTextureID:%d) size:%d", TAG, textureID, size);
    }

    /**
     * Queued through mCRGLEnv so that setDefaultBufferSize runs on the GL thread; width and height
     * change only inside that runnable.
     */
    synchronized void onFrameSize(final int w, final int h) {
        mCRGLEnv.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                mSurfaceTexture.setDefaultBufferSize(w, h);
                width  = w;
                height = h;
            }
        });
    }

    /**
     * Only stores the output size; it takes effect from the next frame handled after the runnable
     * runs.
     */
    synchronized void onOutFrameSize(final int w, final int h) {
        mCRGLEnv.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                outWidth  = w;
                outHeight = h;
            }
        });

    }

    public synchronized Surface getSurface() {
        return mSurface;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
            onOESFrameAvailable(surfaceTexture);
        }
    };

    /**
     * Runs the Runnable on the calling thread while holding this previewer's monitor, the same one
     * that onOESFrameAvailable and release hold, so it never overlaps a frame update or a release.
     */
    public synchronized void runInTextureLock(Runnable run) {
        run.run();
    }

    public synchronized void runInGLThread(Runnable run) {
        mCRGLEnv.runOnGLThread(run);
    }

    /**
     * Returns false instead of throwing, so a failed update makes the caller skip that frame.
     */
    private synchronized boolean updateTexImage(SurfaceTexture surfaceTexture) {
        try {
            surfaceTexture.updateTexImage();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private synchronized void onOESFrameAvailable(final SurfaceTexture surfaceTexture) {
        if (mOESTextureID < 0) {
            return;
        }
        // The context must be current before updateTexImage, which latches the newest image into
        // the OES texture.
        mCRGLEnv.makeCurrent();
        if (!updateTexImage(surfaceTexture)) {
            return;
        }
        float mtx[] = new float[16];
        surfaceTexture.getTransformMatrix(mtx);
        // Example: an input of 1280x720 and an output of 640x360 give postScale(2.0, 2.0). Only
        // the first nine of the sixteen values pass through the 3x3 Matrix and are written back;
        // the other seven are unchanged.
        if (outWidth > 0 && outHeight > 0 && (width != outWidth || height != outHeight)) {
            Matrix matrix = new Matrix();
            matrix.setValues(mtx);
            matrix.postScale(width * 1.0f / outWidth, height * 1.0f / outHeight);
            matrix.getValues(mtx);
        }
        // texture id followed by the 4x4 transform matrix
        ByteBuffer textureInfo = ByteBuffer.allocateDirect(68);
        // The 68 bytes hold 17 floats, with the ID stored as a float value. No byte order is set,
        // so the floats are big-endian, which is ByteBuffer's default.
        FloatBuffer buffer = textureInfo.asFloatBuffer();
        buffer.put(0, mOESTextureID);
        // The absolute put at index 0 leaves the position alone, so position 1 makes the bulk put
        // fill indexes 1 to 16.
        buffer.position(1);
        buffer.put(mtx);
        if (mFirstFrame) {
            mFirstFrame = false;
            CRLog.w("%s textureID:%d onFrameAvailable FirstFrame size:%dX%d outSize:%dX%d", TAG, mOESTextureID, width, height, outWidth, outHeight);
        }
        if (SHOW_FPS_LOG) {
            mFrameCount++;
            long curTime = SystemClock.elapsedRealtime();
            long diff    = curTime - mLastCountTime;
            // Example: 150 frames over 5000 ms logs 30.0, and then the window restarts.
            if (diff >= 5000) {
                float fps = mFrameCount * 1000.0f / diff;
                mLastCountTime = curTime;
                mFrameCount    = 0;
                CRLog.i("%s textureID:%d countFrameFps:%f", TAG, mOESTextureID, fps);
            }
        }
        // mHandlerPtr is passed through unchanged as the first argument of the chosen native call.
        switch (mType) {
            case DECODER_VIDEO:
                onVideoFrameAvailable(mHandlerPtr, width, height, textureInfo);
                break;
            case DECODER_MEDIA:
                onMediaFrameAvailable(mHandlerPtr, width, height, textureInfo);
                break;
            case DECODER_SCREENSHARE:
                onScreenShareFrameAvailable(mHandlerPtr, width, height, textureInfo);
                break;
            case CATCH_CAMERA1:
                onCamera1FrameAvailable(mHandlerPtr, width, height, textureInfo);
                break;
            case CATCH_CAMERA2:
                onCamera2FrameAvailable(mHandlerPtr, width, height, textureInfo);
                break;
        }
    }

    private native void onVideoFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);
    private native void onMediaFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);
    private native void onScreenShareFrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);
    private native void onCamera1FrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);
    private native void onCamera2FrameAvailable(long handler, int width, int height, ByteBuffer textureInfo);

}
