/*
 * Checks AndroidTool's network naming against a shadow ConnectivityManager, its command helpers on
 * the host JVM and throwable2String. It also checks that MeetingHelper.logTopProcess reaches the
 * native core as a javaLog call.
 */
package com.norravo.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norravo.Jni;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolTest {
    @Test
    public void networkTypeComesFromTheActiveNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, which maps to "WIFI".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", AndroidTool.getNetworkTypeStr(app));
        // With no active network, the result falls back to "NONE".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", AndroidTool.getNetworkTypeStr(app));
    }

    @Test
    public void commandsRunAndReportTheirOutcome() throws Exception {
        // The command runs in the host's shell. With needResult false, the output is read but
        // dropped.
        assertEquals("hello\n", AndroidTool.execCommand("echo hello", true));
        assertEquals("", AndroidTool.execCommand("echo hello", false));
        // False whether su is missing (exec throws) or the command exits with 3.
        assertFalse(AndroidTool.suCommand("exit 3"));
        assertTrue(AndroidTool.throwable2String(new IllegalStateException("boom"))
                .contains("IllegalStateException: boom\n\tat com.norravo.tool.AndroidToolTest"));

        MeetingHelper helper = MeetingHelper.getInstance();
        helper.meetLibsLoad(true);
        // Calls are cleared after meetLibsLoad, so only what logTopProcess sends is counted.
        // Jni.await allows that call to arrive later.
        NativeCore.clear();
        Jni.call(helper, "logTopProcess");
        assertTrue(Jni.await(() -> !NativeCore.calls("javaLog").isEmpty()));
        assertTrue(NativeCore.calls("javaLog").get(0).args[1].toString().startsWith("current top process:"));
        // The libraries flag is set back off for later tests.
        helper.meetLibsLoad(false);
    }
}
