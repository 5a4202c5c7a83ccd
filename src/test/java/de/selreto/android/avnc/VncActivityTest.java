/*
 * Drives VncActivity through Robolectric: the SccService bind and its effect on the start button
 * and password status, the one-time what's-new fragment, validation in the settings dialog, the
 * help, about and legal dialogs, and the television layout. Most tests start the activity with
 * AppHost.launch and read the newest dialog through AppHost.latestDialog only after AppHost.idle
 * has run the posted work.
 */
package de.selreto.android.avnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.selreto.android.avnc.activity.VncActivity;
import de.selreto.android.scclib.etc.ProjectionHelper;
import de.selreto.android.scclib.etc.SccService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class VncActivityTest {

    /**
     * Runs AppHost.reset after each test, so each test starts from that reset state rather than
     * from an earlier test's launches.
     */
    @After
    public void reset() {
        AppHost.reset();
    }

    @Test
    public void startButtonEnabledAfterServiceConnects() {
        VncActivity activity = AppHost.launch().get();
        Button start = activity.findViewById(R.id.startButton);
        // After a successful bind the start button is drawn from the circle drawable and the
        // password status is visible; the settings test later expects that status to become GONE
        // once a password is saved.
        assertEquals(R.drawable.circle, shadowOf(start.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordStatus).getVisibility());
    }

    @Test
    public void failedBindTellsSo() {
        // Makes Robolectric refuse any bind to SccService; the activity is then built directly
        // rather than through AppHost.launch, and idle lets the failure reach the status text and
        // the disabled button drawable.
        shadowOf(AppHost.app()).declareComponentUnbindable(new ComponentName(AppHost.app(), SccService.class));
        VncActivity activity = Robolectric.buildActivity(VncActivity.class).setup().get();
        AppHost.idle();
        TextView status = activity.findViewById(R.id.passwordStatus);
        assertEquals(activity.getString(R.string.sccservice_failed_connect), status.getText().toString());
        assertEquals(R.drawable.circle_disabled, shadowOf(activity.findViewById(R.id.startButton).getBackground()).getCreatedFromResId());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() {
        VncActivity activity = AppHost.launch().get();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ALPHA_VNC"));
        // The second launch in the same test must not show the ALPHA_VNC fragment again, so the
        // first showing has to be remembered across activity instances.
        activity = AppHost.launch().get();
        assertNull(activity.getFragmentManager().findFragmentByTag("ALPHA_VNC"));
    }

    /**
     * Opens the settings dialog through onSettings(null), idles so it is shown, and returns its
     * content view; callers treat children 0 to 3 as name, password, port and scale, so reordering
     * those fields breaks them.
     */
    private static LinearLayout settingsFields(VncActivity activity) {
        activity.onSettings(null);
        AppHost.idle();
        return (LinearLayout) shadowOf(AppHost.latestDialog()).getView();
    }

    @Test
    public void settingsDialogSavesUsableInputOnly() {
        VncActivity activity = AppHost.launch().get();
        LinearLayout fields = settingsFields(activity);
        ((EditText) fields.getChildAt(0)).setText("Phone");
        ((EditText) fields.getChildAt(1)).setText("secret");
        ((EditText) fields.getChildAt(2)).setText("5902");
        ((EditText) fields.getChildAt(3)).setText("25");
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Phone", ProjectionHelper.getPreferences(activity).getString("SESSION_NAME", null));
        assertEquals(5902, ProjectionHelper.getPreferences(activity).getInt("SESSION_PORT", 0));
        assertEquals(25, ProjectionHelper.getPreferences(activity).getInt("SCALE_FACTOR", 0));
        // With a password now saved, the password status is hidden, the reverse of its visible
        // state after a fresh launch.
        assertEquals(View.GONE, activity.findViewById(R.id.passwordStatus).getVisibility());

        fields = settingsFields(activity);
        ((EditText) fields.getChildAt(2)).setText("70000");
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.vncError), shadowOf(AppHost.latestDialog()).getTitle());
        assertEquals(activity.getString(R.string.error_port), shadowOf(AppHost.latestDialog()).getMessage());
        assertEquals(5902, ProjectionHelper.getPreferences(activity).getInt("SESSION_PORT", 0));
    }

    @Test
    public void helpAboutAndLegalDialogsShow() {
        VncActivity activity = AppHost.launch().get();
        activity.onHelp(null);
        AppHost.idle();
        assertEquals(activity.getString(R.string.help_text), shadowOf(AppHost.latestDialog()).getMessage());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AppHost.idle();
        assertTrue(shadowOf(AppHost.latestDialog()).getMessage().toString().contains("2.4.0"));
        shadowOf(activity).clickMenuItem(R.id.action_legal);
        AppHost.idle();
        assertEquals(activity.getString(R.string.legal_text), shadowOf(AppHost.latestDialog()).getMessage());
    }

    @Test
    public void televisionRoundIconOpensTheMenu() {
        UiModeManager uiMode = (UiModeManager) AppHost.app().getSystemService(Context.UI_MODE_SERVICE);
        // Switching the UI mode to television before launch selects the layout in which roundIcon
        // sits below the action bar and opens a popup menu.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        VncActivity activity = AppHost.launch().get();
        int[] icon = new int[2];
        int[] bar = new int[2];
        View actionBar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar_container", "id", "android"));
        activity.findViewById(R.id.roundIcon).getLocationInWindow(icon);
        actionBar.getLocationInWindow(bar);
        // Index 1 of each location is the y coordinate; for example, a bar at y 0 with height 56
        // requires the icon's top at 56 or lower, so the bar does not cover it.
        assertTrue(icon[1] >= bar[1] + actionBar.getHeight());
        activity.findViewById(R.id.roundIcon).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_purchase).isVisible());
        // The popup's click listener is invoked directly with the about item to mimic choosing it.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_about));
        AppHost.idle();
        assertTrue(shadowOf(AppHost.latestDialog()).getMessage().toString().contains("2.4.0"));
    }
}
