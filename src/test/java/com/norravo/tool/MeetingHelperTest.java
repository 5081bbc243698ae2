/*
 * Tests MeetingHelper and the helpers around it under Robolectric, seeing its native callbacks
 * through the NativeCore call record. setUp clears the mInstance fields of MeetingHelper and
 * AppStateHelper, turns CRLog.CAN_LOG off and empties the record before getting the helper, so
 * state from one test does not meet the next. Broadcasts and posted messages run only when a test
 * idles the main looper, which is why broadcast() and the message test do that before checking the
 * record.
 */
package com.norravo.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.norravo.Jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Logging, worker threads, app state, set-up, device events and the main-thread pump. */
@RunWith(RobolectricTestRunner.class)
public class MeetingHelperTest {
    private Application mApp;
    private MeetingHelper mHelper;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Jni.set(MeetingHelper.class, "mInstance", null);
        Jni.set(AppStateHelper.class, "mInstance", null);
        CRLog.CAN_LOG = false;
        NativeCore.clear();
        mHelper = MeetingHelper.getInstance();
    }

    private static String events() {
        List<NativeCore.Call> calls = NativeCore.calls();
        // Log calls are dropped so the check sees only device events, whatever the helper logged
        // along the way.
        calls.removeIf(call -> call.name.equals("javaLog"));
        return calls.toString();
    }

    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receivers
        // before the record is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logGoesToLogcatUntilTheLibsLoadThenToTheNativeSink() {
        // Before meetLibsLoad(true), CRLog writes to logcat under the tag CRLog with a level
        // prefix, as in "INFO:a 1", and nothing goes to javaLog.
        CRLog.i("a %d", 1);
        assertEquals("INFO:a 1", ShadowLog.getLogsForTag("CRLog").get(0).msg);
        assertTrue(NativeCore.calls("javaLog").isEmpty());

        mHelper.meetLibsLoad(true);
        // Once loaded, messages go to javaLog with a level number, 3 for this error, and the
        // formatted text; a format that fails, %d given a string, is logged at level 0 as a
        // "writeLog ex:" message instead of throwing.
        CRLog.e("b %s", "c");
        CRLog.d("%d", "not a number");
        List<NativeCore.Call> calls = NativeCore.calls("javaLog");
        assertEquals("javaLog(3, b c)", calls.get(0).toString());
        assertEquals(0, calls.get(1).args[0]);
        assertTrue(((String) calls.get(1).args[1]).startsWith("writeLog ex:"));
    }

    @Test
    public void workRunsOnTheNamedThreadUntilDestroyed() throws Exception {
        // The work must run on a thread named after the handler; post gives true while the handler
        // lives and false after destroy.
        ThreadHandler handler = ThreadHandler.createHandler("x");
        final String[] name = new String[1];
        final CountDownLatch ran = new CountDownLatch(1);
        assertTrue(handler.post(() -> {
            name[0] = Thread.currentThread().getName();
            ran.countDown();
        }));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("x", name[0]);
        handler.destroy();
        assertFalse(handler.post(() -> { }));
    }

    @Test
    public void appStateFollowsTheProcessImportance() throws Exception {
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        // Each notice is recorded as "background/changed".
        AppStateHelper.AppStateListener listener = (background, changed) -> told.add(background + "/" + changed);
        AppStateHelper states = AppStateHelper.getInstance();
        states.registerStateListener(listener);
        // With the process reported as cached, startCheck must tell the listener it went to the
        // background, with changed true.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        states.startCheck(mApp);
        assertTrue(Jni.await(() -> told.contains("true/true")));
        assertTrue(states.isAppBackground());

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // A direct check at foreground importance returns false and reports a change; checking
        // again in the same state reports changed false.
        assertFalse(AppStateHelper.checkAppBackground(mApp));
        assertTrue(Jni.await(() -> told.contains("false/true")));
        AppStateHelper.checkAppBackground(mApp);
        assertTrue(Jni.await(() -> told.contains("false/false")));

        // After unregistering and stopping, a flip back to the background must reach no one; the
        // looper is idled so any queued notice would have run before the count is compared.
        states.unregisterStateListener(listener);
        states.stopCheck();
        int count = told.size();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        AppStateHelper.checkAppBackground(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, told.size());
    }

    /**
     * Robolectric's ActivityManager then lists only this app's process, with the given importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = mApp.getPackageName();
        info.importance = importance;
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void initKeepsTheFirstContextAndKey() throws Exception {
        // init refuses a null context; later calls succeed but keep the first context and key, so
        // "OTHER" is not taken.
        assertFalse(mHelper.init(null, "KEY"));
        assertTrue(mHelper.init(mApp, "KEY"));
        assertTrue(mHelper.init(mApp, "OTHER"));
        assertSame(mApp, mHelper.GetAppContext());
        assertEquals("KEY", mHelper.GetOemKey());

        // Cloud box mode chooses STREAM_MUSIC, and leaving it gives STREAM_VOICE_CALL.
        Jni.call(mHelper, "setBCloudBox", true);
        assertTrue(mHelper.bCloudBox());
        assertEquals(AudioManager.STREAM_MUSIC, mHelper.getAudioStreanType());
        Jni.call(mHelper, "setBCloudBox", false);
        assertEquals(AudioManager.STREAM_VOICE_CALL, mHelper.getAudioStreanType());

        mHelper.meetLibsLoad(true);
        assertTrue(mHelper.isMeetLibsLoad());
        // The permission line reaches javaLog later, so the test waits for it; Robolectric grants
        // neither camera nor microphone permission here.
        mHelper.checkPermission();
        assertTrue(Jni.await(() -> NativeCore.calls("javaLog").toString()
                .contains("checkPermission hasCameraPermission:false hasMicPermission:false")));
        assertEquals(android.os.Process.myPid(), Jni.call(mHelper, "GetCurrentProcessId"));
    }

    @Test
    public void deviceEventsReachTheNativeCore() throws Exception {
        mHelper.init(mApp, "KEY");
        // All six watchers are started by name through Jni.call before any broadcast is sent.
        for (String watch : new String[]{"watchHDInfo", "watchScreenState", "watchNetwork",
                "watchBluetoothHeadset", "watchHeadset", "watchPhoneCallState"}) {
            Jni.call(mHelper, watch);
        }
        Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("hasMicrophone", true);
        Intent bluetooth = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);

        // Before the libraries load, the screen, headset, network and media broadcasts record
        // nothing; the record holds only a phone state of 0 with an empty number and the Bluetooth
        // connection.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(headset);
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        broadcast(bluetooth);
        assertEquals("[phoneCallStateChanged(0, ), bluetoothHeadsetChanged(true)]", NativeCore.calls().toString());

        // After loading, the two screen-off broadcasts, one before and one after cloud box mode is
        // set, give a single screenStateChanged(false), and the two headset broadcasts give a
        // single headsetChanged(true, true). The off-hook state arrives as 2, with the number
        // "123" not passed on.
        mHelper.meetLibsLoad(true);
        NativeCore.clear();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Jni.call(mHelper, "setBCloudBox", true);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        broadcast(headset);
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
        assertEquals("[screenStateChanged(false), headsetChanged(true, true), networkChanged(), hdInfoChanged(), "
                + "phoneCallStateChanged(2, )]", events());
    }

    @Test
    public void eachPostedMessageRunsOnceUnlessRemoved() throws Exception {
        // Each post is its own message, so three posts give three handleMsg calls once the looper
        // idles.
        for (int i = 0; i < 3; i++) {
            mHelper.postMsgOnMainThread();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, NativeCore.calls("handleMsg").size());

        NativeCore.clear();
        // A message removed before the looper runs never reaches handleMsg.
        mHelper.postMsgOnMainThread();
        mHelper.removeMsgOnMainThread();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeCore.calls("handleMsg").isEmpty());
    }
}
