/*
 * Captures camera frames through the Camera2 API into an ImageReader that callers poll, and
 * optionally also into a preview Surface taken from the base class. startCap opens the camera
 * asynchronously. The open callback then builds a record-template request and a capture session,
 * and the configured callback starts a repeating request; all of these callbacks run on
 * mCaptureHandler. mBPreview is the shared flag that lets a camera opening after stopCap be closed
 * at once. Static helpers describe devices and capabilities as semicolon-separated strings, and an
 * image-available counter feeds an FPS log that acquireLatestImage prints every five seconds.
 */
package com.norravo.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@SuppressLint({"NewApi", "DefaultLocale"})
public class Camera2Catch extends CameraBase {

    private final static String TAG = "Camera2Catch";

    private HashMap<String, String> preParams = new HashMap<String, String>();

    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mSession = null;
    //pre surface
    private CaptureRequest.Builder mPreviewBuilder = null;
    //notify data surface
    private ImageReader mImageReader = null;
    private CameraCharacteristics mCameraCharacteristics = null;

    private CameraManager cameraManager = null;

    private static final boolean SHOW_FPS_LOG = false;

    // Camera2 is used only on these Build.MODEL values, and supportCamera2 also requires API 21 or
    // later.
    private static List<String> SUPPORT_CAMERA2_DEVICES = Arrays.asList("SDM845 for arm64", "T632");
    
    public static final int LENS_FACING_FRONT_ID = CameraMetadata.LENS_FACING_FRONT;
    public static final int LENS_FACING_BACK_ID  = CameraMetadata.LENS_FACING_BACK;

    public static boolean supportCamera2() {
        boolean rslt = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SUPPORT_CAMERA2_DEVICES.contains(Build.MODEL)) {
            rslt = true;
        }
        CRLog.i("supportCamera2 rslt:" + rslt);
        return rslt;
    }

    private static String getDevName(int facing) {
        if (facing == CameraMetadata.LENS_FACING_BACK) {
            return "CAMERA_FACING_BACK";
        } else if (facing == CameraMetadata.LENS_FACING_FRONT) {
            return "CAMERA_FACING_FRONT";
        }
        return "CAMERA_FACING_UNKNOW";
    }

    // With camera IDs "0" (back) and "1" (front) the result is
    // "0_0_0:CAMERA_FACING_BACK;1_0_0:CAMERA_FACING_FRONT;". On model T632 with at least three
    // IDs, only the second ID is listed, labelled HDMI-IN. Any exception ends the loop and returns
    // what was built so far.
    public static String EnumerateDeviceNames() {
        StringBuffer deviceInfo = new StringBuffer("");
        try {
            CameraManager cameraManager = (CameraManager) appContext().getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIDList = cameraManager.getCameraIdList();
            if (Build.MODEL.equals("T632") && cameraIDList.length >= 3) {
                String devID = cameraIDList[1]+"_0_0";
                deviceInfo.append(devID).append(":").append("HDMI-IN").append(";");
            } else {
                for (String camID : cameraIDList) {
                    String devID = camID + "_0_0";
                    int face = cameraManager.getCameraCharacteristics(camID).get(CameraCharacteristics.LENS_FACING);
                    String devName = getDevName(face);
                    deviceInfo.append(devID).append(":").append(devName).append(";");
                }
            }
        } catch (Exception ex) {

        }
        return deviceInfo.toString();
    }

    private static int[] FORMATS = new int[]{
            ImageFormat.YUV_420_888, ImageFormat.YV12, ImageFormat.YUY2, ImageFormat.NV21};

    // Appends one "width:height:format:maxFps;" entry per output size and fps range. For example,
    // 1920x1080 in YUV_420_888 with ranges [15,15] and [15,30] gives
    // "1920:1080:35:15;1920:1080:35:30;". On SDM845 one extra entry with 60 is added per size.
    // Formats without sizes are skipped, and an exception keeps the partial string.
    public static String GetDeviceCapabilities(String devID) {
        StringBuffer buffer = new StringBuffer("");
        try {
            CameraManager cameraManager = (CameraManager) appContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(devID);
            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            for (int format : FORMATS) {
                Size[] sizes = streamConfigurationMap.getOutputSizes(format);
                if (sizes == null || sizes.length <= 0) continue;
                for (Size size : sizes) {
                    for (Range<Integer> fpsRange : fpsRanges) {
                        buffer.append(size.getWidth()).append(":").append(size.getHeight()).append(":").append(format).append(":").append(fpsRange.getUpper()).append(";");
                    }
                    if ("SDM845 for arm64".equals(Build.MODEL)) {
                        buffer.append(size.getWidth()).append(":").append(size.getHeight()).append(":").append(format).append(":").append(60).append(";");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer.toString();
    }

    public Camera2Catch(long nativePtr) {
        super(nativePtr, true);
        mBPreview = false;
        cameraManager = (CameraManager) appContext().getSystemService(Context.CAMERA_SERVICE);
        CRLog.i("Camera2Catch Camera2Catch nativePtr:" + nativePtr);
    }

    public String GetDeviceCapabilities() {
        return GetDeviceCapabilities(mDevID);
    }

    // Characteristics are read anew on each call, and any failure is reported as not front-facing.
    public boolean isFacingFront() {
        try {
            return cameraManager.getCameraCharacteristics(mDevID).get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    // Prefers the sensor orientation. If mCameraCharacteristics is null or lacks that key, the
    // exception is caught and the display value is used: 90 times the rotation index, so
    // ROTATION_270 (index 3) gives 270. The result is stored in mRotateDegree, and a change is
    // logged.
    public int rotateDegree() {
        if (mDisplay == null) return 0;
        int displayOrientation = 90 * mDisplay.getRotation();
        int rotation   = displayOrientation;
        try {
            rotation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (Exception e) {

        }
        if (mRotateDegree != rotation) {
            CRLog.i("%s:rotateDegree mRotateDegree:%d displayOrientation:%d rotation:%d", TAG,mRotateDegree, displayOrientation, rotation);
        }
        mRotateDegree = rotation;
        return rotation;
    }

    @Override
    @SuppressLint("MissingPermission")
    public synchronized boolean startCap(int rate, int format, int width, int height) {
        // Closes any earlier device, session and reader first, so a restart never leaves two
        // captures open.
        stopCap();

        try {
            super.startCap(rate, format, width, height);
            // The reader holds at most three images, and its callback runs on the same handler as
            // the camera callbacks.
            mImageReader = ImageReader.newInstance(width, height, format, 3);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mCaptureHandler);

            cameraManager.openCamera(mDevID, mDevStateCallback, mCaptureHandler);
            // openCamera returns before the device opens. onCameraOpened is synchronized on this
            // object, so it cannot run until startCap returns, by which time mBPreview is already
            // true. If an exception is thrown earlier, the flag stays false and a late open is
            // closed.
            mBPreview = true;
            clearCountFps();
            CRLog.i("Camera2Catch:startCap success");
        } catch (Exception e) {
            CRLog.i("Camera2Catch:startCap ex:" + e.getMessage());
            return false;
        }
        return true;
    }

    // Each close has its own try, so one failure does not skip the others. Clearing mBPreview
    // makes a device that opens afterwards be closed in onCameraOpened.
    public synchronized void stopCap() {
        try {
            if (mCameraDevice != null) mCameraDevice.close();
        } catch (Exception e) {
            CRLog.w("%s:stopCap ex:%s", TAG, e.getMessage());
        }
        try {
            if (mSession != null) mSession.close();
        } catch (Exception e) {
            CRLog.w("%s:stopCap ex:%s", TAG, e.getMessage());
        }
        try {
            if (mImageReader != null) mImageReader.close();
        } catch (Exception e) {
            CRLog.w("%s:stopCap ex:%s", TAG, e.getMessage());
        }
        mSession = null;
        mCameraDevice = null;
        mImageReader = null;
        mBPreview = false;
        clearCountFps();
    }

    // Runs on mCaptureHandler. Every surface added as a request target must also be an output of
    // the session, so the session list matches the targets exactly. A camera that opens after
    // stopCap is closed at once.
    private synchronized void onCameraOpened(CameraDevice camera) {
        if (!mBPreview) {
            camera.close();
            return;
        }
        mCameraDevice = camera;
        try {
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface readSurface = mImageReader.getSurface();
            // getPreSurface may return null; then the ImageReader surface is the only request
            // target and the only session output.
            Surface preSurface  = getPreSurface();
            mPreviewBuilder.addTarget(readSurface);//拿数据
            if (preSurface != null) {
                mPreviewBuilder.addTarget(preSurface);
            }
            CRLog.i("Camera2Catch:mDevStateCallback onOpened preSurface:" + preSurface);
            if (preSurface != null) {
                mCameraDevice.createCaptureSession(Arrays.asList(readSurface, preSurface), mStateCallBack, mCaptureHandler);//创建预览
            } else {
                mCameraDevice.createCaptureSession(Arrays.asList(readSurface), mStateCallBack, mCaptureHandler);//创建预览
            }
        } catch (Exception ex) {
            CRLog.i("Camera2Catch:mDevStateCallback onOpened ex:" + ex.getMessage());
        }
    }

    // Keeps the session and starts the repeating request built in onCameraOpened, with no capture
    // listener; frames keep flowing until stopCap closes the session.
    private synchronized void onCameraConfigured(CameraCaptureSession session) {
        CRLog.i("Camera2Catch:mStateCallBack onConfigured");
        try {
            mSession = session;
            CaptureRequest request = mPreviewBuilder.build();
            mSession.setRepeatingRequest(request, null, mCaptureHandler);
        } catch (Exception ex) {
            CRLog.i("Camera2Catch:mStateCallBack onConfigured ex:" + ex.getMessage());
        }
    }

    private CameraDevice.StateCallback mDevStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            onCameraOpened(camera);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // stopCap runs only when the callback's device is the current one, so a callback for
            // an older, already replaced device does not tear down the newer capture.
            CRLog.i("Camera2Catch:mDevStateCallback onDisconnected");
            camera.close();
            if (camera == mCameraDevice) stopCap();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            CRLog.i("Camera2Catch:mDevStateCallback onError:" + error);
            if (camera != null) camera.close();
            if (camera == mCameraDevice) stopCap();
        }
    };

    private CameraCaptureSession.StateCallback mStateCallBack = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            onCameraConfigured(session);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // The failure is only logged; mBPreview stays true and no repeating request is
            // started.
            CRLog.w("Camera2Catch:mStateCallBack onConfigureFailed");
        }
    };

    @Override
    protected void finalize() throws Throwable {
        // Errors from destroy are ignored, so the capture handler is still destroyed.
        super.finalize();
        try {
            destroy();
        } catch(Exception ex) {

        }
        if (mCaptureHandler != null) mCaptureHandler.destroy();
    }

    @Override
    public synchronized void destroy() {
        // stopCap runs only while a device or reader exists; the parameter map is then cleared
        // before the base class is torn down.
        if (mCameraDevice != null || mImageReader != null) this.stopCap();
        preParams.clear();
        super.destroy();
    }

    public boolean checkSession() {
        return true;
    }

    public boolean isRunning() {
        return mBPreview;
    }

    @Override
    public boolean openDevice(String devID) {
        // Tears down the previous device before switching. If getCameraCharacteristics throws,
        // mCameraCharacteristics keeps its earlier value, which rotateDegree then uses. The method
        // returns true whether or not that lookup succeeds.
        this.destroy();
        mDevID = devID;
        CameraManager cameraManager = (CameraManager) appContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraCharacteristics = cameraManager.getCameraCharacteristics(mDevID);
        } catch (Exception ex) {
        }
        super.openDevice(devID);
        return true;
    }

    private String mDevID = null;
    private int mFpsCount = 0;
    private long mLastCountTime = 0;

    public static final String PARAM_ZOOM = "zoom";

    // Counts each image-available event without acquiring the image, so images stay in the reader
    // until acquireLatestImage.
    private synchronized void countPreFps() {
        mFpsCount++;
    }

    private synchronized void clearCountFps() {
        mFpsCount = 0;
        mLastCountTime = SystemClock.elapsedRealtime();
    }

    // Example: 150 images over 5000 ms logs 30.0. The mLastCountTime check skips the log until
    // clearCountFps has set a start time.
    private synchronized void countFps() {
        long curTime = SystemClock.elapsedRealtime();
        if (mLastCountTime > 0) {
            CRLog.d("onPreviewFrame countFps:" + (mFpsCount * 1000.0f / (curTime - mLastCountTime)));
        }
        mFpsCount = 0;
        mLastCountTime = curTime;
    }

    public String getLocalVideoParams() {
        return "";
    }

    public boolean setLocalVideoParam(String param, String value) {
        return false;
    }

    private Image mImage = null;
    private long  mLastImageTimestamp = 0;
    // acquireLatestImage closes older queued images and returns the newest. An image with the same
    // timestamp as the last one is closed, and null is returned. If acquisition throws, mImage
    // keeps its previous value, and that value is returned.
    public Image acquireLatestImage() {
        // The FPS log is printed here, on the caller's thread, once at least five seconds have
        // passed since the last count.
        if (mLastCountTime > 0 && SystemClock.elapsedRealtime() - mLastCountTime >= 5 * 1000) {
            countFps();
        }
        try {
            mImage = mImageReader.acquireLatestImage();
            if (mImage != null) {
                if (mLastImageTimestamp == mImage.getTimestamp()) {
                    releaseImage();
                } else {
                    mLastImageTimestamp = mImage.getTimestamp();
                }
            }
        } catch (Exception ex) {}
        return mImage;
    }
    // Closes the held image and clears the field. Only one image is held at a time, so it must be
    // called before the next acquire.
    public void releaseImage() {
        try {
            if (mImage != null) {
                mImage.close();
                mImage = null;
            }
        } catch (Exception ex) {}
    }
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private long mLastFrameTime = 0;

    // Only counts frames; the image data is read by polling through acquireLatestImage.
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            countPreFps();
        }
    };
}
