/*
 * Builds a vertical form with a host field and a numeric port field prefilled with 5500. On OK it
 * passes the trimmed values to LvWrapper.connectReverse, which does nothing while the service is
 * unbound. Cancel does nothing.
 */
package de.selreto.android.avnc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.selreto.android.avnc.R;
import de.selreto.android.avnc.lib.LvWrapper;

/**
 * Host and port of a listening viewer, which the running server connects out to.
 */
public class ConnectionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText host = new EditText(getActivity());
        host.setHint(R.string.viewer_host);
        layout.addView(host);
        final EditText port = new EditText(getActivity());
        port.setHint(R.string.session_port);
        port.setText("5500");
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(port);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.action_reverse_connection).setView(layout)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Only the port is parsed here. The host goes through trimmed but
                            // otherwise as typed.
                            LvWrapper.connectReverse(host.getText().toString().trim(), Integer.parseInt(port.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            // Text that isn't an int, such as an empty field or a number beyond
                            // int range, shows error_port as a toast. No connection is tried, and
                            // the dialog still closes.
                            Toast.makeText(host.getContext(), R.string.error_port, Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, null).create();
    }
}
