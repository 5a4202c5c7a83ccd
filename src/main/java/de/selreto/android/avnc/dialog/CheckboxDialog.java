/*
 * Keeps its configuration in fields that the setters fill before it is shown. onCreateDialog
 * builds an AlertDialog with a CheckBox as its view and wraps both button listeners with
 * listener(). The wrapper reads the box at click time, so the user's last choice counts. It writes
 * the preference before calling the caller's listener, so that listener already reads the new
 * value through SharedPreferences.
 */
package de.selreto.android.avnc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

/**
 * A notice with a "don't ask again" box: ticked, either button turns its preference off before
 * running the button's listener.
 */
public class CheckboxDialog extends DialogFragment {

    private int messageResId;
    private String prefKey;
    private String title;
    private String message;
    private boolean checked;
    private String positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private String negativeText;
    private DialogInterface.OnClickListener negativeListener;

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setPrefKey(String prefKey) {
        this.prefKey = prefKey;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CheckBox box = new CheckBox(getActivity());
        // The box's label comes from messageResId, not from message. It must be a valid string
        // resource ID, since setText(int) looks it up.
        box.setText(messageResId);
        // checked only sets the initial tick; the saved outcome depends on the box at click time.
        box.setChecked(checked);
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setView(box)
                .setPositiveButton(positiveText, listener(box, positiveListener))
                .setNegativeButton(negativeText, listener(box, negativeListener)).create();
    }

    private DialogInterface.OnClickListener listener(final CheckBox box, final DialogInterface.OnClickListener then) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An unticked box leaves the preference as it is. Only false is ever written here,
                // never true.
                if (box.isChecked())
                    PreferenceManager.getDefaultSharedPreferences(box.getContext()).edit().putBoolean(prefKey, false).apply();
                // A null listener still gets the preference write, and the button then only closes
                // the dialog.
                if (then != null)
                    then.onClick(dialog, which);
            }
        };
    }
}
