/*
 * Checks through Robolectric that four settings options, when asked to turn on, are refused by
 * their change listeners, raise the full-version dialog and stay false in both the checkbox and
 * the ProjectionHelper store, while WAKE_UP may still be turned off.
 */
package de.selreto.android.avnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import de.selreto.android.avnc.activity.SettingsActivity;
import de.selreto.android.scclib.etc.ProjectionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void unlicensedOptionsRefuseEnablingAndAcceptDisabling() {
        AppHost.launch();
        // WAKE_UP is set true in both the default preferences and the ProjectionHelper store
        // before the activity is built, so the final check passes only if the listener itself
        // writes false.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("WAKE_UP", true).commit();
        ProjectionHelper.getPreferences(AppHost.app()).edit().putBoolean("WAKE_UP", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        for (String key : new String[] {"AUTO_START", "AUTO_START_MOBINT", "UNLOCK_SCREEN", "RESTART_ON_IP_CHANGE"}) {
            CheckBoxPreference option = (CheckBoxPreference) settings.findPreference(key);
            // Calling the listener directly with true mimics a user tick; a false return means the
            // checkbox keeps its old, unchecked value.
            assertFalse(key, option.getOnPreferenceChangeListener().onPreferenceChange(option, true));
            assertEquals(settings.getString(R.string.tit_full_version_feature), shadowOf(AppHost.latestDialog()).getTitle());
            assertFalse(key, option.isChecked());
            assertFalse(key, ProjectionHelper.getPreferences(settings).getBoolean(key, false));
        }

        CheckBoxPreference wakeUp = (CheckBoxPreference) settings.findPreference("WAKE_UP");
        assertTrue(wakeUp.getOnPreferenceChangeListener().onPreferenceChange(wakeUp, false));
        assertFalse(ProjectionHelper.getPreferences(settings).getBoolean("WAKE_UP", true));
    }
}
