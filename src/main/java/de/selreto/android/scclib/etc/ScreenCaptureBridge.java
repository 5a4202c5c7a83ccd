package de.selreto.android.scclib.etc;

import android.content.Context;
import android.content.Intent;

/**
 * Joins the VNC server to the service that runs it, and names the app's main activity.
 */
public class ScreenCaptureBridge {

    private static CaptureCallbacks callbacks;
    private static Context context;
    private static String launchActivity;

    /**
     * What the VNC server tells its service, always on the main thread.
     */
    public interface CaptureCallbacks {

        /** The first client is in. */
        void onConnected();

        /** The first client is in: start the capture. */
        void onStartCapture();

        /** The last client left: stop the capture. */
        void onStopCapture();

        /** Let go of the capture: projection, keyguard, wake lock and overlay. */
        void onRelease();

        /** The display rotated. */
        void onRotated();
    }

    public static void setCallbacks(CaptureCallbacks callbacks) {
        ScreenCaptureBridge.callbacks = callbacks;
    }

    static CaptureCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Names the activity that the notification and the overlay open.
     */
    public static void setLaunchActivity(Context context, String className) {
        ScreenCaptureBridge.context = context.getApplicationContext();
        launchActivity = className;
    }

    public static Intent createLaunchIntent() {
        return new Intent().setClassName(context, launchActivity);
    }
}
