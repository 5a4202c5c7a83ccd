/*
 * Checks that tapping the floating overlay window reopens VncActivity: launching
 * VncOverlayActivity starts VncOverlayService, whose creation adds a VncOverlayWindow to the
 * window manager, and a touch down then up on it must start the main activity.
 */
package de.selreto.android.scclib.v;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.selreto.android.avnc.AppHost;
import de.selreto.android.avnc.activity.VncActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class VncOverlayTest {

    @Test
    public void overlayTapOpensTheMainActivity() {
        AppHost.launch();
        // Clears the activities started by the launch so the later getNextStartedActivity returns
        // the one started by the tap.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        Robolectric.buildActivity(VncOverlayActivity.class).setup();
        Intent started = AppHost.startedService(VncOverlayService.class);
        // Robolectric records the service start without running the service, so it is created by
        // hand from the recorded intent.
        Robolectric.buildService(VncOverlayService.class, started).create();
        ShadowWindowManagerImpl windowManager = Shadow.extract(AppHost.app().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        // The newest view added to the window manager is taken as the overlay.
        View overlay = views.get(views.size() - 1);
        assertEquals(VncOverlayWindow.class, overlay.getClass());
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(VncActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
