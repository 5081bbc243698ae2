/*
 * Checks that USB attach and detach broadcasts reach the native core as usbDeviceChanged calls,
 * and that a video device also brings a USB_CAMERA_CHANGED broadcast. The device helper builds a
 * UsbDevice with one configuration holding one interface, so the video class can sit at the device
 * level or the interface level. plug sends an attach and then a detach for one device and returns
 * both counts.
 */
package com.norravo.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.norravo.Jni;
import com.norravo.tool.MeetingHelper;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBCameraMonitorTest {
    private static UsbDevice device(String name, int deviceClass, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "if", interfaceClass, 0, 0)});
        return new UsbDevice.Builder(name, 1, 2, deviceClass, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    /** Attaches then detaches the device; gives the camera-changed broadcasts and usbDeviceChanged calls. */
    private static String plug(Application app, UsbDevice device) {
        // Clearing the sent broadcasts and the call record first means the counts cover this
        // device only.
        shadowOf(app).clearBroadcastIntents();
        NativeCore.clear();
        for (String action : new String[]{UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
            app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
        }
        long changed = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.cr.USB_CAMERA_CHANGED".equals(intent.getAction())).count();
        // The result reads "camera broadcasts/usbDeviceChanged calls".
        return changed + "/" + NativeCore.calls("usbDeviceChanged").size();
    }

    @Test
    public void aUsbCameraIsAnnouncedToTheNativeCore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both singletons are reset, init runs twice, and the libraries are marked as loaded
        // before watchUsb starts listening.
        Jni.set(MeetingHelper.class, "mInstance", null);
        Jni.set(USBCameraMonitor.class, "mInstance", null);
        MeetingHelper helper = MeetingHelper.getInstance();
        helper.init(app, "KEY");
        helper.init(app, "KEY");
        helper.meetLibsLoad(true);
        Jni.call(helper, "watchUsb");

        // A video class at either the device or the interface level gives one camera broadcast and
        // two usbDeviceChanged calls per event, 2/4 in all. Mass storage gives no broadcast and
        // one call per event, 0/2.
        assertEquals("2/4", plug(app, device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VIDEO, 0)));
        assertEquals("2/4", plug(app, device("/dev/bus/usb/001/003", 0, UsbConstants.USB_CLASS_VIDEO)));
        assertEquals("0/2", plug(app, device("/dev/bus/usb/001/004", 0, UsbConstants.USB_CLASS_MASS_STORAGE)));
        helper.meetLibsLoad(false);
    }
}
