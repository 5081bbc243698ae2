package com.norravo.screencapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user for screen capture with the intent ScreenCapture hands over, and passes the
 * answer back to it.
 */
public class PermissionActivity extends Activity {

    static Intent mScreenCaptureIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(mScreenCaptureIntent, ScreenCapture.REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenCapture.getInstance().onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
