/*
 * Keeps static state that all its methods share: the application context set by initialize and the
 * SccService instance set once the bind succeeds. Control calls such as stop and connectReverse go
 * to that service object and do nothing while it is null. Status, preference and network calls use
 * the stored context, so initialize must run first. Licence calls go through Launcher and
 * LicenseCheckTask2; their RemoteException or IOException is printed or turned into a status
 * instead of being thrown.
 */
package de.selreto.android.avnc.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import app.remote.ConnectedCallback;
import app.remote.LicensingCallbacks;
import app.remote.PbCallbacks;

import de.selreto.android.billing.LicenseCallbacks;
import de.selreto.android.scclib.etc.AcService;
import de.selreto.android.scclib.etc.Launcher;
import de.selreto.android.scclib.etc.LicenseCheckTask2;
import de.selreto.android.scclib.etc.NetworkUtils;
import de.selreto.android.scclib.etc.ProjectionHelper;
import de.selreto.android.scclib.etc.SccService;
import de.selreto.android.scclib.etc.ScreenCaptureBridge;

import java.io.IOException;

/**
 * The app's facade over the screen-capture library: the bound SccService, the session and the
 * licence.
 */
public class LvWrapper {

    /**
     * Set by initialize; every method that reads preferences or the network, or starts the
     * service, depends on it.
     */
    private static Context context;
    /**
     * Non-null only between a successful bind and a disconnect.
     */
    private static SccService service;

    public interface LvCallbacks {

        void onConnected();

        void onConnectFailed();
    }

    /**
     * Binds SccService and reports through callbacks; names the activity that the notification and
     * the overlay open.
     */
    public static void initialize(Context appContext, String activityClassName, String packageName, final LvCallbacks callbacks) {
        context = appContext;
        // Cleared before binding, so a repeated initialize never keeps a service from an earlier
        // bind.
        service = null;
        ScreenCaptureBridge.setLaunchActivity(appContext, activityClassName);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Only a binder from SccService in this same process is a LocalBinder; any other
                // binder reports onConnectFailed.
                if (binder instanceof SccService.LocalBinder) {
                    service = ((SccService.LocalBinder) binder).getService();
                    callbacks.onConnected();
                } else
                    callbacks.onConnectFailed();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The system calls this when the service's process goes away. ready() and the
                // control calls then see null until a new bind.
                service = null;
            }
        };
        // An explicit component built from packageName, so the bind targets exactly SccService.
        Intent intent = new Intent().setClassName(packageName, SccService.class.getName());
        // A false return means no connection will follow, so the failure is reported right here.
        if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            callbacks.onConnectFailed();
    }

    /**
     * The startup licence check; the activity's licence callbacks then get the result.
     */
    public static <T extends Context & LicensingCallbacks> void initLc(T activity) {
        // The activity serves both as the context and as the callbacks.
        Launcher.initLc(activity, activity);
    }

    /** Answers from the stored licence. */
    public static void queryFv(LicensingCallbacks callbacks) {
        try {
            // A RemoteException is only printed, so in that case the callbacks may never get an
            // answer.
            Launcher.checkLicense(context, callbacks);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void start(boolean autoStart) {
        Intent intent = new Intent(context, SccService.class).putExtra("AUTO_START", autoStart);
        // From Android O on, a service started from the background must use startForegroundService
        // and then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    public static void stop() {
        // stopServer(true) is skipped while the service is unbound.
        if (service != null)
            service.stopServer(true);
    }

    /** Connects the running server out to a viewer listening at host:port. */
    public static void connectReverse(String host, int port) {
        if (service != null)
            service.connectReverse(host, port);
    }

    public static boolean isScRunning() {
        return SccService.isServerRunning();
    }

    /** Bound, and no countdown keeps the session inactive. */
    public static boolean ready() {
        // Needs both conditions: SccService keeps the session flag in static state, which can be
        // set before this wrapper has bound.
        return service != null && SccService.isSessionActive();
    }

    public static boolean isConnected() {
        return NetworkUtils.isConnected(context);
    }

    public static int getNetworkType() {
        return NetworkUtils.getNetworkType(context);
    }

    public static String getIpAddress() {
        return NetworkUtils.getIpAddress(context);
    }

    /** Allows mobile data for the next start. */
    public static void onMobIntAllowed(boolean allowed) {
        SccService.setMobileDataAllowed(allowed);
    }

    /** The accessibility service is on. */
    public static boolean isAcEnabled() {
        return AcService.isConnected();
    }

    public static void registerPbCallbacks(PbCallbacks callbacks) {
        SccService.setServerCallback(callbacks);
    }

    public static void unregisterPbCallbacks() {
        // Launcher.resetServerCallback forwards to SccService.resetServerCallback, which undoes
        // registerPbCallbacks.
        Launcher.resetServerCallback();
    }

    public static void registerConnectionCallback(ConnectedCallback callback) {
        Launcher.setUiCallback(callback);
    }

    public static void unregisterConnectionCallback() {
        Launcher.resetUiCallback();
    }

    /** Ends the demo countdown. */
    public static void stopPb() {
        try {
            Launcher.resetSession();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The demo countdown's length in ms (SccService's idle timer). */
    public static int getTimeLimit() {
        // 600000 ms is 10 minutes. The value is a constant here and is not read from SccService.
        return 600000;
    }

    public static boolean isSessionPasswordSet() {
        // A missing or empty SESSION_PW counts as no password.
        return !ProjectionHelper.getPreferences(context).getString("SESSION_PW", "").isEmpty();
    }

    public static int getSccPreferenceInt(String key, int defaultValue) {
        return ProjectionHelper.getPreferences(context).getInt(key, defaultValue);
    }

    public static void setSccPreferenceBoolean(String key, boolean value) {
        ProjectionHelper.getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Registers the e-mail address at the licence server: a fetched licence answers onFinished,
     * a registration without one onDenied.
     */
    public static <T extends Context & LicensingCallbacks> void registerDev(String email, final T activity) {
        // onPrepared is mapped to onDenied because in that case the device is registered without a
        // licence. The callbacks' methods declare RemoteException, which is only printed.
        new LicenseCheckTask2(activity, email, new LicenseCallbacks() {
            @Override
            public void onPrepared() {
                try {
                    activity.onDenied();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                try {
                    activity.onFinished();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /** {status, value} of the licence server's answer; -8 when it can't be reached. */
    public static int[] unregisterDev() {
        try {
            return Launcher.unregister(context);
        } catch (IOException e) {
            // -8 marks an unreachable server; the second element is then 0.
            return new int[] {-8, 0};
        }
    }

    /** An unregistered device loses the licensed options. */
    public static void handleUnr() {
        // Writes false to each of these five Scc preferences and leaves all other keys alone.
        for (String key : new String[] {"AUTO_START", "AUTO_START_MOBINT", "UNLOCK_SCREEN", "WAKE_UP", "RESTART_ON_IP_CHANGE"})
            setSccPreferenceBoolean(key, false);
    }
}
