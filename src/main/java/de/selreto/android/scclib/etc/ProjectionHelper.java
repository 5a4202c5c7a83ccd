package de.selreto.android.scclib.etc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;

/**
 * The library's preferences and the receiver of the screen-capture consent.
 */
public class ProjectionHelper {

    private static ProjectionCallback callback;

    public interface ProjectionCallback {

        void onPermissionGranted(MediaProjectionManager manager, Intent data, int resultCode);

        void onPermissionDenied();
    }

    /**
     * The one preferences file of the screen-capture library (session settings and options).
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("scc_preferences", Context.MODE_PRIVATE);
    }

    public static void setCallback(ProjectionCallback callback) {
        ProjectionHelper.callback = callback;
    }

    public static ProjectionCallback getCallback() {
        return callback;
    }
}
