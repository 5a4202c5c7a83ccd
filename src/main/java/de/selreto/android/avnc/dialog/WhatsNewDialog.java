package de.selreto.android.avnc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import de.selreto.android.avnc.R;

/**
 * A plain text dialog.
 */
public class WhatsNewDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.tit_whats_new).setMessage(R.string.whats_new_text)
                .setPositiveButton(R.string.button_ok, null).create();
    }
}
