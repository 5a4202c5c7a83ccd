/*
 * Runs whole sessions through AppHost and checks them from outside the app: the notification, the
 * status text, the start button, toasts, and an RfbViewer that connects over loopback to the port
 * freePort stored. Each test takes a fresh port, launches VncActivity, and either calls
 * startSession or walks the start dialogs itself. reset runs after every test, because SccService
 * and LvWrapper are queried and driven through static calls that outlive one test. Time-based
 * behaviour is tested by moving the main looper's clock with idleFor rather than by waiting.
 */
package de.selreto.android.avnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Button;
import android.widget.TextView;

import de.selreto.android.avnc.activity.VncActivity;
import de.selreto.android.avnc.lib.LvWrapper;
import de.selreto.android.scclib.etc.AcService;
import de.selreto.android.scclib.etc.ProjectionHelper;
import de.selreto.android.scclib.etc.SccService;
import de.selreto.android.scclib.v.VncOverlayService;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void reset() {
        AppHost.reset();
    }

    @Test
    public void startedSessionServesAViewerAndStops() throws Exception {
        int port = AppHost.freePort();
        VncActivity activity = AppHost.launch().get();
        AppHost.startSession(activity);

        assertTrue(SccService.isServerRunning());
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4361);
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("VNC server is running on: "));
        TextView status = activity.findViewById(R.id.connectionStatus);
        // The status starts with "Connected at:" on its own line and ends with ":" and the session
        // port.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Connected at:\n") && status.getText().toString().endsWith(":" + port));
        Button start = activity.findViewById(R.id.startButton);
        assertEquals("Stop", start.getText().toString());

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port)).handshake(null)) {
            assertEquals("Android", viewer.name);
            // The served framebuffer is half the real display in each direction; a 1080x1920
            // display would be served as 540x960.
            assertEquals(metrics.widthPixels / 2, viewer.width);
            assertEquals(metrics.heightPixels / 2, viewer.height);
            assertEquals(viewer.width * viewer.height * 4, viewer.update(4).length);
            // Starting the capture is handed over from the server's thread, so the short sleep
            // lets that post arrive before the looper runs it.
            Thread.sleep(200);
            AppHost.idle();
            // The first client starts the capture: the overlay shows and the activity closes.
            assertNotNull(AppHost.startedService(VncOverlayService.class));
            assertTrue(activity.isFinishing());
        }

        // The same button stops the session, and the asserts straight after rely on the stop
        // having finished within the click.
        start.performClick();
        assertFalse(SccService.isServerRunning());
        assertEquals("Start", start.getText().toString());
        assertEquals(activity.getString(R.string.msg_disconnected), status.getText().toString());
    }

    @Test
    public void startOnATakenPortStaysDisconnected() throws Exception {
        int port = AppHost.freePort();
        VncActivity activity = AppHost.launch().get();
        // The port stays taken through the whole start chain and is freed only after it, so the
        // server's bind fails.
        try (ServerSocket taken = new ServerSocket(port)) {
            AppHost.startSession(activity);
        }
        assertFalse(SccService.isServerRunning());
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4361);
        assertEquals("VNC server not connected", shadowOf(notification).getContentText().toString());
        assertEquals(activity.getString(R.string.msg_disconnected), ((TextView) activity.findViewById(R.id.connectionStatus)).getText().toString());
    }

    @Test
    public void destroyedServiceReleasesTheWakeLockAndThePort() throws Exception {
        int port = AppHost.freePort();
        AppHost.startSession(AppHost.launch().get());
        // A running session holds a wake lock, and destroying the service has to release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppHost.service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The listener thread lets go of the port as it leaves accept, just after the close.
        ServerSocket free = null;
        // Retries for up to about 2 s (100 tries of 20 ms) before calling the port still taken.
        for (int attempt = 0; attempt < 100 && free == null; attempt++) {
            try {
                free = new ServerSocket(port);
            } catch (BindException e) {
                Thread.sleep(20);
            }
        }
        assertNotNull("the port is still taken", free);
        free.close();
    }

    @Test
    public void startChainStopsWithoutNetworkOrOnMobileCancelAndSkipsATickedDemoNotice() throws Exception {
        AppHost.freePort();
        VncActivity activity = AppHost.launch().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog after the accessibility prompt is the no-connection
        // one, and the chain stops there.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.startButton).performClick();
        AppHost.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.tit_no_connection), shadowOf(AppHost.latestDialog()).getTitle());

        // A connected mobile network brings up the data warning, and cancelling it ends the chain
        // with a toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.findViewById(R.id.startButton).performClick();
        AppHost.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.tit_mobile_data_warning), shadowOf(AppHost.latestDialog()).getTitle());
        AppHost.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.msg_action_cancelled), ShadowToast.getTextOfLatestToast());

        // The demo notice's box ticked: the next start goes on without it.
        activity.findViewById(R.id.startButton).performClick();
        AppHost.click(DialogInterface.BUTTON_NEGATIVE);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) shadowOf(AppHost.latestDialog()).getView()).setChecked(true);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        // Ticking the notice and continuing starts SccService. On the next start, three answers
        // are enough and the start already carries AUTO_START, which shows the notice was skipped.
        assertNotNull(AppHost.startedService(SccService.class));
        activity.findViewById(R.id.startButton).performClick();
        AppHost.click(DialogInterface.BUTTON_NEGATIVE);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.startedService(SccService.class).hasExtra("AUTO_START"));
    }

    @Test
    public void serviceRefusesMobileDataUnlessAllowedForTheStart() throws Exception {
        AppHost.freePort();
        // With the warning turned off in the default preferences, the chain never asks about
        // mobile data, so three answers reach the start. Nothing has allowed mobile data for this
        // start, and the server does not run.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("mobile_data_warning", false).commit();
        VncActivity activity = AppHost.launch().get();
        activity.findViewById(R.id.startButton).performClick();
        AppHost.click(DialogInterface.BUTTON_NEGATIVE);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        AppHost.deliverStart();
        AppHost.answerConsent(true);
        assertFalse(SccService.isServerRunning());

        // After mobile data is allowed through LvWrapper and a new start is made, the same start
        // and consent leave the server running.
        LvWrapper.onMobIntAllowed(true);
        LvWrapper.start(false);
        AppHost.deliverStart();
        AppHost.answerConsent(true);
        assertTrue(SccService.isServerRunning());
    }

    @Test
    public void sessionPasswordAdmitsTheRightViewerOnly() throws Exception {
        int port = AppHost.freePort();
        // With a session password set, the server offers VNC authentication (type 2), so viewers
        // must call handshake with a password.
        ProjectionHelper.getPreferences(AppHost.app()).edit().putString("SESSION_PW", "secret").commit();
        AppHost.startSession(AppHost.launch().get());
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port)).handshake("secret")) {
            assertEquals("Android", viewer.name);
        }
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port))) {
            // The server's reason string comes back as the SecurityException message.
            viewer.handshake("wrong");
            fail("a wrong password was admitted");
        } catch (SecurityException e) {
            assertEquals("Authentication failed", e.getMessage());
        }
    }

    @Test
    public void viewerPixelFormatIsHonoured() throws Exception {
        int port = AppHost.freePort();
        AppHost.startSession(AppHost.launch().get());
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port)).handshake(null)) {
            // SetPixelFormat: 16 bpp, depth 16, little endian, true colour, 5-6-5.
            viewer.out.write(new byte[] {0, 0, 0, 0, 16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0});
            // The server must apply the new format before its next update, so the full frame comes
            // back at 2 bytes per pixel.
            assertEquals(viewer.width * viewer.height * 2, viewer.update(2).length);
        }
    }

    @Test
    public void viewerPointerBecomesTapAndSwipe() throws Exception {
        int port = AppHost.freePort();
        AcService accessibility = AppHost.connectAccessibility();
        AppHost.startSession(AppHost.launch().get());
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port)).handshake(null)) {
            // A press and release at one spot make a tap. A press at x 10, a move to 30 and a
            // release at 50 make a swipe.
            viewer.pointer(1, 10, 20);
            viewer.pointer(0, 10, 20);
            viewer.pointer(1, 10, 20);
            viewer.pointer(1, 30, 20);
            viewer.pointer(0, 50, 20);
            // Messages are handled in order, so the answer to this update means all the pointer
            // events have been read.
            viewer.update(4);
            AppHost.waitFor(() -> shadowOf(accessibility).getGesturesDispatched().size() == 2);
        }
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(accessibility).getGesturesDispatched();
        assertEquals(2, gestures.size());
        RectF tap = new RectF();
        gestures.get(0).description().getStroke(0).getPath().computeBounds(tap, true);
        // Viewer coordinates are doubled to screen coordinates because the framebuffer is half the
        // display: (10, 20) becomes (20, 40), and the release at x 50 becomes 100.
        assertEquals(new RectF(20, 40, 20, 40), tap);
        RectF swipe = new RectF();
        gestures.get(1).description().getStroke(0).getPath().computeBounds(swipe, true);
        assertEquals(new RectF(20, 40, 100, 40), swipe);
    }

    @Test
    public void demoSessionStopsAfterTenMinutesAndRecovers() throws Exception {
        AppHost.freePort();
        VncActivity activity = AppHost.launch().get();
        AppHost.startSession(activity);
        ProgressBar progress = activity.findViewById(R.id.timeProgress);
        // The demo countdown runs on a 500-step bar. Halfway through the ten minutes it must be
        // partly filled, and at the end the session stops.
        assertEquals(500, progress.getMax());
        assertFalse(LvWrapper.ready());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(progress.getProgress() < 500 && progress.getProgress() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(SccService.isServerRunning());
        assertEquals("Start", ((Button) activity.findViewById(R.id.startButton)).getText().toString());
        assertFalse(LvWrapper.ready());
        // Five minutes after the stop, LvWrapper.ready turns true again and SccService reports an
        // active session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(LvWrapper.ready());
        assertTrue(SccService.isSessionActive());
    }

    @Test
    public void changedAddressStopsAnUnlicensedSession() throws Exception {
        AppHost.freePort();
        // With this preference on, the connectivity broadcast makes the service compare its stored
        // address with the device's.
        ProjectionHelper.getPreferences(AppHost.app()).edit().putBoolean("RESTART_ON_IP_CHANGE", true).commit();
        AppHost.startSession(AppHost.launch().get());
        // The device's address changes under the running server.
        Field address = SccService.class.getDeclaredField("ipAddress");
        address.setAccessible(true);
        address.set(AppHost.service.get(), "203.0.113.9");
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertFalse(SccService.isServerRunning());
    }

    @Test
    public void lostNetworkStopsTheSession() throws Exception {
        AppHost.freePort();
        ProjectionHelper.getPreferences(AppHost.app()).edit().putBoolean("RESTART_ON_IP_CHANGE", true).commit();
        VncActivity activity = AppHost.launch().get();
        AppHost.startSession(activity);
        // With no active network, the broadcast stops the session and shows the lost-network
        // toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertFalse(SccService.isServerRunning());
        assertEquals(activity.getString(R.string.msg_net_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.msg_disconnected), ((TextView) activity.findViewById(R.id.connectionStatus)).getText().toString());
    }

    @Test
    public void rotationTurnsTheFramebuffer() throws Exception {
        int port = AppHost.freePort();
        VncActivity activity = AppHost.launch().get();
        AppHost.startSession(activity);
        int width;
        int height;
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port)).handshake(null)) {
            width = viewer.width;
            height = viewer.height;
            viewer.update(4);
            // Waiting for the overlay ensures the capture has started before the display is
            // rotated.
            AppHost.waitFor(() -> AppHost.startedService(VncOverlayService.class) != null);
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            AppHost.idle();
        }
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port)).handshake(null)) {
            // A new viewer reads the framebuffer with width and height swapped after the 90-degree
            // turn.
            assertEquals(height, viewer.width);
            assertEquals(width, viewer.height);
        }
    }

    @Test
    public void reverseConnectionReachesAListeningViewer() throws Exception {
        AppHost.freePort();
        VncActivity activity = AppHost.launch().get();
        AppHost.startSession(activity);
        int nobodyListening;
        // The socket closes at once, leaving a port with nobody listening, so the reverse
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            nobodyListening = closed.getLocalPort();
        }
        connectReverse(activity, nobodyListening);
        // The view-only toast of the start is shown already; the refusal comes from another thread.
        AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("refused"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        TextView status = activity.findViewById(R.id.connectionStatus);
        // A refused reverse connection leaves the local session running and the button still
        // offering stop.
        assertTrue(status.getText().toString().startsWith("Connected at:"));
        assertEquals(activity.getString(R.string.button_stop), ((Button) activity.findViewById(R.id.startButton)).getText().toString());
        try (ServerSocket listening = new ServerSocket(0)) {
            connectReverse(activity, listening.getLocalPort());
            // The app connects out to this socket, and the viewer side then runs the same
            // handshake, with the server speaking first.
            listening.setSoTimeout(10000);
            try (RfbViewer viewer = new RfbViewer(listening.accept()).handshake(null)) {
                assertEquals("Android", viewer.name);
            }
        }
    }

    /**
     * The reverse-connection dialog's view is a LinearLayout with the host field first and the
     * port field second.
     */
    private static void connectReverse(VncActivity activity, int port) {
        shadowOf(activity).clickMenuItem(R.id.action_reverse_connection);
        AppHost.idle();
        LinearLayout fields = (LinearLayout) shadowOf(AppHost.latestDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("127.0.0.1");
        ((EditText) fields.getChildAt(1)).setText(String.valueOf(port));
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
    }
}
