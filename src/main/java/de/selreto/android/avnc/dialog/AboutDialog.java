/*
 * Builds an alert whose message fills the about_text placeholder with the version name read from
 * the package manager. OK only dismisses it.
 */
package de.selreto.android.avnc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.selreto.android.avnc.R;

/**
 * A plain text dialog with the app's version.
 */
public class AboutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.action_about).setMessage(getString(R.string.about_text, version()))
                .setPositiveButton(R.string.button_ok, null).create();
    }

    private String version() {
        try {
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package can't be looked up, the version shows as empty instead of the
            // dialog failing.
            return "";
        }
    }
}
