package de.selreto.android.avnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import de.selreto.android.avnc.activity.VncActivity;
import de.selreto.android.scclib.etc.SccService;
import de.selreto.android.scclib.v.VncOverlayService;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void stopServer() {
        AppHost.service.get().stopServer(true);
    }

    @Test
    public void startedSessionServesAViewerAndStops() throws Exception {
        int port = AppHost.freePort();
        VncActivity activity = AppHost.launch().get();
        AppHost.startSession(activity);

        assertTrue(SccService.isServerRunning());
        TextView status = activity.findViewById(R.id.connectionStatus);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Connected at:\n") && status.getText().toString().endsWith(":" + port));
        Button start = activity.findViewById(R.id.startButton);
        assertEquals("Stop", start.getText().toString());

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        try (RfbViewer viewer = new RfbViewer(new Socket("127.0.0.1", port)).handshake(null)) {
            assertEquals("Android", viewer.name);
            assertEquals(metrics.widthPixels / 2, viewer.width);
            assertEquals(metrics.heightPixels / 2, viewer.height);
            assertEquals(viewer.width * viewer.height * 4, viewer.update(4).length);
            Thread.sleep(200);
            AppHost.idle();
            // The first client starts the capture: the overlay shows and the activity closes.
            assertNotNull(AppHost.startedService(VncOverlayService.class));
            assertTrue(activity.isFinishing());
        }

        start.performClick();
        assertFalse(SccService.isServerRunning());
        assertEquals("Start", start.getText().toString());
        assertEquals(activity.getString(R.string.msg_disconnected), status.getText().toString());
    }
}
