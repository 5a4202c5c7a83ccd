/*
 * Keeps a static callback shared across launches. Set it before starting the activity; each
 * creation calls it once and never clears it. The activity then finishes.
 */
package de.selreto.android.scclib.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Brought up by the service to act in the foreground: it runs the permission callback and closes.
 */
public class FrActivity extends Activity {

    private static PermissionCallback permissionCallback;

    public interface PermissionCallback {

        void onResult();
    }

    public static void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (permissionCallback != null)
            permissionCallback.onResult();
        // Finishing inside onCreate means the activity never shows any UI.
        finish();
    }
}
