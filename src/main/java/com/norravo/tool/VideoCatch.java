/*
 * Wraps the legacy android.hardware.Camera API as a CameraBase capture source. openDevice opens a
 * camera by numeric index with retries. startCap stops any running preview, applies size, format
 * and frame rate through updateFrameInfo, then starts preview on a SurfaceTexture with this object
 * as the preview callback. onPreviewFrame queues frames under mBuffersLock, getRawData hands out
 * the oldest one, and releaseData returns a consumed buffer to the camera. Static helpers list
 * devices and cache per-device capability strings, and can limit the process to one open camera by
 * waiting on a shared lock.
 */
package com.norravo.tool;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"NewApi", "DefaultLocale"})
public class VideoCatch extends CameraBase implements Camera.PreviewCallback, Camera.AutoFocusCallback{

	private static final String TAG = "VideoCatch";
	// Number of byte buffers given to the camera each time a buffered preview callback is
	// installed.
	private static final int PRE_DATA_COUNT = 4;
	// Camera fps ranges are in thousandths of a frame per second, so dividing by this gives whole
	// fps, e.g. 30000 -> 30.
	private static final int RATE_SCALE = 1000;
    private static final int MAGIC_TEXTURE_ID = 10;

	/**
	 * 相机打开失败情况下重试的次数
	 */
	private static final int DEFAULT_MAX_REOPEN_COUNT = 15;
	// Guards mCameraCapabilities and mCameraInstance, and is the monitor that openCamera waits on
	// and releaseCamera notifies.
	private static Object mCameraLock = new Object();
	// Zero until the first successful open, then set to the failed attempts before it plus five;
	// e.g. success on the third try sets it to 7 for every later open.
	private static int mMaxRetryOpenCount = 0;
	// Capability strings keyed by device index, added when a camera opens and removed on release,
	// so GetDeviceCapabilities can answer for an open device without reopening it.
	private static HashMap<Integer, String> mCameraCapabilities = new HashMap<Integer, String>();

	private  int mDevId = -1;
	private HashMap<String,String> preParams = new HashMap<String,String>();
	private SurfaceTexture mDefaultSurfaceTexture;	
	private Camera mCamera = null;
	private ReentrantReadWriteLock mBuffersLock = new ReentrantReadWriteLock();
	// When true, frames arrive through setPreviewCallbackWithBuffer into preallocated arrays
	// recycled by addCallbackBuffer; the constructor clears it for one OEM key.
	private boolean mBUseBuffers = true;
	private boolean mFrontCheck = true;

	@SuppressWarnings("rawtypes")
	private class FrameData
	{
		public byte[] data = null;
		FrameData()
		{}
	}

	// FIFO of delivered frames, filled on the camera callback thread by onPreviewFrame and drained
	// by getRawData; every access holds mBuffersLock.
	private LinkedList<FrameData> mFrameDatas = new LinkedList<VideoCatch.FrameData>();
	// True while a non-null preview callback is installed; addCallbackBuffer passes buffers to the
	// camera only while it is set.
	private boolean mBPreviewCallback = false;

	// Assigned only after openDevice succeeds; rotation, flip and facing checks read it.
	private Camera.CameraInfo mCameraInfo = null;

	//打开设备成功情况下的文字内容标识
	private static String getDevName(int facing)
	{
		if (facing == Camera.CameraInfo.CAMERA_FACING_BACK)
		{
			return "CAMERA_FACING_BACK";
		}
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			return "CAMERA_FACING_FRONT";
		}
		return "CAMERA_FACING_UNKNOW";
	}

	// Last camera opened through openCamera, cleared by releaseCamera; in single-camera mode a
	// non-null value makes other openers wait.
	private static Camera mCameraInstance = null;
	private static boolean SUPPORT_MULTICAMERA = true;
	// In single-camera mode the whole open runs inside mCameraLock, so concurrent openers are
	// serialized; if a camera is still held it waits up to 5 s for releaseCamera's notifyAll, logs
	// waits of a second or more, and returns null if still held. An exception while waiting falls
	// through to the open attempt. In multi-camera mode only the bookkeeping is locked.
	private static Camera openCamera(int devId ){
		Camera camera = null;
		if (!SUPPORT_MULTICAMERA) {
			synchronized (mCameraLock) {
				try {
					if (null != mCameraInstance) {
						long curTime = SystemClock.elapsedRealtime();
						mCameraLock.wait(5000);
						long interval = SystemClock.elapsedRealtime() - curTime;
						if (interval >= 1000) {
							CRLog.w("%s:openCamera mCameraLock wait:%d", TAG,
									interval);
						}
						if (null != mCameraInstance) {
							return null;
						}
					}
				} catch (Exception e) {
				}
				camera = openCameraPriv(devId);
				if (camera != null) {
					String cap = CameraDeviceCapabilities(camera);
					mCameraCapabilities.put(devId, cap);
					mCameraInstance = camera;
				}
				return camera;
			}
		} else {
			camera = openCameraPriv(devId);
			if (camera != null) {
				String cap = CameraDeviceCapabilities(camera);
				synchronized (mCameraLock) {
					mCameraCapabilities.put(devId, cap);
					mCameraInstance = camera;
				}
			}
			return camera;
		}
	}
	
	// Tries Camera.open up to the retry budget, sleeping 200 ms after each failure; with the
	// default of 15 a busy camera costs 14 sleeps, about 2.8 s, before null is returned. An
	// interrupted sleep ends the loop early, and the last exception is only logged.
	private static Camera openCameraPriv( int devId )
	{
		Camera camera = null;
		long tickTime = SystemClock.elapsedRealtime();
		int count = 0;
		Exception ex = null;
		int retryCount = mMaxRetryOpenCount > 0? mMaxRetryOpenCount : DEFAULT_MAX_REOPEN_COUNT;
		do
		{
			try
			{
				//执行重试操作打开设备
				camera = Camera.open(devId);
				ex = null;
				if (mMaxRetryOpenCount <= 0) {
					mMaxRetryOpenCount = count + 5;
				}
				break;
			} catch ( Exception e) {
				ex = e;
				count++;
				if( count >= retryCount ){
					break;
				}
                try
                {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    break;
                }
			}
		}while(true);
		
		CRLog.d("%s:openCamera(%d) tryCount:%s camera:%s time:%d SUPPORT_MULTICAMERA:%s ex:%s",
				TAG, devId, count,
				camera == null?"null":camera.toString(),
				SystemClock.elapsedRealtime()-tickTime,
				SUPPORT_MULTICAMERA?"true":"false",
				ex == null?"null":ex.getMessage());
		return camera;
	}

	// A null camera is ignored; release errors are swallowed, and the cache entry and instance are
	// still cleared and waiters woken.
	private static void releaseCamera(int devID, Camera camera){
		if (camera == null) {
			return;
		}
		try{
		camera.release();
		}catch(Exception e){
		}
		synchronized (mCameraLock) {
			mCameraCapabilities.remove(devID);
			mCameraInstance = null;
			mCameraLock.notifyAll();
		}
		CRLog.d("%s:releaseCamera camera:%s",  TAG,camera.toString());
	}
	//获取设备信息
	public static String EnumerateDeviceNames()
	{
		int num = Camera.getNumberOfCameras();
		StringBuffer deviceInfo = new StringBuffer("");
		if (num > 0) {
			if (Build.MODEL.equals("T632") && num >= 2) {
				deviceInfo.append(1).append(":").append("HDMI-IN").append(";");
			} else {
				for (int i = 0; i < num; i++) {
					try {
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(i, info);
						String devID = i + "_0_0";
						String devName = getDevName(info.facing);
						deviceInfo.append(devID).append(":").append(devName)
								.append(";");
					} catch (Exception e) {
						CRLog.d("%s:EnumerateDeviceNames ex:%s", TAG,
								e.getMessage());
					}
				}
			}
		}
		return deviceInfo.toString();
	}
		
	//获取设备capabilities信息内容
	 public static String GetDeviceCapabilities(int devId) {
		 String capStr = "";
		 try {
			 synchronized (mCameraLock) {
				 if (mCameraCapabilities.containsKey(devId)) {
					 return mCameraCapabilities.get(devId);
				 }
			 }
			 Camera camera = openCamera(devId);
			 if (null != camera) {
				 capStr = CameraDeviceCapabilities(camera);
				 releaseCamera(devId, camera);
			 }
			}catch(Exception e) {
			 e.printStackTrace();
			 CRLog.w("CameraDeviceCapabilities(%d) ex:%s", devId,e.getMessage());
		 }
			 return capStr;
	 }

	 // For each preview format and size, gathers the distinct maximum frame rates in whole fps and
	 // appends one "width:height:format:fps;" entry per rate. E.g. a 640x480 size with ranges
	 // 7500-15000 and 15000-30000 adds entries for 15 and 30, in HashSet order. An exception stops
	 // the walk and returns what was built so far.
	 private static String CameraDeviceCapabilities(Camera camera){
		 if (camera == null) {
			 CRLog.w("CameraDeviceCapabilities camera is null");
			 return "";
		 }
		 StringBuffer buffer = new StringBuffer("");
		 try {
			 Camera.Parameters parameters = camera.getParameters();
			 List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
			 for (Integer fmt : previewFormats) {
				 try {
					 parameters.setPreviewFormat(fmt);
					 // The size and rate lists below are read from a Parameters object fetched
					 // again from the camera.
					 parameters = camera.getParameters();
				 } catch (Exception e) {
				 }
				 List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
				 for (Camera.Size size : previewSizes) {
					 try {
						 parameters.setPreviewSize(size.width, size.height);
						 parameters = camera.getParameters();
					 } catch (Exception e) {
					 }
					 List<int[]> 	previewFrameRates = parameters.getSupportedPreviewFpsRange();
					 
					// One device model also gets a fixed 30000-30000 range appended to the
					// camera's list.
					if ("LR1516-81-A11D-8G-LAW".equals(Build.MODEL)) {
						int[] tmp = new int[2];
						tmp[0] = tmp[1] = 30000;
						previewFrameRates.add(tmp);
					}

					StringBuilder previewFrameRatesStr = new StringBuilder();
					// A set, so ranges sharing a maximum give one entry per size.
					HashSet<Integer> maxRates = new HashSet<Integer>();
					for (int index = 0; index < previewFrameRates.size(); ++index) {
						final int[] rates = previewFrameRates.get(index);
						@SuppressWarnings("UnnecessaryBoxing")
						Integer rate = rates[1] / RATE_SCALE;
						maxRates.add(rate);
						previewFrameRatesStr.append(rates[0]).append("-").append(rates[1]).append(" ");
					}
					for (Integer rate : maxRates) {
						buffer.append(size.width).append(":").append(size.height).append(":")
							 .append(fmt).append(":").append(rate).append(";");
					}
				 }
			 }
		 } catch (Exception e) {
		 }
		 return buffer.toString();
	 }

	// The default SurfaceTexture is the preview target whenever the base class supplies none.
	public VideoCatch( long nativePtr ) {
		super( nativePtr, false );
        mDefaultSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
		mBPreview = false;
		mCamera = null;

		String oemKey = MeetingHelper.getInstance().GetOemKey();
		if ("BEXA".equals(oemKey)) {
			mBUseBuffers = false;
		}
		
		//A156 不按前置摄像头处理
		mFrontCheck = !Build.MODEL.equals( "A156" );
	}

	// Reads from the camera this instance holds, or returns an empty string when none is open.
	public String GetDeviceCapabilities() {
		return CameraDeviceCapabilities(mCamera);
	}

	@SuppressLint("ObsoleteSdkInt")
	static boolean VideoRoot(  int devId ) {
		String filePath = "/dev/video" + devId;
		File file = new File( filePath );
		if ( file.canWrite() && file.canRead() )
		{
			return true;
		}

		return AndroidTool.suCommand( "chmod 666 " + filePath );
	}
	@Override
	public boolean bNeedUpsideDown() {
		if( null == mDisplay )
		{
			return false;
		}
		int orientation = mDisplay.getRotation();
		int deviceOrientation = 0;
		if( null != mCameraInfo )
		{
			deviceOrientation = ( mCameraInfo.orientation % 360 ) / 90;
		}
		boolean devUD = deviceOrientation == 2;
		boolean scrUD = orientation == 2 || orientation == 3;
		if( devUD != scrUD )
		{
			return true;
		}
		return false;
	}
	@Override
	public boolean isFacingFront() {
		return ( mFrontCheck && mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT );
	}

	@Override
	public int rotateDegree(){
		if( null == mDisplay )
		{
			return 0;
		}
		Camera.CameraInfo info = mCameraInfo;
		int orientation = mDisplay.getRotation();
		int degrees = 0;
		switch (orientation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
		} else {  // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		if( mRotateDegree != result )
		{
			CRLog.i("%s:rotateDegree mRotateDegree:%d result:%d" , TAG, mRotateDegree, result );
		}
		mRotateDegree = result;
		return result;
	}

	@Override
	public boolean updateFrameInfo( int rate,int format, int width, int height ) {
		if( null == mCamera )
		{
			return false;
		}
		
		try
		{
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(format);
			
			mCamera.setParameters(parameters);
		}catch( Exception ex)
		{
			CRLog.i("%s:updateFrameInfo ex:%s", TAG, ex.getMessage() );
			return false;
		}
		preFormat = format;
		preWidth = width;
		preHeight = height;
		
		try
		{
			Camera.Parameters parameters = mCamera.getParameters();

			// Rates are in thousandths of a frame per second, so a request for 15 becomes 15000.
			// Candidates are ranges whose minimum is at least that, else ranges whose maximum is. On
			// the models named in a156, fixed ranges such as 15000-15000 are skipped.
			int realRate = rate * RATE_SCALE;

			//取和请求帧率最近的范围
			StringBuilder previewFrameRatesStr = new StringBuilder();
			List<int[]> 	previewFrameRates = parameters.getSupportedPreviewFpsRange();
			
			if ("LR1516-81-A11D-8G-LAW".equals(Build.MODEL)) {
				int[] tmp = new int[2];
				tmp[0] = tmp[1] = 30000;
				previewFrameRates.add(tmp);
			}
			
			List<int[]> supportFrameRates = new ArrayList<int[]>();
			final  boolean a156 = "X20G_zhongjiao".equals(Build.MODEL) || "A156".equals( Build.MODEL );
			for ( int[] tmp : previewFrameRates) {

				previewFrameRatesStr.append("[").append( tmp[0] ).append( "-" ).append( tmp[1] ).append( "]," );
				if (tmp[0] < realRate) {
					continue;
				}

				if(a156 && tmp[0] == tmp[1] )
				{
					continue;
				}

				supportFrameRates.add(tmp);
			}
			if (supportFrameRates.size() <= 0) {
				for ( int[] tmp : previewFrameRates) {
					previewFrameRatesStr.append("[").append( tmp[0] ).append( "-" ).append( tmp[1] ).append( "]," );
					if (tmp[1] < realRate) {
						continue;
					}

					if(a156 &&  tmp[0] == tmp[1] )
					{
						continue;
					}

					supportFrameRates.add(tmp);
				}
			}

			// E.g. a request for 15 with ranges 7500-15000, 15000-30000 and 30000-30000 keeps the
			// last two, starts at 15000-30000 and replaces it only with a smaller maximum, so
			// 15000-30000 wins. With no candidates the full list is scanned for the largest
			// maximum. An empty list throws into the fallback below.
			int[] range = previewFrameRates.get(0);
			if (supportFrameRates.size() > 0) {
				range = supportFrameRates.get(0);
				for (int index = 0; index < supportFrameRates.size(); index++) {
					final int[] tmp = supportFrameRates.get(index);
					if (tmp[1] < realRate || tmp[1] >= range[1]) {
						continue;
					}
					range = tmp;
				}
			} else {
				for (int index = 0; index < previewFrameRates.size(); index++) {
					final int[] tmp = previewFrameRates.get(index);
					if (tmp[1] <= range[1]) {
						continue;
					}
					range = tmp;
				}
			}
			
			parameters.setPreviewFpsRange(range[0],range[1]);	
			mCamera.setParameters(parameters);

			CRLog.i("%s previewFrameRates:%s",TAG, previewFrameRatesStr);

			CRLog.i("%s:updateFrameInfo setPreviewFpsRange:%d-%d previewFrameRates:%s" , TAG , range[0] , range[1],
				previewFrameRatesStr);
		}
		catch( Exception ex)
		{
			ex.printStackTrace();
			CRLog.i("%s previewFrameRates:%s", TAG, ex.getMessage() );
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setPreviewFrameRate(rate);	
				mCamera.setParameters(parameters);
				CRLog.i("%s:updateFrameInfo setPreviewFrameRate:%d", TAG, rate);
			} catch ( Exception ex2) {
				ex2.printStackTrace();
			}
		}
		preRate = rate;
		
		Camera.Parameters parameters = mCamera.getParameters();

		// The format is re-read because the camera may keep another format even when setParameters
		// did not throw.
		if( parameters.getPreviewFormat() != format )
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean startCap( int rate,int format, int width, int height ) {

		try {
			stopCap();
			if (mCamera == null) {
				CRLog.i("VideoCatch:startCap camera is null");
				return false;
			}
		    super.startCap( rate, format, width, height );
		    
		    
			boolean rslt = updateFrameInfo(rate, format, width, height);
			if (!rslt) {
				CRLog.i("VideoCatch:startCap updateFrameInfo fail");
				return false;
			}

    		SurfaceTexture previewTexture = getPreSurfaceTexture();
    		boolean needUpsideDown = bNeedUpsideDown();
    		CRLog.i("VideoCatch:startCap previewTexture:" + previewTexture + " CameraOrientation:" + mCameraInfo.orientation + " needUpsideDown:" + needUpsideDown );

	    	SurfaceTexture surfaceTexture =  previewTexture == null ? mDefaultSurfaceTexture : previewTexture;
	    	return startPreview( surfaceTexture );
		} catch( Exception ex )
		{
			CRLog.i("%s:startCap ex:%s", TAG, ex.getMessage() );
		}
		return false;
	}
	
	// Order matters: the callback is installed after updateFrameInfo so its buffers match the new
	// preview size, and mBPreview turns true only after startPreview succeeds. Autofocus and
	// display rotation follow. An exception at any step returns false.
	private boolean startPreview( SurfaceTexture surfaceTexture  )
	{
		try
		{
			mCamera.getParameters();
			if( mBUseBuffers )
			{
				initFrameData();
			}
			setFocusMode( mCamera );
			setPreviewCallback( this );
			mCamera.setPreviewTexture(surfaceTexture);
			
			mCamera.startPreview();
			
			mBPreview = true;
			clearCountFps();
			mCamera.autoFocus(this);
			updateRotation();
			return true;
		}catch( Exception ex )
		{
			CRLog.i("%s:startPreview ex:%s", TAG,  ex.getMessage() );
			return false;
		}
	}
	
	
	// Drops queued frames without passing their arrays back to the camera.
	private void initFrameData()
	{
		mBuffersLock.writeLock().lock();
		// 清空缓存的帧数据
		mFrameDatas.clear();
		mBuffersLock.writeLock().unlock();
	}
	// Uses the display's rotation index times 90. Front cameras are negated to undo mirroring;
	// e.g. front sensor 270 at index 0 gives (360-270)%360 = 90. This rotates only the on-screen
	// preview, not the bytes passed to onPreviewFrame.
	private void updateRotation()
	{
		try
		{
			if( mCamera == null || mCameraInfo == null ||  mDisplay == null )
			{
				return;
			}
			int rotation = mDisplay.getOrientation();
			int degrees = rotation * 90;
			int result;
			if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (mCameraInfo.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
			} else {  // back-facing
				result = (mCameraInfo.orientation - degrees + 360) % 360;
			}
			mCamera.setDisplayOrientation(result);
		}catch( Exception ex )
		{
			ex.printStackTrace();
			return;
		}
	}

	@Override
	public void stopCap() {
		try
		{
			if( mCamera != null && mBPreview )
			{
				setPreviewCallback(null);
				mCamera.stopPreview();
			}
		}catch( Exception ex )
		{
			ex.printStackTrace();
		}
		mBPreview = false;
		mBPreviewCallback = false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try{
		destroy();
		}catch(Exception e){}
	}

	@Override
	public void destroy() {
		if( mCamera != null)
		{
			stopCap();
			releaseCamera( mDevId, mCamera );
		}

		mCamera = null;
		mCameraInfo = null;
		preParams.clear();
		super.destroy();
	}

	@Override
	public boolean checkSession() {
		return true;
	}

	@Override
	public boolean isRunning() {
		return mBPreview;
	}

	@Override
	public boolean openDevice( String devId) {
		destroy();
		boolean rslt = false;
		int dev;
		try {
			dev = Integer.parseInt(devId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo( dev, info);
			mCamera = openCamera( dev );
			rslt = initDevParameters();
			
			if (rslt) {
				mCameraInfo = info;
				mDevId = dev;
				super.openDevice(devId);
			}
		} catch (Exception e) {
			CRLog.w("%s openDevice(%s) ex:%s", TAG, devId, e.getMessage());
		}
		return rslt;
	}

	// Returns false only when no camera was opened; the "orientation" parameter is best effort and
	// its failure is ignored.
	private boolean initDevParameters()
	{
		if( null == mCamera )
		{
			return false;
		}
		try
		{
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.set("orientation", "landscape");
			mCamera.setParameters( parameters );
		}catch( Exception ex )
		{
		}
		return true;
	}
	
	/*
	 * Installs the preview callback; a null callback removes it.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void setPreviewCallback( Camera.PreviewCallback callback )
	{
		if( null == mCamera )
		{
			return;
		}
		mBuffersLock.writeLock().lock();
		try
		{
			mBPreviewCallback = callback != null;
			if( mBUseBuffers )
			{
				mCamera.setPreviewCallbackWithBuffer( callback );
				if( mBPreviewCallback )
				{
					// Add PRE_DATA_COUNT buffers
					Camera.Parameters parameters = mCamera.getParameters();
					Camera.Size preSize = parameters.getPreviewSize();
					int buflen = preSize.width * preSize.height;
					buflen = buflen * ImageFormat
							.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
					for( int i = 0;  i < PRE_DATA_COUNT; i++ )
					{
						byte[] buf = new byte[buflen];
						addCallbackBuffer(buf);
					}
				}
			}else
			{
				mCamera.setPreviewCallback( callback );
			}
		} finally
		{
			mBuffersLock.writeLock().unlock();
		}
		
		initFrameData();
	}

	@Override
	void releaseData(byte[] data) {
		addCallbackBuffer(data);
		
	}

	@Override
	public byte[] getRawData() {
		mBuffersLock.readLock().lock();
		if( mLastCountTime > 0 && SystemClock.elapsedRealtime() - mLastCountTime >= 5000 )
		{
			countFps();
		}
		byte[] data = null;
		if( mBPreview ){
			FrameData frame = mFrameDatas.pollFirst();
			if( frame != null )
			{
				data = frame.data;
			}
		}
		mBuffersLock.readLock().unlock();
		return data;
	}
	
	// Frames counted since mLastCountTime; mLastFrameTime is used to log gaps of 200 ms or more
	// between frames.
	private int mFpsCount = 0;
	private long mLastCountTime  = 0;
	private long mLastFrameTime = 0;
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// 缓存预览帧，最多保留两帧，旧帧的缓冲区归还给相机
		mBuffersLock.writeLock().lock();
		long curTime = SystemClock.elapsedRealtime();
		long interval = curTime-mLastFrameTime;
		if (mLastFrameTime>0&&interval>=200) {
			CRLog.i("onPreviewFrame interval:" + interval);
		}
		// E.g. with A and B queued, C's arrival gives A's array back to the camera and leaves B
		// and C, so a slow consumer always sees the newest frames.
		if( mFrameDatas.size() >= 2 )
		{
			FrameData frame = mFrameDatas.pollFirst();
			addCallbackBuffer(frame.data);
		}
		FrameData frame = new FrameData();
		frame.data = data;
		mFrameDatas.add(frame);
		
		mFpsCount++;
		mLastFrameTime = curTime;
		mBuffersLock.writeLock().unlock();
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void addCallbackBuffer( byte[] buf )
	{
		if( !mBUseBuffers )
		{
			return;
		}
		
		if( buf == null )
		{
			return;
		}
		if( mBPreviewCallback )
		{
			mCamera.addCallbackBuffer(buf);
		}
	}

	private void clearCountFps()
	{
		mBuffersLock.writeLock().lock();

		//getRawData中的countFps会读以下两个字段，故加锁
		mFpsCount = 0;
		mLastCountTime = SystemClock.elapsedRealtime();
		mBuffersLock.writeLock().unlock();
	}
	
	// Fps is frames*1000 over elapsed milliseconds; e.g. 150 frames in 5000 ms logs 30.0.
	private void countFps(){
		long curTime = SystemClock.elapsedRealtime();
		if(mLastCountTime>0){
			CRLog.d("onPreviewFrame countFps:" + (float)(mFpsCount*1000)/(curTime-mLastCountTime)  );
		}
		
		mFpsCount = 0;
		mLastCountTime = curTime;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		try{
			CRLog.w("onAutoFocus");
			setFocusMode(camera);
			camera.startPreview();
			camera.cancelAutoFocus();
		}catch(Exception e){

		}

	}

	// Best effort; errors are ignored, so a device without these modes keeps its current settings.
	private  void setFocusMode(Camera camera) {

		try {
			final Camera.Parameters parameters = camera.getParameters();

			parameters.setFlashMode("off");
			parameters.setFocusMode("continuous-video");
			camera.setParameters(parameters);
		} catch (Exception ex) {
		}

	}
	
	//使用Json 便于自动解析获取内部类型参数
    public static final String PARAM_ZOOM = "zoom";

    @SuppressLint("UseValueOf")
	@SuppressWarnings("deprecation")
	public String getLocalVideoParams() {
        String rslt = "";
        if (mCamera == null) {
            CRLog.d("VideoCatch:getLocalVideoParams mCamera is null");
            return rslt;
        }
		try {
            JSONObject json = new JSONObject();

            Camera.Parameters parameters = mCamera.getParameters();

            List<Integer> zoomRatios = parameters.getZoomRatios();

            if (null != zoomRatios && zoomRatios.size() > 0) {
                JSONArray zoomJson = new JSONArray(zoomRatios);
                json.put(PARAM_ZOOM,zoomJson);
            }
            
            rslt = json.toString();
		} catch ( Exception ex ) {
		    CRLog.d("VideoCatch:getLocalVideoParams ex:" + ex.getMessage());
		}
		return rslt;
	}
    
	@SuppressWarnings("deprecation")
	public boolean setLocalVideoParam(final String param,final String value) {
        if (mCamera == null || TextUtils.isEmpty(param) || TextUtils.isEmpty(value)) {
            return false;
        }
        
        if (param.equals(PARAM_ZOOM)) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();

                List<Integer> zoomRatios = parameters.getZoomRatios();

                final int zoom = Integer.parseInt(value);

                if (zoomRatios.contains(zoom)) {
                    CRLog.d("VideoCatch:setLocalVideoParameter zoomRatios:" + value);
                    parameters.setZoom(zoomRatios.indexOf(zoom));
                    mCamera.setParameters(parameters);
                    preParams.put(param, value);
                    mCamera.startPreview();
                    return true;
                } else {
                    CRLog.d("VideoCatch:setLocalVideoParameter:" + value + " not contain zoomRatios:" + zoomRatios);
                    return false;
                }
            }catch(Exception e) {
                CRLog.d("VideoCatch:setLocalVideoParameter ex:" + e.getMessage());
            }
        }
        
        return false;
        
    }
}
