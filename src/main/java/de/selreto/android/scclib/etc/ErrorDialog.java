/*
 * Builds the dialog and shows it at once. context must be an activity, since an alert needs a
 * window token.
 */
package de.selreto.android.scclib.etc;

import android.app.AlertDialog;
import android.content.Context;

import app.ui.Strings;

/**
 * A plain message dialog with an OK button.
 */
public class ErrorDialog {

    public static void showError(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(Strings.button_ok, null).show();
    }
}
