/*
 * Drives the screen-share permission flow. ScreenCapture starts PermissionActivity, which asks the
 * system with the stored intent and forwards the answer. A grant starts ScreenCaptureService,
 * whose creation shows the foreground notification and reports
 * requestScreenSharePermissionRslt(true). A denial reports false and starts no service. setUp
 * clears ScreenCapture's static instance and mRecordService by reflection, so each test begins
 * without them.
 */
package com.norravo.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.norravo.Jni;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private Application mApp;
    private ScreenCapture mCapture;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Both statics are cleared before getInstance, so the instance built here is new.
        Jni.set(ScreenCapture.class, "mInstance", null);
        Jni.set(ScreenCapture.class, "mRecordService", null);
        NativeCore.clear();
        mCapture = ScreenCapture.getInstance();
        Jni.call(mCapture, "initEnvironment", mApp);
    }

    /** Asks for permission as the native core does; the user answers in the system dialog. */
    private PermissionActivity answer(int resultCode) throws Exception {
        // Idling the main looper lets any work the request posted to the main thread run before
        // the started activity is read.
        Jni.call(mCapture, "requestScreenSharePermission");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from the application context, not from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // create() runs onCreate, which issues the startActivityForResult read on the next line.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, started).create().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenCapture.REQUEST_MEDIA_PROJECTION, asked.requestCode);
        // assertSame proves the exact intent ScreenCapture stored was passed on, not a copy.
        assertSame(PermissionActivity.mScreenCaptureIntent, asked.intent);
        // Delivers the user's answer to onActivityResult, which forwards it to ScreenCapture and
        // then finishes the activity.
        shadowOf(activity).receiveResult(asked.intent, resultCode, new Intent("grant"));
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void grantedPermissionShowsTheNotification() throws Exception {
        answer(Activity.RESULT_OK);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
        // A grant alone reports nothing; the true result arrives only once the service is created.
        assertTrue(NativeCore.calls("requestScreenSharePermissionRslt").isEmpty());

        // mCallback lets the test fill in the notification's title and icon. It is set back to
        // null at the end of the test.
        ScreenCaptureService.mCallback = builder -> builder.setContentTitle("Sharing the screen")
                .setSmallIcon(android.R.drawable.ic_menu_share);
        ScreenCaptureService created = Robolectric.buildService(ScreenCaptureService.class, service).create().get();
        Notification shown = shadowOf(created).getLastForegroundNotification();
        assertEquals("Sharing the screen", shadowOf(shown).getContentTitle());
        assertEquals("[requestScreenSharePermissionRslt(true)]",
                NativeCore.calls("requestScreenSharePermissionRslt").toString());

        // Without a media projection service here the capture cannot start: it fails and releases.
        assertEquals(false, Jni.call(mCapture, "startScreenCapture"));
        assertTrue(shadowOf(created).isStoppedBySelf());
        assertNull(Jni.get(mCapture, "mResultData"));
        ScreenCaptureService.mCallback = null;
    }

    @Test
    public void deniedPermissionStartsNoService() throws Exception {
        answer(Activity.RESULT_CANCELED);
        // A denial starts no service and reports false at once.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals("[requestScreenSharePermissionRslt(false)]",
                NativeCore.calls("requestScreenSharePermissionRslt").toString());
    }
}
