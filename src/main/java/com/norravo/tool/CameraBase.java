package com.norravo.tool;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Base of the Android video capture classes: Camera1 (VideoCatch) and Camera2 (Camera2Catch)
 */

public abstract class CameraBase
{
	/***********************Object global variable***************************/
	private final long mNativePtr;                                  //C++Objects

	private final boolean mCamera2;

	/***********************The class global variable****************************/
	private static boolean mBSupportPortrait = true;                        //support portrait?
	private static boolean mBSupportOESPreview = false;                     //SupportOESpreview?
	private static Context mAppContext = null;

	/***********************The subclass's global variable***********************/
	protected ThreadHandler mCaptureHandler = null;
	protected Display mDisplay = null;
	protected boolean mBPreview = false;                                    //PreviewStatus
	protected int mRotateDegree = -1;                                       //Angle of rotation

	//The actual parameters of the preview
	protected int preRate = 15;
	protected int preFormat = -1;
	protected int preWidth = 0;
	protected int preHeight = 0;

	private CROESPreviewer mOESPreviewer = null;

	/**
	 * Set Video collector
	 */
	public static void initVideoCatch(Context ctx, boolean bSupportPortrait, boolean bSupportOESPreview)
	{
		mAppContext = ctx.getApplicationContext();
		mBSupportPortrait = bSupportPortrait;
		mBSupportOESPreview = bSupportOESPreview;
	}

	/**
	 * construct
	 */
	CameraBase(long nativePtr, boolean camera2)
	{
		mNativePtr = nativePtr;
		mCamera2 = camera2;
		mDisplay = ((WindowManager) appContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * Get the preview SurfaceTexture, or null when OES preview is not supported
	 */
	protected SurfaceTexture getPreSurfaceTexture()
	{
		if (!mBSupportOESPreview)
			return null;
		return mOESPreviewer.getSurfaceTexture();
	}

	/**
	 * Get the preview Surface, or null when OES preview is not supported
	 */
	protected Surface getPreSurface()
	{
		if (!mBSupportOESPreview)
			return null;
		return mOESPreviewer.getSurface();
	}

	/***********************Public interface**********************************/
	// if return false means destroy the object,you can't use it anymore.
	public boolean openDevice(String devID)
	{
		mCaptureHandler = ThreadHandler.createHandler(String.format("CameraCatch.%s", devID));

        /*初始化预览surface*/
		if (mCamera2)
			mOESPreviewer = CROESPreviewerMgr.getInstance().createCamera2Previewer(mNativePtr);
		else
			mOESPreviewer = CROESPreviewerMgr.getInstance().createCamera1Previewer(mNativePtr);

		return true;
	}

	public boolean startCap(int rate, int format, int width, int height)
	{
		preRate = rate;
		preFormat = format;
		preWidth = width;
		preHeight = height;
		mOESPreviewer.onFrameSize(width,height);
		return true;
	}

	public void destroy()
	{
        /*销毁预览surface*/
		if (null != mOESPreviewer)
			mOESPreviewer.release();
		mOESPreviewer = null;

		if (mCaptureHandler != null)
			mCaptureHandler.destroy();
		mCaptureHandler = null;
	}

	public abstract boolean isFacingFront();

	public abstract int rotateDegree();

	public abstract void stopCap();

	public abstract boolean checkSession();

	public abstract boolean isRunning();

	/***********************Frame interface (not supported by default)**********/
	public boolean bNeedUpsideDown()
	{
		return false;
	}

	public boolean updateFrameInfo(int rate, int format, int width, int height)
	{
		return false;
	}

	public byte[] getRawData()
	{
		return null;
	}

	void releaseData(byte[] data)
	{
	}

	/***********************Utility interface**********************************/

	protected static boolean supportPortrait()
	{
		return mBSupportPortrait;
	}

	protected static Context appContext()
	{
		return mAppContext;
	}
}
