/*
 * Caches the last reported state and progress and renders them as the screen's summary text.
 * Updates may arrive before attach: they are kept and shown once attach supplies the activity and
 * the screen.
 */
package app.settings;

import android.app.Activity;
import android.preference.PreferenceScreen;

/**
 * Shows the latest state and progress on a preference screen, as its summary.
 */
public class PreferenceHelper {

    private Activity activity;
    private PreferenceScreen screen;
    private int state;
    private int progress;

    public void attach(Activity activity, PreferenceScreen screen) {
        this.activity = activity;
        this.screen = screen;
        show();
    }

    public void onStateChanged(int state) {
        this.state = state;
        show();
    }

    public void onProgressChanged(int progress) {
        this.progress = progress;
        show();
    }

    public void onResume() {
        show();
    }

    private void show() {
        // Until attach has run, changes are only stored.
        if (activity == null || screen == null)
            return;
        // Posted to the UI thread because the change methods may be called from any thread. The
        // runnable reads the fields when it runs, so state 2 with progress 40 shows "State 2,
        // progress 40%".
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screen.setSummary("State " + state + ", progress " + progress + "%");
            }
        });
    }
}
