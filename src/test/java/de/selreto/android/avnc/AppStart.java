/*
 * Runs the whole app against a real network socket so a VNC viewer can connect by hand. The
 * licence stub is started on a port the OS picks, and its address reaches the app through the
 * avnc.license.url property. The port and password are written to the preferences before launch,
 * then AppHost starts the session. The loop keeps the main looper's clock in step with the wall
 * clock until the time runs out or the server stops, and then the server and the stub are shut
 * down.
 */
package de.selreto.android.avnc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.selreto.android.avnc.activity.VncActivity;
import de.selreto.android.scclib.etc.ProjectionHelper;
import de.selreto.android.scclib.etc.SccService;
import de.selreto.android.stubs.LicenseServerStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would: the licence server stand-in, VncActivity, a
 * tap on start with the dialogs and the screen-capture consent answered, then the VNC server
 * serves on this machine for -Davnc.seconds (default 60) on SESSION_PORT (-Davnc.port, default
 * 5901), with the session password -Davnc.password if given. Time runs as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void serve() throws Exception {
        HttpServer licenceServer = LicenseServerStub.start(0);
        System.setProperty("avnc.license.url", "http://127.0.0.1:" + licenceServer.getAddress().getPort() + "/");
        // Both values are committed before launch, so they are in place when the start chain runs.
        ProjectionHelper.getPreferences(AppHost.app()).edit().putInt("SESSION_PORT", Integer.getInteger("avnc.port", 5901))
                .putString("SESSION_PW", System.getProperty("avnc.password", "")).commit();
        VncActivity activity = AppHost.launch().get();
        AppHost.startSession(activity);
        System.out.println(((TextView) activity.findViewById(R.id.connectionStatus)).getText().toString().replace('\n', ' '));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("avnc.seconds", 60);
        // Each pass sleeps 50 ms and moves the looper clock forward 50 ms, so the app's timers
        // fire at their real times. The loop also ends early if the session stops by itself.
        while (System.currentTimeMillis() < end && SccService.isServerRunning()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println(SccService.isServerRunning() ? "Stopping." : "The session ended.");
        AppHost.service.get().stopServer(true);
        licenceServer.stop(0);
    }
}
