/*
 * Stands in for the Android system and a user so the app can run whole sessions under Robolectric.
 * bindService builds SccService and OverlayService and registers their binders, so the app's own
 * binds resolve to these in-process objects; launch then sets up VncActivity. startSession taps
 * through the start dialogs, hands the queued start intent to the built SccService and answers the
 * capture consent through ScpActivity with a fake projection. The static controllers carry over
 * from one call to the next, so bindService or launch must run before deliverStart, and reset uses
 * them to stop what a test left running. Nothing runs on the main looper until idle is called, so
 * every helper idles after it acts.
 */
package de.selreto.android.avnc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import de.selreto.android.avnc.activity.VncActivity;
import de.selreto.android.avnc.lib.LvWrapper;
import de.selreto.android.scclib.activity.ScpActivity;
import de.selreto.android.scclib.etc.AcService;
import de.selreto.android.scclib.etc.OverlayService;
import de.selreto.android.scclib.etc.ProjectionHelper;
import de.selreto.android.scclib.etc.SccService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part, as a phone would do it: it builds SccService for the bind and the start,
 * answers the screen-capture consent and taps dialog buttons.
 */
public final class AppHost {

    /**
     * Set by the latest bindService call and read by deliverStart, reset and tests; it stays null
     * until bindService or launch has run.
     */
    public static ServiceController<SccService> service;
    /**
     * Set only by connectAccessibility; reset touches it only while AcService reports a
     * connection.
     */
    private static ServiceController<AcService> accessibility;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task already queued on the main looper without moving its clock, so callbacks the
     * app posted have finished before the test looks at the result.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends what a test left running: the session, its countdowns and the accessibility service. */
    public static void reset() {
        // The field is static, so this also stops a service built by an earlier call in the same
        // test.
        if (service != null)
            service.get().stopServer(true);
        LvWrapper.stopPb();
        // The guard keeps tests that never called connectAccessibility away from the field.
        if (AcService.isConnected())
            accessibility.get().onUnbind(new Intent());
        idle();
    }

    /** Turns the app's accessibility service on, as the system does when the user enables it. */
    public static AcService connectAccessibility() throws Exception {
        accessibility = Robolectric.buildService(AcService.class).create();
        // onServiceConnected is protected in AccessibilityService, so reflection is the only way a
        // test can make the call the system would make after binding.
        Method connected = AcService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(accessibility.get());
        return accessibility.get();
    }

    /** Runs the main looper until condition holds, for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once.
        // After 200 rounds of 50 ms the method returns without failing, so callers assert the
        // condition again afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** A free port for the session, stored as SESSION_PORT. */
    public static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port. The socket closes when the try block ends, so the
        // app can bind the port itself; commit writes the preference at once, before the test
        // launches anything.
        try (ServerSocket socket = new ServerSocket(0)) {
            ProjectionHelper.getPreferences(app()).edit().putInt("SESSION_PORT", socket.getLocalPort()).commit();
            return socket.getLocalPort();
        }
    }

    /** Builds SccService and OverlayService and hands their binders to the binds. */
    public static ServiceController<SccService> bindService() {
        // create runs onCreate; onBind(null) returns the binder without needing a bind intent.
        service = Robolectric.buildService(SccService.class).create();
        handBinder(SccService.class, service.get().onBind(null));
        handBinder(OverlayService.class, Robolectric.buildService(OverlayService.class).create().get().onBind(null));
        return service;
    }

    /**
     * Registers the binder as the answer to any bindService whose intent names serviceClass, so
     * the app's ServiceConnection receives the object built here.
     */
    private static void handBinder(Class<?> serviceClass, IBinder binder) {
        ComponentName name = new ComponentName(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
    }

    public static ActivityController<VncActivity> launch() {
        bindService();
        // setup runs create, start, resume and makes the activity visible; the idle that follows
        // runs what those callbacks posted.
        ActivityController<VncActivity> controller = Robolectric.buildActivity(VncActivity.class).setup();
        idle();
        return controller;
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    public static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps start and answers the chain as a user would (accessibility: cancel, mobile data:
     * proceed, no overlay settings: OK, demo notice: continue); then the service starts and the
     * consent is granted.
     */
    public static void startSession(VncActivity activity) {
        // Each click acts on whichever dialog was shown last, so the answers must follow the app's
        // order exactly; a dialog the app skips would shift every later answer onto the wrong
        // dialog.
        activity.findViewById(R.id.startButton).performClick();
        idle();
        click(DialogInterface.BUTTON_NEGATIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        deliverStart();
        answerConsent(true);
    }

    /** Delivers the app's service start (AUTO_START given) to SccService. */
    public static void deliverStart() {
        // Every call takes a fresh intent off the queue, so earlier starts without AUTO_START are
        // passed over. The app must already have queued a start with AUTO_START, because a null
        // from startedService cannot be asked hasExtra.
        Intent started;
        do
            started = startedService(SccService.class);
        while (!started.hasExtra("AUTO_START"));
        // Delivers the intent to onStartCommand with flags 0 and start id 1, the way the system
        // would after startService.
        service.withIntent(started).startCommand(0, 1);
        idle();
    }

    /** The next start (or bind) of the given service, or null. */
    public static Intent startedService(Class<?> serviceClass) {
        // getNextStartedService removes each intent from Robolectric's queue, so starts of other
        // services that are skipped here can't be read by later calls.
        Intent intent;
        do
            intent = shadowOf(app()).getNextStartedService();
        while (intent != null && !serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Answers the screen-capture consent that ScpActivity asks for; granted, with a projection. */
    public static void answerConsent(boolean consent) {
        // Robolectric does not launch started activities by itself, so ScpActivity is built here
        // from the intent the app started. That intent must be the next started activity.
        Intent scp = shadowOf(app()).getNextStartedActivity();
        ActivityController<ScpActivity> controller = Robolectric.buildActivity(ScpActivity.class, scp).setup();
        // The consent screen ScpActivity opens for a result; receiveResult answers it as the
        // system dialog would.
        Intent consentIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The projection goes into the data whether the consent is granted or refused; only the
        // result code differs.
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        shadowOf(controller.get()).receiveResult(consentIntent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    /** The system's side of a granted screen-capture consent. */
    static class Projection extends Binder implements IMediaProjection {

        Projection() {
            attachInterface(this, "android.media.projection.IMediaProjection");
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
