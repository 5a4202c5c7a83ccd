/*
 * Starts the system screen-capture consent screen from onCreate. When that returns, it passes the
 * MediaProjectionManager and the result to ProjectionHelper's callback, or reports a denial, and
 * then finishes.
 */
package de.selreto.android.scclib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import de.selreto.android.scclib.etc.ProjectionHelper;

/**
 * Asks for the screen-capture consent and hands the answer to ProjectionHelper's callback.
 */
public class ScpActivity extends Activity {

    /**
     * Static, so the setting holds for every later launch until it is changed.
     */
    private static boolean autoStart;
    /**
     * Kept because a granted result is handed over together with the manager that created the
     * consent intent.
     */
    private MediaProjectionManager manager;

    /**
     * With auto-start the app goes back behind the screen it was started over once consent is
     * given.
     */
    public static void setAutoStart(boolean autoStart) {
        ScpActivity.autoStart = autoStart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ProjectionHelper.ProjectionCallback callback = ProjectionHelper.getCallback();
        if (callback != null) {
            // A cancelled or empty result counts as denied. With no callback registered, the
            // answer is dropped.
            if (resultCode == RESULT_OK && data != null)
                callback.onPermissionGranted(manager, data, resultCode);
            else
                callback.onPermissionDenied();
        }
        if (autoStart)
            moveTaskToBack(true);
        finish();
    }
}
