/*
 * Shows legal_text under the action_legal title with one OK button that only closes it. It holds
 * no state and needs no arguments.
 */
package de.selreto.android.avnc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import de.selreto.android.avnc.R;

/**
 * A plain text dialog.
 */
public class LegalNoticeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.action_legal).setMessage(R.string.legal_text)
                .setPositiveButton(R.string.button_ok, null).create();
    }
}
