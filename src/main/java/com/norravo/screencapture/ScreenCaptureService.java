/*
 * Foreground service that keeps a notification shown while the screen is captured. onCreate posts
 * the notification and reports the outcome to the ScreenCapture singleton through
 * onNotificationShow, passing null on failure. onDestroy removes the notification and calls
 * onNotificationHide. The static callbacks let other code fill in the notification before it is
 * built, and configuration changes are forwarded so ScreenCapture can rebuild its display.
 */
package com.norravo.screencapture;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import com.norravo.tool.AndroidTool;
import com.norravo.tool.CRLog;

public class ScreenCaptureService extends Service
{
	private static String TAG = "ScreenCaptureService";
	private NotificationManager notificationManager = null;
	private static final int NOTIFICATION_ID = 1003;

	public interface ScreenCallback {
		void configNotification(Notification.Builder builder);
	}
	public static ScreenCallback mCallback = null;
	public static ScreenCallback mCallback1 = null;

	public void onCreate()
	{
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On failure the service stops itself and reports null, which ScreenCapture passes on as a
		// refused permission.
		if (showNotification()) {
			ScreenCapture.getInstance().onNotificationShow(this);
		} else {
			stopSelf();
			ScreenCapture.getInstance().onNotificationShow(null);
		}
	}

	@SuppressLint("NewApi")
	private boolean showNotification() {
		// Clears any notification left from an earlier call before a new one is posted.
		hideNotification();

		try {
			Context context = getApplicationContext();
			int channelId = 139810;
			Notification.Builder builder = null;
			//创建NotificationChannel
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(String.valueOf(channelId), "chanel_name", NotificationManager.IMPORTANCE_HIGH);
				manager.createNotificationChannel(channel);
				builder = new Notification.Builder(context, String.valueOf(channelId));
			} else {
				builder = new Notification.Builder(context);
			}

			// Both callbacks edit the same builder; mCallback1 runs second, so its settings win
			// where both set the same field.
			if (mCallback != null) {
				mCallback.configNotification(builder);
			}

			if (mCallback1 != null) {
				mCallback1.configNotification(builder);
			}
			builder.setAutoCancel(false);
			Notification notification = builder.build();
			// From API 29 the media projection service type is declared with the notification.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
			} else {
				startForeground(NOTIFICATION_ID, notification);
			}
		} catch(Exception ex){
			CRLog.i(TAG + ":showNotification ex:" + AndroidTool.throwable2String(ex));
			return false;
		}
		CRLog.i(TAG + ":showNotification success");
		return true;
	}

	private void hideNotification() {
		CRLog.i(TAG + ":hideNotification");
		try {
			notificationManager.cancel(NOTIFICATION_ID);
			stopForeground(true);
		} catch (Exception ex) {	
		}
	}

	public void onDestroy() {
		super.onDestroy();
		hideNotification();
		ScreenCapture.getInstance().onNotificationHide();
	}

	/**
	 * Binding is not supported; the service is only started.
	 */
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ScreenCapture.getInstance().onConfigurationChanged(newConfig);
		CRLog.i("%s onConfigurationChanged:%d", TAG, newConfig.orientation);
	}
}
