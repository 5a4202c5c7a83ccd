/*
 * Unregisters the device through LvWrapper.unregisterDev on a background thread while a progress
 * dialog is shown, then reports the outcome on the UI thread. onPreExecute creates the dialog that
 * onPostExecute dismisses. Known failure codes become error dialogs, and success is passed to the
 * caller's LicensingCallbacks.onResult.
 */
package de.selreto.android.avnc.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import app.remote.LicensingCallbacks;

import de.selreto.android.avnc.R;
import de.selreto.android.avnc.lib.LvWrapper;
import de.selreto.android.scclib.etc.ErrorDialog;

class UnregisterDeviceTask extends AsyncTask<Void, Integer, Integer> {
    private ProgressDialog pd;

    private int unregisterCount;

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private LicensingCallbacks callback;

    UnregisterDeviceTask(Context context, LicensingCallbacks callback) {
        this.context = context;
        this.callback = callback;
    }

    protected Integer doInBackground(Void... params) {
        // Index 0 is the status passed to onPostExecute. Index 1 is a count kept in
        // unregisterCount for the success case.
        int aResult[] = LvWrapper.unregisterDev();
        unregisterCount = aResult[1];
        return aResult[0];
    }


    protected void onPostExecute(Integer result) {
        pd.dismiss();

        switch (result) {
            case -2: {
                ErrorDialog.showError(context, context.getString(R.string.error_server_information));
                break;
            }
            case -3: {
                ErrorDialog.showError(context, context.getString(R.string.error_data_processing));
                break;
            }
            case -6: {
                ErrorDialog.showError(context, context.getString(R.string.unregister_tilt));
                break;
            }
            case -8: {
                ErrorDialog.showError(context, context.getString(R.string.error_service_not_available));
                break;
            }
            case 0: {
                try {
                    // This reports 7 minus the count; for example, a count of 2 reports 5. A
                    // RemoteException is only printed.
                    callback.onResult(7 - unregisterCount);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
                break;
            }
            // Any other status, including positive ones, just closes the progress dialog, with no
            // message and no callback.
            default: {
            }

        }

    }

    protected void onPreExecute() {
        pd = ProgressDialog.show(context, context.getString(R.string.action_unregister_device), context.getString(R.string.msg_unregistering_device));
    }

}
