/*
 * Runs a voucher registration off the main thread. onPreExecute shows a progress dialog,
 * doInBackground asks LicenseClient.registerUser for a status code, and onPostExecute dismisses
 * the dialog and turns that code into an error dialog or a listener callback. The dialog field is
 * set in onPreExecute and read in onPostExecute, so the task only works when started through the
 * normal AsyncTask order.
 */
package de.selreto.android.scclib.etc;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.ui.Strings;

import de.selreto.android.billing.LicenseCallbacks;

import java.io.IOException;

public class LicenseCheckTask2 extends AsyncTask<Void, Integer, Integer> {

    /**
     * Held for the whole run because the dialogs, the strings and the LicenseClient built in the
     * background all need it.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private LicenseCallbacks listener;
    private String voucherCode;
    private ProgressDialog progressDialog;


    public LicenseCheckTask2(Context context, final String voucher, LicenseCallbacks listener)
    {
        this.context = context;
        voucherCode = voucher;
        this.listener = listener;
    }


    @Override
    protected Integer doInBackground(Void... voids) {

        // An IOException becomes -1. An IllegalAccessException, which registerUser throws on a
        // non-200 HTTP reply, becomes -2. This lets one switch in onPostExecute handle both
        // transport failures and server statuses.
        try {
            LicenseClient lc = new LicenseClient(context);
            return lc.registerUser(voucherCode);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Integer retVal) {
        progressDialog.dismiss();
        // 0 is a fresh registration and goes to onPrepared. 4 means an existing order was fetched,
        // saved and confirmed, and goes to onFinished. Any code without a case only closes the
        // progress dialog and shows nothing.
        switch (retVal) {

            case -1:
                ErrorDialog.showError(context, context.getString(Strings.error_server_communication));
                break;

            case -2:
                ErrorDialog.showError(context, context.getString(Strings.error_server_information));
                break;

            case -3:
                ErrorDialog.showError(context, context.getString(Strings.error_data_processing));
                break;

            case -4:
                ErrorDialog.showError(context, context.getString(Strings.error_saving_data));
                break;

            case 0:
                listener.onPrepared();
                break;

            case 4:
                listener.onFinished();
                break;

            case -6:
                ErrorDialog.showError(context, context.getString(Strings.error_voucher_no_match));
                break;

            case -7:
                ErrorDialog.showError(context, context.getString(Strings.error_device_not_found));
                break;

            case -8:
                ErrorDialog.showError(context, context.getString(Strings.error_service_not_available));
                break;
        }

    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(
                context,
                context.getString(Strings.license),
                context.getString(Strings.license_preq_check)
        );
    }
}
