/*
 * Exercises CROESPreviewerMgr and the GL classes under Robolectric. Each of the five factories
 * makes a previewer with its own OES texture and registers it by texture id. A frame on its
 * SurfaceTexture then reaches the native callback named for its type, carrying the id passed to
 * the factory, the frame size and a 68-byte info buffer. Releasing a previewer unregisters it and
 * drops frames that are already on their way. Other tests run CRGLEnv tasks on its "CRGLEnvBase"
 * thread, create and release CRGLESContext, repeat the notify-before-wait case of a synchronous
 * init, and use a failing EGL shadow.
 */
package com.norravo.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;

import com.norravo.Jni;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/** OES previewers and the shared GL context. */
@RunWith(RobolectricTestRunner.class)
public class CROESPreviewerTest {
    /**
     * A process-wide manager: the tests call removeAllPreviewer, so the next test starts with no
     * previewers.
     */
    private final CROESPreviewerMgr mMgr = CROESPreviewerMgr.getInstance();

    @Before
    public void setUp() {
        // Clears the recorded native calls, so each test counts only its own.
        NativeCore.clear();
    }

    /** Posts a frame as the producer does, then waits until the listener's thread has run it. */
    private static void frame(SurfaceTexture texture) throws Exception {
        // postEventFromNative is the static hook through which SurfaceTexture's native side
        // reports a frame, and it takes a WeakReference to the texture. It posts onFrameAvailable
        // to the listener's handler. The countDown posted next runs after it because a handler's
        // queue is first in, first out.
        Jni.call(SurfaceTexture.class, "postEventFromNative", new WeakReference<>(texture));
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) Jni.get(texture, "mOnFrameAvailableHandler")).post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void eachFrameReachesTheCallbackOfItsType() throws Exception {
        // names[i] belongs to factories.get(i), so the two lists must stay in the same order.
        String[] names = {"onVideoFrameAvailable", "onMediaFrameAvailable", "onScreenShareFrameAvailable",
                "onCamera1FrameAvailable", "onCamera2FrameAvailable"};
        List<LongFunction<CROESPreviewer>> factories = List.of(mMgr::createVideoPreviewer,
                mMgr::createMediaPreviewer, mMgr::createScreenSharePreviewer, mMgr::createCamera1Previewer,
                mMgr::createCamera2Previewer);
        int[] textureIDs = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each previewer gets id 40+i, which comes back as args[0], a long. For example, the
            // screen-share previewer (i = 2) reports 42L.
            CROESPreviewer previewer = factories.get(i).apply(40 + i);
            assertNotNull(previewer.getSurface());
            int textureID = (Integer) Jni.get(previewer, "mOESTextureID");
            textureIDs[i] = textureID;
            assertSame(previewer, mMgr.getPreviewer(textureID));
            // The size set here is what the callback reports: 640 and 480.
            previewer.onFrameSize(640, 480);
            frame(previewer.getSurfaceTexture());

            List<NativeCore.Call> calls = NativeCore.calls(names[i]);
            assertEquals(1, calls.size());
            assertEquals(40L + i, calls.get(0).args[0]);
            assertEquals(640, calls.get(0).args[1]);
            assertEquals(480, calls.get(0).args[2]);
            ByteBuffer info = (ByteBuffer) calls.get(0).args[3];
            // 68 bytes is 17 floats, and the first one carries the texture id.
            assertEquals(68, info.remaining());
            assertEquals(textureID, info.getFloat(0), 0);
        }
        // One call unregisters every previewer, so each texture id then maps to null.
        mMgr.removeAllPreviewer();
        for (int textureID : textureIDs) {
            assertNull(mMgr.getPreviewer(textureID));
        }
    }

    @Test
    public void aReleasedPreviewerIgnoresFrames() throws Exception {
        // Two previewers of one type show that release removes only the one passed in.
        CROESPreviewer previewer = mMgr.createCamera1Previewer(1);
        CROESPreviewer other = mMgr.createCamera1Previewer(2);
        int textureID = (Integer) Jni.get(previewer, "mOESTextureID");
        assertNotSame(previewer, other);
        mMgr.releasePreviewer(previewer);
        assertNull(mMgr.getPreviewer(textureID));
        assertSame(other, mMgr.getPreviewer((Integer) Jni.get(other, "mOESTextureID")));
        // A frame already on its way when release ran.
        Jni.call(previewer, "onOESFrameAvailable", previewer.getSurfaceTexture());
        assertTrue(NativeCore.calls("onCamera1FrameAvailable").isEmpty());
        // The Surface becomes invalid only after release work that runs later, hence the wait. The
        // texture's frame handler is gone too.
        assertTrue(Jni.await(() -> !previewer.getSurface().isValid()));
        assertNull(Jni.get(previewer.getSurfaceTexture(), "mOnFrameAvailableHandler"));
        mMgr.removeAllPreviewer();
    }

    @Test
    public void glContextsAreMadeCurrentOnTheGLThread() throws Exception {
        CRGLEnv env = CRGLEnv.getInstance();
        assertNotNull(env.getEGLContext());
        // The shared environment owns a real base context, not EGL_NO_CONTEXT.
        assertNotSame(EGL14.EGL_NO_CONTEXT, env.getEGLContext());
        final String[] threads = new String[2];
        final CountDownLatch ran = new CountDownLatch(2);
        // Both runOnGLThread and makeCurrent run their task on the thread named "CRGLEnvBase". The
        // latch counts both tasks.
        env.runOnGLThread(() -> {
            threads[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        env.makeCurrent(() -> {
            threads[1] = Thread.currentThread().getName();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("CRGLEnvBase", threads[0]);
        assertEquals("CRGLEnvBase", threads[1]);

        // The new context shares the base context. After release it reports EGL_NO_CONTEXT and
        // refuses makeCurrent.
        CRGLESContext context = CRGLESContext.createGLContext(env.getEGLContext());
        assertTrue(context.makeCurrent("test"));
        context.swapBuffers();
        context.release();
        assertSame(EGL14.EGL_NO_CONTEXT, context.getEGLContext());
        assertFalse(context.makeCurrent("released"));
    }

    private static void awaitBlocked(Thread thread) throws InterruptedException {
        // Polls for up to 500 × 10 ms, or five seconds, before asserting the state.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.BLOCKED; i++) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.BLOCKED, thread.getState());
    }

    /** The GL thread may notify before the caller of a synchronous init begins to wait. */
    @Test
    public void aSyncInitReturnsWhenTheGLThreadNotifiedFirst() throws Exception {
        // Ten rounds, since the outcome depends on which thread wins the monitor.
        for (int i = 0; i < 10; i++) {
            CRGLEnv env = new CRGLEnv();
            Thread glThread = ((Handler) Jni.get(env, "mThreadHandler")).getLooper().getThread();
            CountDownLatch hold = new CountDownLatch(1);
            // Keeps the GL thread busy, so the init work queues behind this task.
            env.runOnGLThread(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            });
            Thread caller = new Thread(() -> env.initGLESContext(EGL14.EGL_NO_CONTEXT, true));
            caller.setDaemon(true);
            Object sync = Jni.get(env, "mFrameSyncObject");
            // Holding mFrameSyncObject makes the caller block on entry, and once hold is released,
            // the GL thread blocks on it too. When this block exits, either thread may take the
            // monitor first. If the GL thread wins, it notifies before the caller waits, and the
            // caller must still return within five seconds.
            synchronized (sync) {
                caller.start();
                awaitBlocked(caller);
                hold.countDown();
                awaitBlocked(glThread);
            }
            caller.join(5000);
            assertFalse(caller.isAlive());
            assertNotNull(env.getEGLContext());
            // Each round releases its own environment.
            env.release();
        }
    }

    /** EGL that fails as a driver can, while sFail is set. */
    @Implements(EGL14.class)
    public static class FailingEGL14 extends ShadowEGL14 {
        /**
         * A static flag shared with the test. It is cleared in a finally block, so other tests see
         * working EGL.
         */
        static boolean sFail;

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share,
                int[] attribs, int offset) {
            // EGL_NO_CONTEXT is what eglCreateContext returns when it fails.
            return sFail ? EGL14.EGL_NO_CONTEXT : ShadowEGL14.eglCreateContext(display, config, share, attribs, offset);
        }

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                int[] attribs, int offset) {
            // Always throws, so createGLContext given a SurfaceTexture must return null and not
            // propagate the exception.
            throw new IllegalArgumentException("invalid native window");
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
                EGLContext context) {
            // Throwing here checks that makeCurrent turns the exception into false.
            if (sFail) {
                throw new IllegalArgumentException("bad context");
            }
            return true;
        }
    }

    @Test
    @Config(shadows = FailingEGL14.class)
    public void failedEGLCallsGiveNoContext() {
        // The base context comes from the shared environment, created while sFail is still false.
        EGLContext base = CRGLEnv.getInstance().getEGLContext();
        assertNull(CRGLESContext.createGLContext(new SurfaceTexture(1)));
        // Created before sFail is set, so creation succeeds and only the later calls fail.
        CRGLESContext context = CRGLESContext.createGLContext(base);
        FailingEGL14.sFail = true;
        try {
            assertFalse(context.makeCurrent("test"));
            assertNull(CRGLESContext.createGLContext(base));
        } finally {
            FailingEGL14.sFail = false;
        }
    }
}
