/*
 * Singleton that connects Android system events to native meeting code. init stores the
 * application context and key once, and the watch methods register broadcast receivers or a phone
 * listener on that context. Each receiver turns its event into a call to a native method, in most
 * cases only after meetLibsLoad(true) has marked the native libraries as loaded. A main-looper
 * Handler runs native work on the main thread: postMsgOnMainThread queues MSG_POST_MAIN, and the
 * handler calls handleMsg. init must come before any method that calls GetAppContext, because they
 * use the stored context without a null check.
 */
package com.norravo.tool;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.norravo.usbcamera.USBCameraMonitor;

import java.io.FileInputStream;
import java.util.Properties;

@SuppressLint("HandlerLeak")
public class MeetingHelper {
    private static final String TAG = "MeetingHelper";

    private Context mContext = null;
    private String mOemKey = null;
    private boolean mBInit = false;
    /**
     * Stream type returned by getAudioStreanType. It stays voice call until setBCloudBox(true)
     * switches it to music.
     */
    private int mAudioStreanType = AudioManager.STREAM_VOICE_CALL;
    private boolean mBCloudBox = false;
    /**
     * Set by meetLibsLoad. It gates the receivers' calls into native methods, which throw
     * UnsatisfiedLinkError while no library providing them is loaded.
     */
    private boolean mMeetLibsLoad = false;

    private static final int MSG_POST_MAIN = 0;
    /**
     * Bound to the main looper, so handleMsg always runs on the main thread, whichever thread
     * posted the message. Only MSG_POST_MAIN is consumed; any other what returns false and falls
     * through to the default handling.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_POST_MAIN) {
                handleMsg();
                return true;
            }
            return false;
        }
    });

    private static MeetingHelper mInstance = null;

    public static MeetingHelper getInstance() {
        // Locks on the TAG string constant. setBCloudBox uses the same monitor.
        synchronized (TAG) {
            if (null == mInstance) {
                mInstance = new MeetingHelper();
            }
        }

        return mInstance;
    }

    private MeetingHelper() {

    }

    /**
     * Only the first successful call stores the context and key and starts AppStateHelper
     * checking. Later calls keep those values, but USBCameraMonitor.init runs on every call, with
     * the context as passed rather than the application context. A null context before the first
     * init returns false and leaves the helper uninitialized.
     */
    public boolean init(Context context, String oemKey) {
        if (!mBInit) {
            if (null == context) {
                Log.e(TAG, "init fail(context is null)");
                return false;
            }

            // Keeps the application context so the long-lived singleton and its receivers don't
            // hold on to an Activity.
            mContext = context.getApplicationContext();
            mOemKey = oemKey;
            mBInit = true;

            AppStateHelper.getInstance().startCheck(context);
        }

        USBCameraMonitor.getInstance().init(context);

        return true;
    }

    public Context GetAppContext() {
        return mContext;
    }

    public String GetOemKey() {
        return mOemKey;
    }

    public void meetLibsLoad(boolean success) {
        Log.d(TAG, "meetLibsLoad:" + success);
        mMeetLibsLoad = success;
        // CRLog.CAN_LOG mirrors the loaded flag, so it is true only while the libraries are marked
        // loaded.
        CRLog.CAN_LOG = mMeetLibsLoad;
    }

    private void KillProcess(int pId, int exitCode) {
        Process.killProcess(pId);
    }

    private int GetCurrentProcessId() {
        return Process.myPid();
    }

    public int getAudioStreanType() {
        return mAudioStreanType;
    }

    private void setAudioStreanType(int audioStreanType) {
        mAudioStreanType = audioStreanType;
    }

    public boolean bCloudBox() {
        return mBCloudBox;
    }

    private void setBCloudBox(boolean bBox) {
        synchronized (TAG) {
            mBCloudBox = bBox;
            // Example: bBox true gives STREAM_MUSIC, and bBox false gives STREAM_VOICE_CALL.
            int audioStreanType = bBox ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
            setAudioStreanType(audioStreanType);

            Context context = GetAppContext();
            // The volumes are read only for the log line; nothing here changes them. This needs
            // init first, or the context is null.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = am.getStreamMaxVolume(audioStreanType);
            int volume = am.getStreamVolume(audioStreanType);
            Log.d(TAG, "setBCloudBox audioStreanType:" + audioStreanType + "  maxVolume:" + maxVolume + "  volume:" + volume);
        }
    }

    /**
     * Runs on the main thread via post and only logs the result. Below API 23 both flags stay
     * true, because runtime permissions don't exist there.
     */
    void checkPermission() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean hasCameraPermission = true;
                boolean hasMicPermission = true;

                Context context = GetAppContext();
                PackageManager pm = context.getPackageManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    hasCameraPermission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission.CAMERA, context.getPackageName()));
                    hasMicPermission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission.RECORD_AUDIO, context.getPackageName()));
                }

                CRLog.i("checkPermission hasCameraPermission:" + hasCameraPermission + " hasMicPermission:" + hasMicPermission);
            }
        });

    }

    private void logTopProcess(){
        // Runs the shell command on a new thread so the caller doesn't wait for it. The output is
        // logged as one string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String s=AndroidTool.execCommand("top -m 10 -n 1 -d 1", true);
                CRLog.w("current top process:" + s);
            }
        }).start();
    }

    public boolean isMeetLibsLoad() {
        return mMeetLibsLoad;
    }

    private String mBoxId = null;
    /**
     * Read once from the properties file and cached. A missing file, a read error or an absent
     * boxLoginID key (trim on null throws) is swallowed and leaves mBoxId null, so the next call
     * reads the file again. An empty trimmed value also leads to a re-read.
     */
    public String getBoxId() {
        if (TextUtils.isEmpty(mBoxId)) {
            try {
                String configpath = "/system/box.ini";
                Properties pp = new Properties();
                try (FileInputStream fis = new FileInputStream(configpath)) {
                    pp.load(fis);
                }
                String boxId = pp.getProperty("boxLoginID");
                mBoxId = boxId.trim();
            } catch (Exception e) {

            }
        }

        return mBoxId;
    }


    private UsbReceiver mUsbReceiver = null;

    /**
     * Registers only once: a non-null receiver field makes later calls return early. Listens for
     * USB attach, USB detach and the custom camera-changed broadcast.
     */
    private void watchUsb() {
        if (null != mUsbReceiver) {
            return;
        }
        Context context = GetAppContext();
        mUsbReceiver = new UsbReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.cr.USB_CAMERA_CHANGED");
        context.registerReceiver(mUsbReceiver, filter);
    }

    private class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events that arrive before the native libraries load are dropped, not queued.
            if (isMeetLibsLoad()) {
                usbDeviceChanged();
            }
        }
    }



    private HDInfoChangeReceiver mHDInfoChangeReceiver = null;

    /**
     * Same register-once pattern, for storage media being mounted, unmounted or removed, and for a
     * finished media scan.
     */
    private void watchHDInfo() {
        if (null != mHDInfoChangeReceiver) {
            return;
        }
        Context context = GetAppContext();
        mHDInfoChangeReceiver = new HDInfoChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        context.registerReceiver(mHDInfoChangeReceiver, filter);
    }

    private class HDInfoChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isMeetLibsLoad()) {
                hdInfoChanged();
            }
        }
    }



    private ScreenReceiver mScreenReceiver = null;
    private void watchScreenState() {
        if (null != mScreenReceiver) {
            return;
        }
        Context context = GetAppContext();
        mScreenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mScreenReceiver, filter);
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen changes are forwarded only when the libraries are loaded and cloud box mode
            // is on. Actions other than screen on and off are ignored.
            if (!isMeetLibsLoad()) {
                return;
            }

            if (!bCloudBox()) {
                return;
            }

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenStateChanged(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenStateChanged(true);
            }
        }
    }




    private NetChangeReceiver mNetChangeReceiver = null;
    private void watchNetwork() {
        if (null != mNetChangeReceiver) {
            return;
        }
        Context context = GetAppContext();
        mNetChangeReceiver = new NetChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(mNetChangeReceiver, filter);
    }

    private class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The network type is logged on every change, even before the libraries load; only the
            // native callback is gated.
            String msg = AndroidTool.getNetworkTypeStr(GetAppContext());
            CRLog.d("networkChanged:" + msg);

            if (isMeetLibsLoad()) {
                networkChanged();
            }
        }
    }





    @SuppressLint("NewApi")
    private boolean isBluetoothHeadsetConnect(){
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba == null) {
                return  false;
            }

            if (!ba.isEnabled()) {
                return false;
            }

            int headset = ba.getProfileConnectionState(BluetoothProfile.HEADSET);
            return (headset == BluetoothProfile.STATE_CONNECTED);
        } catch (Exception e) {
            return false;
        }
    }

    private BluetoothHeadsetReceiver mBluetoothHeadsetReceiver = null;
    private void watchBluetoothHeadset() {
        if (null != mBluetoothHeadsetReceiver) {
            return;
        }
        // The receiver field is assigned before registering, so later calls return early even if
        // registration threw.
        try {
            Log.d(TAG, "watchBluetoothHeadset  mBluetoothHeadsetReceiver");
            Context context = GetAppContext();
            mBluetoothHeadsetReceiver = new BluetoothHeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mBluetoothHeadsetReceiver, filter);
        }
        catch (Exception e) {
        }
    }

    private class BluetoothHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The connecting and disconnecting states are ignored. A missing extra reads as -1 and
            // matches neither branch.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                Log.d(TAG, "BluetoothHeadsetReceiver action:" + action + " state:" + state);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    bluetoothHeadsetChanged(true);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    bluetoothHeadsetChanged(false);
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Log.d(TAG, "BluetoothHeadsetReceiver action:" + action + " state:" + state);
                // An adapter that is off or turning off counts as the headset being lost. The
                // turning-on and on states report nothing here.
                if ((state == BluetoothAdapter.STATE_OFF)
                        || (state == BluetoothAdapter.STATE_TURNING_OFF)) {
                    bluetoothHeadsetChanged(false);
                }
            }
        }
    }




    private HeadsetReceiver mHeadsetReceiver = null;

    private void watchHeadset() {
        if (null != mHeadsetReceiver) {
            return;
        }
        Context context = GetAppContext();
        mHeadsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(mHeadsetReceiver, filter);
    }

    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at once.
            // Intents without a state extra are ignored.
            if (!intent.hasExtra("state")) {
                return;
            }

            if (!isMeetLibsLoad()) {
                return;
            }

            CRLog.d("HeadsetReceiver :" + intent.getIntExtra("state", 0));
            boolean hasMicrophone = false;
            if (intent.hasExtra("hasMicrophone")) {
                hasMicrophone = intent.getBooleanExtra("hasMicrophone", false);
            }
            // A state of 1 means plugged; 0 or any other value means unplugged. hasMicrophone is
            // false when its extra is absent.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            headsetChanged(plugged, hasMicrophone);
        }
    }





    private PhoneCallStateListener mPhoneCallStateListener = null;

    private void watchPhoneCallState() {
        if (null != mPhoneCallStateListener) {
            return;
        }

        // PhoneStateListener's default constructor needs a Looper on the creating thread, so the
        // listener is built inside a runnable posted to the main handler. The null check runs at
        // call time, before the post.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = GetAppContext();
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                mPhoneCallStateListener = new PhoneCallStateListener();
                tm.listen(mPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        });
    }

    private class PhoneCallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only a ringing call passes the incoming number; idle and off-hook pass an empty
            // string. Any other state is ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneCallStateChanged(state, "");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    phoneCallStateChanged(state, incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneCallStateChanged(state, "");
                    break;
            }
        }
    }



    /**
     * Drops every pending MSG_POST_MAIN, so native work that was queued but hasn't run yet is
     * skipped.
     */
    void removeMsgOnMainThread() {
        mMainHandler.removeMessages(MSG_POST_MAIN);
    }

    /**
     * Each call queues one more message, so three calls before the looper gets to them lead to
     * three handleMsg calls.
     */
    void postMsgOnMainThread() {
        mMainHandler.sendEmptyMessage(MSG_POST_MAIN);
    }

    /**
     * Implemented in the native libraries. The receivers call these from onReceive, which runs on
     * the main thread for receivers registered this way.
     */
    private native void usbDeviceChanged();
    private native void hdInfoChanged();

    private native void screenStateChanged(boolean screenOn);
    private native void networkChanged();
    private native void bluetoothHeadsetChanged(boolean bHeadsetConnect);
    private native void headsetChanged(boolean bPlugged, boolean hasMicr);
    private native void phoneCallStateChanged(int state, String incomingNumber);

    /**
     * Called from mMainHandler once for each MSG_POST_MAIN it handles.
     */
    private native void handleMsg();
}
