/*
 * Mirrors the default display into an ImageReader through a MediaProjection and passes each frame
 * that acquireLatestImage returns to native code through onCaptureScreen, with its strides and
 * scale. One shared instance, guarded by the TAG lock, holds the stored permission grant, the
 * projection, the capture thread and a start count. requestScreenSharePermission starts
 * PermissionActivity with the system capture intent. onActivityResult stores the grant, and
 * showNotification starts ScreenCaptureService, whose onNotificationShow call reports the result
 * through requestScreenSharePermissionRslt. startScreenCapture then builds the virtual display,
 * each stopScreenCapture undoes one start, and the last one releases everything; orientation
 * changes rebuild the display at the new size.
 */
package com.norravo.screencapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.norravo.tool.CRLog;
import com.norravo.tool.ThreadHandler;

import java.nio.ByteBuffer;

@SuppressLint({"NewApi" })
class ScreenCapture
{
    // The string object also serves as the lock for every synchronized (TAG) block, so those
    // blocks exclude each other across threads.
    private static String TAG = "ScreenCapture";
    private Context mContext = null;
    //屏幕分享使用的长边最大值
    private final static int MAX_SHARE = 1280;
    // onActivityResult ignores any result whose request code differs from this one.
    final static int REQUEST_MEDIA_PROJECTION = 1101;
    private static final boolean SUPPORT_SCREEN_CAPTURE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    // The no-argument constructor binds this handler to the looper of the thread that first calls
    // getInstance. Permission requests and delayed stops are posted to it.
    private Handler mMainHandler = new Handler();
    // Thread that receives image callbacks; startScreenCapture creates it before the reader, and
    // releaseCapture destroys it.
    private ThreadHandler mCaptureHandler = null;
    private int mWindowWidth = -1;
    private int mWindowHeight = -1;
    private int mScreenDensity = -1;
    private VirtualDisplay mVirtualDisplay = null;
    private WindowManager mWindowManager = null;
    private ImageReader mImageReader = null;
    private MediaProjectionManager mMediaProjectionManager = null;
    private MediaProjection mMediaProjection = null;
    // Last orientation seen; onConfigurationChanged rebuilds the display only when a new value
    // differs from it.
    private int screenOrientation = Configuration.ORIENTATION_UNDEFINED;
    // Stored outcome of the permission dialog. RESULT_OK together with non-null mResultData lets
    // requestScreenSharePermission skip the dialog, and releaseCapture clears both.
    private int mResultCode = 0;
    private Intent mResultData = null;
    // Captured image width divided by real screen width, passed to native code with every frame.
    private float mScreenCapScale = 1.0f;
    // Number of successful startScreenCapture calls not yet undone by stopScreenCapture; capture
    // resources stay alive while it is above zero.
    private int mCaptureCount = 0;
    // Running notification service, set by onNotificationShow and cleared by stopRecordService.
    private static ScreenCaptureService mRecordService = null;
    private static ScreenCapture mInstance = null;
    private long mLastImgTime = SystemClock.elapsedRealtime();

    // Creates the single instance lazily under the TAG lock, so concurrent first calls get the
    // same object.
    public static ScreenCapture getInstance() {
        synchronized (TAG) {
            if (mInstance == null) {
                mInstance = new ScreenCapture();
            }
            return mInstance;
        }
    }

    private ScreenCapture() {
    }

    // Runs its setup once: a non-null mContext makes later calls return at once. The application
    // context is kept instead of the caller's, so the singleton holds no activity.
    private void initEnvironment(Context context) {
        synchronized (TAG) {
            if(mContext != null) {
                return;
            }

            if(context == null) {
                Log.w(TAG, "initEnvironment fail, context is null");
                return;
            }

            if(!SUPPORT_SCREEN_CAPTURE) {
                return;
            }

            try {
                mContext = context.getApplicationContext();
                mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                mMediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void stopScreenCapture() {
        // The decrement runs 200 ms later, so a start that arrives in between keeps the
        // projection. With a count of 1, a stop followed within 200 ms by a start makes it 2; the
        // posted decrement then brings it to 1, and nothing is released.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (TAG) {
                    --mCaptureCount;
                    CRLog.i(TAG + ":stopScreenCapture mCaptureCount:" + mCaptureCount);
                    if (mCaptureCount <= 0) {
                        releaseCapture();
                        // Clamps the count at zero when more stops than starts have run.
                        mCaptureCount = 0;
                    }
                }
            }
        }, 200);
    }

    // Callers hold the TAG lock. Teardown runs in this order: capture thread, notification
    // service, display and reader, then projection. Clearing the grant last makes the next
    // requestScreenSharePermission show the dialog again.
    private void releaseCapture() {
        CRLog.i(TAG + ":releaseCapture");
        if (mCaptureHandler != null) {
            try {
                mCaptureHandler.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mCaptureHandler = null;
        }

        stopRecordService();

        if (!SUPPORT_SCREEN_CAPTURE) {
            return;
        }

        releaseDisplay();
        if (mMediaProjection != null) {
            try {
                mMediaProjection.stop();
            } catch (Exception ex) {
            }
            mMediaProjection = null;
        }

        mResultCode = 0;
        mResultData = null;
    }

    protected void stopRecordService() {
        if (mRecordService != null) {
            // stopSelf runs on the main thread. From any other thread the call is posted with a
            // local copy, because mRecordService is set to null right after posting.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mRecordService.stopSelf();
            } else {
                final ScreenCaptureService recordService = mRecordService;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recordService != null) {
                            recordService.stopSelf();
                        }
                    }
                });
            }
        }

        mRecordService= null;
    }
    /**
     * 释放VirtualDisplay对象
     */
    private synchronized void releaseDisplay() {
        if (!SUPPORT_SCREEN_CAPTURE) {
            return;
        }

        // The display is released before the reader whose surface it draws into.
        if (mVirtualDisplay != null) {
            try {
                mVirtualDisplay.release();
            } catch (Exception ex) {
            }
            mVirtualDisplay = null;
        }

        if (mImageReader != null) {
            try {
                mImageReader.close();
            } catch (Exception ex) {
            }
            mImageReader = null;
        }
    }

    private void requestScreenSharePermission() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TAG) {
                    if (!SUPPORT_SCREEN_CAPTURE) {
                        requestScreenSharePermissionRslt(false);
                        return;
                    }

                    // A grant stored from an earlier dialog is reused, so the user is not asked
                    // again until releaseCapture clears it.
                    if (mResultCode == Activity.RESULT_OK && mResultData != null) {
                        showNotification();
                        return;
                    }

                    try {
                        // The intent reaches PermissionActivity through a static field.
                        // FLAG_ACTIVITY_NEW_TASK is required because mContext is an application
                        // context, not an activity.
                        PermissionActivity.mScreenCaptureIntent = mMediaProjectionManager.createScreenCaptureIntent();
                        Intent intent = new Intent(mContext, PermissionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        CRLog.i(TAG + ":requestScreenSharePermission ex:" + ex.getMessage());
                        requestScreenSharePermissionRslt(false);
                    }
                }
            }
        });
    }

    // From API 17 this compares the real and usable display sizes along the axis the bar takes: in
    // portrait, a real height of 1920 against a usable 1794 means a bar. Earlier versions assume
    // an on-screen bar only when the device has neither a hardware menu key nor a back key.
    public static boolean isNavigationBarShow(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // 比较屏幕真实尺寸与可用尺寸，不一致说明有导航栏占用
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            Configuration configuration = context.getResources().getConfiguration();
            if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return realSize.x != size.x;
            }else {
                return realSize.y != size.y;
            }
        }
        else {
            boolean haveMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();// 是否有实体菜单键
            boolean haveBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);// 是否有实体返回键
            if(!haveMenuKey && !haveBackKey) {// 都没有,一定有虚拟的导航栏
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * 取得导航栏的高度
     */
    public static int getNavigationBarHeight(Context context) {
        if(!isNavigationBarShow(context)) {
            // 导航栏隐藏的话 直接返回0
            return 0;
        } else {
            Resources resources = context.getResources();
            //获取NavigationBar的高度
            int resourceId = resources.getIdentifier("navigation_bar_height","dimen","android");
            return resources.getDimensionPixelSize(resourceId);
        }
    }

    /**
     * 取得导航栏的宽度
     */
    public static int getNavigationBarWidth(Context context) {
        if(!isNavigationBarShow(context)) {
            // 导航栏隐藏的话 直接返回0
            return 0;
        } else {
            Resources resources = context.getResources();
            //获取NavigationBar的宽度
            int resourceId = resources.getIdentifier("navigation_bar_width","dimen","android");
            return resources.getDimensionPixelSize(resourceId);
        }
    }

    // Sizes and builds the mirror display; mMediaProjection and mCaptureHandler must already be
    // set. Any exception is logged and returns false, leaving partial state for the caller to
    // release.
    @SuppressLint("WrongConstant")
    private synchronized boolean createVirtualDisplay() {
        try {
            // getRealSize includes the system bars. Before API 17, the usable size is widened by
            // the navigation bar on the side it occupies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = mWindowManager.getDefaultDisplay();
                Point realSize = new Point();
                display.getRealSize(realSize);
                mWindowWidth = realSize.x;
                mWindowHeight = realSize.y;
            } else {
                mWindowWidth = mWindowManager.getDefaultDisplay().getWidth();
                mWindowHeight = mWindowManager.getDefaultDisplay().getHeight();
                if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mWindowWidth += getNavigationBarWidth(mContext);
                } else {
                    mWindowHeight += getNavigationBarHeight(mContext);
                }
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
            mScreenDensity = displayMetrics.densityDpi;

            int imageWidth = mWindowWidth;
            int imageHeight = mWindowHeight;
            // Scales so the longer side becomes MAX_SHARE; a screen with both sides at most
            // MAX_SHARE keeps its size.
            if (mWindowWidth > MAX_SHARE || mWindowHeight > MAX_SHARE) {
                float scale = (float) MAX_SHARE / mWindowWidth;
                if (mWindowWidth < mWindowHeight) {
                    scale = (float) MAX_SHARE / mWindowHeight;
                }
                imageWidth = (int)(mWindowWidth * scale + 0.5);
                imageHeight = (int)(mWindowHeight * scale + 0.5);
            }

            // Rounds the width down to a multiple of 32, then derives the scale and height from
            // that width. Example: 720x1520 scales by 1280/1520 to a width of 606, which aligns to
            // 576. The scale becomes 576/720 = 0.8, and the height 1520*0.8 = 1216.
            imageWidth = imageWidth & ~31;

            mScreenCapScale = (float)imageWidth / mWindowWidth;
            // The height is truncated, then rounded down to a multiple of 4. Turning that 720x1520
            // screen to 1520x720 gives width 1280 and height 720*1280/1520 = 606, stored as 604.
            imageHeight = ((int)(mWindowHeight * mScreenCapScale)) & ~3;
            CRLog.i("%s:createVirtualDisplay windowSize:%dx%d imageSize:%dx%d",
                    TAG, mWindowWidth, mWindowHeight, imageWidth, imageHeight);
            // RGBA_8888 matches the single plane that onScreenImageAvailable reads. At most two
            // images can be held at once.
            mImageReader = ImageReader.newInstance(imageWidth,
                    imageHeight,
                    PixelFormat.RGBA_8888,
                    2);
            // Frames are delivered on the capture thread, not on the caller's.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mCaptureHandler);
            // AUTO_MIRROR makes the virtual display show the default display's content at the
            // image size.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG, imageWidth, imageHeight,
                    mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader.getSurface(), null, null);
            return true;
        } catch (Exception ex) {
            CRLog.i(TAG + ":startScreenCapture fail:" + ex.toString());
            return false;
        }
    }

    // A running projection only adds one to mCaptureCount. Otherwise the method builds the
    // projection from the stored grant, a fresh capture thread and the display, and any failure
    // releases everything. Returns whether capture is running.
    @SuppressLint("WrongConstant")
    private boolean startScreenCapture() {
        synchronized (TAG) {
            boolean rslt = false;
            do {
                if (!SUPPORT_SCREEN_CAPTURE) {
                    break;
                }

                if (mMediaProjection != null) {
                    rslt = true;
                    break;
                }

                // Recorded so onConfigurationChanged can tell when the display must be rebuilt.
                screenOrientation = mContext.getResources().getConfiguration().orientation;
                mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
                mCaptureHandler = ThreadHandler.createHandler("ScreenCapture");
                // A fresh projection restarts the count; the success branch below makes it 1.
                mCaptureCount = 0;
                rslt = createVirtualDisplay();
            } while(false);

            if(!rslt) {
                releaseCapture();
            } else {
                mCaptureCount++;
            }
            CRLog.d(TAG + ":startScreenCapture rslt:" + rslt + " mCaptureCount:" + mCaptureCount);
            return rslt;
        }
    }

    private native void requestScreenSharePermissionRslt(boolean hasPermission);

    private native void onCaptureScreen(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride, float scale);

    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            onScreenImageAvailable(reader);
        }
    };

    // Shares the instance lock with releaseDisplay and createVirtualDisplay, so a frame is never
    // read while the reader is being swapped.
    private synchronized void onScreenImageAvailable(ImageReader reader) {
        long tickTime = SystemClock.elapsedRealtime();
        Image image = null;
        try {
            // Older queued frames are dropped; null means no frame is ready.
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            Image.Plane rgbPlane = planes[0];
            ByteBuffer buffer = rgbPlane.getBuffer();
            // Rows may be padded, so rowStride can exceed width times pixelStride; native code
            // gets both strides to walk the buffer.
            int rowStride = rgbPlane.getRowStride();
            int pixelStride = rgbPlane.getPixelStride();
            buffer.position(0);
            onCaptureScreen(buffer, width, height, rowStride, pixelStride, mScreenCapScale);
            mLastImgTime = tickTime;
        } catch (Exception ex) {
            CRLog.i("%s:onImageAvailable ex:%s", TAG, ex.getMessage());
        } finally {
            // Closing returns the image to the reader. With only two images allowed, unclosed
            // images would make later acquires fail.
            if (image != null) {
                image.close();
            }
        }
    }

    // A refusal is reported at once. A grant is stored for startScreenCapture and reported only
    // after showNotification.
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (TAG) {
            if (requestCode != REQUEST_MEDIA_PROJECTION) {
                return;
            }

            CRLog.i(TAG + ":onActivityResult requestScreenSharePermission requestCode:" + requestCode
                    + " resultCode:" + resultCode);

            if (resultCode != Activity.RESULT_OK) {
                requestScreenSharePermissionRslt(false);
                return;
            } 

            mResultCode = resultCode;
            mResultData = data;            
            showNotification();
        }
    }

    // The start request returns early, and a running service reports true at once. Every other
    // path reports false below, except a start failure on Q and later, which reports true.
    private void showNotification() {
        synchronized (TAG) {
            try { 
                // The service then reports from its onCreate through onNotificationShow.
                if (mRecordService == null) { 
                    Intent intent = new Intent(mContext, ScreenCaptureService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mContext.startForegroundService(intent);
                    } else {
                        mContext.startService(intent);
                    }
                    return; 
                }                                
                // The service already shows its notification, so the stored grant stands.
                requestScreenSharePermissionRslt(true);
                return;
            } catch (Exception ex) {
                CRLog.i(TAG + ":showNotification startService ex:" + ex.getMessage());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestScreenSharePermissionRslt(true);
                    return;
                }                
            } 
        }
        requestScreenSharePermissionRslt(false);  
    }

    // The orientation check runs before the lock is taken. The display is rebuilt only while
    // capture is active, because getRealSize then swaps width and height. A failed rebuild leaves
    // the display released while the projection stays.
    public void onConfigurationChanged(Configuration newConfig) {
        if (screenOrientation == newConfig.orientation) {
            return;
        }
        screenOrientation = newConfig.orientation;

        synchronized (TAG) {
            boolean rslt = false;
            if (mCaptureCount > 0 && mMediaProjection != null) {
                releaseDisplay();
                rslt = createVirtualDisplay();
            }
            CRLog.d(TAG + ":onConfigurationChanged reset display rslt:" + rslt);
        }
    }

    // ScreenCaptureService.onCreate passes itself, or null when its notification failed. The
    // service is stored before the result is reported, so stopRecordService can stop it later.
    void onNotificationShow(final ScreenCaptureService service) {
        synchronized (TAG) {
            mRecordService = service;
        }

        if (service == null) {
            requestScreenSharePermissionRslt(false);
        } else {
            requestScreenSharePermissionRslt(true);
        }
    }

    // Called from ScreenCaptureService.onDestroy to drop the stored service.
    void onNotificationHide() {
        synchronized (TAG) {
            stopRecordService();
        }
    }
}
