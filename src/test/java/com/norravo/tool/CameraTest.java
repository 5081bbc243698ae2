/*
 * Tests VideoCatch (the Camera API) and Camera2Catch against Robolectric camera shadows. It covers
 * enumeration strings, opening by id, capabilities, capture start and stop, recycling of Camera
 * preview buffers, release of the buffer lock when start fails, the Camera2 capture session, and
 * closing a camera that opens only after stopCap. setUp initialises video capture for each test.
 */
package com.norravo.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.norravo.Jni;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Context mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Initialised before each test with the same arguments the embedding app uses.
        CameraBase.initVideoCatch(mApp, true, false);
    }

    @After
    public void tearDown() {
        // Catchers can create previewers in the shared manager, so they are removed after each
        // test.
        CROESPreviewerMgr.getInstance().removeAllPreviewer();
    }

    @Test
    public void camera1HandsOutPreviewFramesOldestFirst() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // One entry per camera, ending in ';', with the facing name after the colon.
        assertEquals("0_0_0:CAMERA_FACING_FRONT;", VideoCatch.EnumerateDeviceNames());

        VideoCatch video = new VideoCatch(7);
        // Devices are opened by their numeric id; "front" matches none.
        assertFalse(video.openDevice("front"));
        assertTrue(video.openDevice("0"));
        assertTrue(video.isFacingFront());
        assertEquals(270, video.rotateDegree());
        // Each capability reads width:height:format: with NV21 listed for 640×480.
        assertTrue(video.GetDeviceCapabilities().contains("640:480:" + ImageFormat.NV21 + ":"));
        assertTrue(video.startCap(15, ImageFormat.NV21, 640, 480));
        assertTrue(video.isRunning());

        ShadowCamera camera = shadowOf((Camera) Jni.get(video, "mCamera"));
        assertEquals(4, camera.getAddedCallbackBuffers().size());
        // NV21 uses 12 bits per pixel, so each buffer is 640×480×12/8 = 460800 bytes.
        assertEquals(640 * 480 * 12 / 8, camera.getAddedCallbackBuffers().get(0).length);
        // After three frames, frames[0] is back with the camera as added buffer 4, after the four
        // from startCap. frames[1] and frames[2] come out of getRawData in arrival order, then
        // null.
        byte[][] frames = {new byte[1], new byte[1], new byte[1]};
        for (byte[] frame : frames) {
            camera.invokePreviewCallback(frame);
        }
        assertSame(frames[0], camera.getAddedCallbackBuffers().get(4));
        assertSame(frames[1], video.getRawData());
        assertSame(frames[2], video.getRawData());
        assertNull(video.getRawData());
        // Returning a frame queues it to the camera again, as added buffer 5.
        video.releaseData(frames[1]);
        assertSame(frames[1], camera.getAddedCallbackBuffers().get(5));

        video.stopCap();
        assertFalse(video.isRunning());
        // After stopCap, getRawData gives null.
        assertNull(video.getRawData());
        video.destroy();
        // destroy releases the Camera.
        assertTrue(camera.isReleased());
    }

    @Test
    public void camera2OpensASessionWithTheReadersSurface() throws Exception {
        // One back lens at orientation 90, one YUV_420_888 output of 1280×720, and one fps range
        // from 15 to 30.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30)});
        CameraManager manager = (CameraManager) mApp.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", chars);

        assertFalse(Camera2Catch.supportCamera2());
        assertEquals("0_0_0:CAMERA_FACING_BACK;", Camera2Catch.EnumerateDeviceNames());
        // 35 is the value of ImageFormat.YUV_420_888, and 30 matches the upper end of the only fps
        // range.
        assertEquals("1280:720:35:30;", Camera2Catch.GetDeviceCapabilities("0"));

        Camera2Catch catcher = new Camera2Catch(8);
        assertTrue(catcher.openDevice("0"));
        assertFalse(catcher.isFacingFront());
        assertEquals(90, catcher.rotateDegree());
        assertTrue(catcher.startCap(15, ImageFormat.YUV_420_888, 1280, 720));
        assertTrue(catcher.isRunning());
        // The session appears later, from the capture thread, so mSession is polled. The lambda
        // turns reflection failures into false.
        assertTrue(Jni.await(() -> {
            try {
                return Jni.get(catcher, "mSession") != null;
            } catch (Exception e) {
                return false;
            }
        }));
        CaptureRequest request = ((CaptureRequest.Builder) Jni.get(catcher, "mPreviewBuilder")).build();
        ImageReader reader = (ImageReader) Jni.get(catcher, "mImageReader");
        // The preview request must target the ImageReader's surface, or no frames would reach the
        // reader.
        assertTrue(request.getTargets().contains(reader.getSurface()));
        // No image has been produced yet, so the latest image is null.
        assertNull(catcher.acquireLatestImage());

        catcher.stopCap();
        assertFalse(catcher.isRunning());
        // stopCap clears the session.
        assertNull(Jni.get(catcher, "mSession"));
        catcher.destroy();
    }

    @Test
    public void camera1ReleasesTheBufferLockWhenTheCallbackFails() throws Exception {
        // A default CameraInfo is enough to open id 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoCatch video = new VideoCatch(7);
        assertTrue(video.openDevice("0"));
        // JPEG has no bits per pixel, so sizing the callback buffers throws.
        assertFalse(video.startCap(15, ImageFormat.JPEG, 640, 480));
        // A write lock left held here would block every later locker of mBuffersLock.
        assertFalse(((ReentrantReadWriteLock) Jni.get(video, "mBuffersLock")).isWriteLocked());
        video.destroy();
    }

    @Test
    public void camera2ClosesACameraThatOpensAfterStop() throws Exception {
        CameraManager manager = (CameraManager) mApp.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Camera2Catch catcher = new Camera2Catch(9);
        assertTrue(catcher.openDevice("0"));
        Handler capture = catcher.mCaptureHandler;
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the capture thread, so startCap's open is still queued when stopCap runs. The
        // camera only opens after that, once hold is released.
        capture.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        assertTrue(catcher.startCap(15, ImageFormat.YUV_420_888, 640, 480));
        catcher.stopCap();
        hold.countDown();
        CountDownLatch ran = new CountDownLatch(1);
        // Posted after the held task, so once it runs, the late open has been handled.
        capture.post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        CameraDevice late = (CameraDevice) Jni.get(ShadowCameraManager.class, "lastDevice");
        // The late device must be closed, and mCameraDevice must stay null.
        assertTrue((Boolean) Jni.get(Shadow.extract(late), "closed"));
        assertNull(Jni.get(catcher, "mCameraDevice"));
        catcher.destroy();
    }
}
