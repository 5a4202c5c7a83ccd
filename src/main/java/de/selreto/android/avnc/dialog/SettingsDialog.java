/*
 * Reads the four session values from the preferences that ProjectionHelper.getPreferences returns
 * and shows each in an EditText stacked in a vertical layout. On OK it checks port and scale, then
 * writes all four back in one edit. The hosting activity must implement OnSettingsChangedListener:
 * it gets apply() after a successful save, or onVncError with a message when a number is out of
 * range. Cancel leaves the preferences untouched.
 */
package de.selreto.android.avnc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.selreto.android.avnc.R;
import de.selreto.android.scclib.etc.ProjectionHelper;

/**
 * The session's name, password, port and scale, saved in the Scc preferences for the next start.
 */
public class SettingsDialog extends DialogFragment {

    /**
     * Callbacks to the hosting activity; onVncError receives a message already resolved from
     * string resources.
     */
    public interface OnSettingsChangedListener {

        void apply();

        void onVncError(String message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = ProjectionHelper.getPreferences(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // These defaults apply only when a key was never saved: name Android, empty password, port
        // 5901 and scale 50.
        final EditText name = field(layout, R.string.session_name, prefs.getString("SESSION_NAME", "Android"), InputType.TYPE_CLASS_TEXT);
        final EditText password = field(layout, R.string.session_password, prefs.getString("SESSION_PW", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText port = field(layout, R.string.session_port, String.valueOf(prefs.getInt("SESSION_PORT", 5901)), InputType.TYPE_CLASS_NUMBER);
        final EditText scale = field(layout, R.string.session_scale, String.valueOf(prefs.getInt("SCALE_FACTOR", 50)), InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.action_settings).setView(layout)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast throws ClassCastException if the hosting activity doesn't
                        // implement the listener.
                        OnSettingsChangedListener listener = (OnSettingsChangedListener) getActivity();
                        int portValue = number(port, 1, 65535);
                        int scaleValue = number(scale, 1, 100);
                        // Port is checked first, so when both fields are invalid only the port
                        // error is reported. For example, port "0" gives -1 and error_port, and
                        // nothing is saved.
                        if (portValue < 0) {
                            listener.onVncError(getString(R.string.error_port));
                        } else if (scaleValue < 0) {
                            listener.onVncError(getString(R.string.error_scale));
                        } else {
                            // Name and password are saved untrimmed. An empty password is stored
                            // as an empty string, which LvWrapper.isSessionPasswordSet reads as no
                            // password.
                            prefs.edit().putString("SESSION_NAME", name.getText().toString())
                                    .putString("SESSION_PW", password.getText().toString())
                                    .putInt("SESSION_PORT", portValue).putInt("SCALE_FACTOR", scaleValue).apply();
                            // Runs after the edit. SharedPreferences.apply updates memory at once,
                            // so the listener already reads the new values.
                            listener.apply();
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, null).create();
    }

    /**
     * Each call appends its field to layout, so the call order fixes the order of the form.
     */
    private EditText field(LinearLayout layout, int hint, String value, int inputType) {
        EditText edit = new EditText(getActivity());
        edit.setHint(hint);
        edit.setText(value);
        edit.setInputType(inputType);
        layout.addView(edit);
        return edit;
    }

    /** The field's number if it lies in min..max, else -1. */
    private static int number(EditText edit, int min, int max) {
        try {
            int value = Integer.parseInt(edit.getText().toString().trim());
            // -1 works as the failure mark because every allowed range starts at 1. For example,
            // "101" for scale (1..100) gives -1, while " 42 " is trimmed and gives 42.
            return value >= min && value <= max ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
