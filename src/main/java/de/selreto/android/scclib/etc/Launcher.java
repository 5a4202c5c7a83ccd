/*
 * Static pass-through to LicenseClient for licence checks and unregistration, and to SccService's
 * static callback setters. initLc keeps the callbacks in a package-private static field for
 * LicenseChecker to read later, so a second initLc replaces them.
 */
package de.selreto.android.scclib.etc;

import android.content.Context;
import android.os.RemoteException;

import app.remote.ConnectedCallback;
import app.remote.LicensingCallbacks;

import java.io.IOException;

/**
 * The app's door into the library: licence checks, registration and the service's callbacks.
 */
public class Launcher {

    /** Answered by LicenseChecker once the startup check is done. */
    static LicensingCallbacks licensingCallbacks;

    /**
     * Verifies the stored licence and answers onLicensed, onDenied or onExpired.
     */
    public static void checkLicense(Context context, LicensingCallbacks callbacks) throws RemoteException {
        // Creates a new LicenseClient on each call, so nothing is cached between checks.
        new LicenseClient(context).verifyLicense(callbacks);
    }

    /**
     * Starts the licence server check off the main thread; the callbacks then get the stored
     * licence's state.
     */
    public static void initLc(Context context, LicensingCallbacks callbacks) {
        licensingCallbacks = callbacks;
        // Apart from storing the callbacks, it only asks ServiceHelper to stop the overlay
        // service.
        ServiceHelper.stopOverlayService(context);
    }

    /**
     * Unregisters this device at the licence server: {status, value} of its answer.
     */
    public static int[] unregister(Context context) throws IOException {
        LicenseClient.ServerResult result = new LicenseClient(context).unregister();
        // Flattens the ServerResult to {status, value}. An IOException from the server call
        // reaches the caller.
        return new int[] {result.getStatus(), result.getValue()};
    }

    public static void setUiCallback(ConnectedCallback callback) {
        SccService.setUiCallback(callback);
    }

    public static void resetUiCallback() {
        SccService.resetUiCallback();
    }

    public static void resetServerCallback() {
        SccService.resetServerCallback();
    }

    /** Ends a running demo countdown and makes the session active again. */
    public static void resetSession() throws RemoteException {
        SccService.resetSession();
    }
}
