/*
 * Keeps one process-wide monitor that, once initialised, listens for USB attach and detach
 * broadcasts. For each one, it checks whether the device is a video-class device, at the device
 * level or on any interface. For a camera, it sends ACTION_USB_CAMERA_CHANGED restricted to this
 * app's package. That broadcast carries neither the device nor whether it was attached or
 * detached, so receivers must look again for themselves.
 */
package com.norravo.usbcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norravo.tool.CRLog;

/**
 * Watches USB attach and detach, and announces a camera among them as ACTION_USB_CAMERA_CHANGED
 * within the app.
 */
public class USBCameraMonitor {
    private static final String TAG = "USBCameraMonitor";
    private static final String ACTION_USB_CAMERA_CHANGED = "com.cr.USB_CAMERA_CHANGED";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static USBCameraMonitor mInstance = null;
    private Context mContext = null;

    public static synchronized USBCameraMonitor getInstance() {
        if (mInstance == null) {
            mInstance = new USBCameraMonitor();
        }
        return mInstance;
    }

    private USBCameraMonitor() {
    }

    /**
     * Only the first call registers the receiver; later calls change nothing.
     */
    public synchronized void init(Context context) {
        // mContext doubles as the "registered" flag. A null context is ignored, so a later call
        // with a real context still registers.
        if (mContext != null || context == null) {
            return;
        }
        // The application context is used, so the registration does not depend on the lifetime of
        // the caller's activity.
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * A device whose class is set per interface instead of at the device level is still caught by
     * the interface loop.
     */
    private static boolean isCamera(UsbDevice device) {
        if (device == null) {
            return false;
        }
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * The receiver is registered only after mContext is set, so mContext is non-null when
     * onReceive runs.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!isCamera(device)) {
                return;
            }
            CRLog.i("%s:%s %s", TAG, intent.getAction(), device.getDeviceName());
            Intent changed = new Intent(ACTION_USB_CAMERA_CHANGED);
            // setPackage limits delivery to receivers inside this app.
            changed.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(changed);
        }
    };
}
