/*
 * Base for settings fragments: it builds an empty preference screen on create and forwards setup,
 * resume, state and progress events to its own PreferenceHelper.
 */
package app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class BasePreferenceFragment extends PreferenceFragment {

    /**
     * One helper per fragment, created with the instance, so it exists before any lifecycle call.
     */
    private final PreferenceHelper helper = new PreferenceHelper();

    public void onStateChanged(int state) {
        helper.onStateChanged(state);
    }

    public void onProgressChanged(int progress) {
        helper.onProgressChanged(progress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // The screen is installed first so that getPreferenceScreen hands the helper the one just
        // created.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(activity));
        helper.attach(activity, getPreferenceScreen());
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.onResume();
    }

}
