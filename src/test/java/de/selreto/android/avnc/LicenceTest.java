/*
 * Checks VncActivity's licence jobs against LicenseServerStub, which runs on a port the OS picks.
 * Its address reaches the app through a system property that is set before each test and cleared
 * after it. Tests pick menu items and answer dialogs as a user would, answer the account picker
 * with receiveResult, and then use awaitMessage to wait until the progress dialog gives way to the
 * result dialog. Its message is compared with the app's error strings. State is set up and checked
 * by writing and reading the licence store directly under its keys.
 */
package de.selreto.android.avnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import de.selreto.android.avnc.activity.VncActivity;
import de.selreto.android.scclib.etc.Launcher;
import de.selreto.android.stubs.LicenseServerStub;

import app.remote.LicensingCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The licence jobs against the licence server stand-in, which refuses everything.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private HttpServer licenceServer;

    @Before
    public void startLicenceServer() throws Exception {
        licenceServer = LicenseServerStub.start(0);
        System.setProperty("avnc.license.url", "http://127.0.0.1:" + licenceServer.getAddress().getPort() + "/");
    }

    @After
    public void stopLicenceServer() {
        licenceServer.stop(0);
        // Clearing the property keeps this stopped server's address out of later tests; reset ends
        // whatever the launches started.
        System.clearProperty("avnc.license.url");
        AppHost.reset();
    }

    /** The licence store, as the licence client keeps it. */
    private static SharedPreferences licenceStore() {
        // The store lives in device-protected storage, so the app's ordinary context would open a
        // different file of the same name.
        return AppHost.app().createDeviceProtectedStorageContext().getSharedPreferences("AV45NC9VL", 0);
    }

    private static void storeUser() {
        // Base64.DEFAULT appends a line break to the encoded text.
        licenceStore().edit().putString("A3NTN4M3", Base64.encodeToString("user@host.test".getBytes(), Base64.DEFAULT)).commit();
    }

    private static String awaitMessage() throws InterruptedException {
        // The wait ends when the latest dialog is no longer a ProgressDialog, which means the job
        // has shown its answer. After a 10 s timeout the progress dialog's message comes back
        // instead, and the caller's assertion fails showing it.
        AppHost.waitFor(() -> !(AppHost.latestDialog() instanceof ProgressDialog));
        return shadowOf(AppHost.latestDialog()).getMessage().toString();
    }

    @Test
    public void registeringAPickedAccountEndsInTheServersRefusal() throws Exception {
        VncActivity activity = AppHost.launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_purchase);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, picker.requestCode);
        // authAccount is AccountManager's key for the chosen account name, as an account picker
        // returns it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@host.test"));
        assertEquals(activity.getString(R.string.error_voucher_no_match), awaitMessage());
    }

    @Test
    public void registeringATypedAddressWithTheServerDownTellsSo() throws Exception {
        // With the stub stopped before launch the request cannot connect, so the test expects a
        // communication error rather than a refusal.
        licenceServer.stop(0);
        VncActivity activity = AppHost.launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_purchase);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the picker leads to a dialog that offers typing an address; the one after it
        // holds an EditText as its view.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        ((EditText) shadowOf(AppHost.latestDialog()).getView()).setText("user@host.test");
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_server_communication), awaitMessage());
    }

    @Test
    public void startupCheckDropsTheStoredLicence() throws Exception {
        storeUser();
        // Fills the store with a stored licence that the refusing stub will reject during the
        // startup check.
        licenceStore().edit().putString("FU4F4N8B", "Y29kZQ==").putString("DD9087TR", "b").putString("LB434trE", "c").commit();
        AppHost.launch();
        // Waits up to 10 s for the key to go; the asserts below then fail if it never went, and
        // they also check the second key.
        AppHost.waitFor(() -> !licenceStore().contains("FU4F4N8B"));
        assertFalse(licenceStore().contains("FU4F4N8B"));
        assertFalse(licenceStore().contains("DD9087TR"));
    }

    @Test
    public void unregisteringShowsTheServersAnswer() throws Exception {
        VncActivity activity = AppHost.launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_unregister);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        // With no stored user the job fails before it reaches the server; once a user is stored,
        // the second attempt gets the server's refusal.
        assertEquals(activity.getString(R.string.error_data_processing), awaitMessage());

        storeUser();
        shadowOf(activity).clickMenuItem(R.id.action_unregister);
        AppHost.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_server_information), awaitMessage());
    }

    @Test
    public void nothingStoredIsDenied() throws Exception {
        final List<String> answers = new ArrayList<>();
        // The answers are checked right after the call returns without any waiting, so
        // checkLicense must deliver exactly one callback, onDenied, before it returns.
        Launcher.checkLicense(AppHost.app(), new LicensingCallbacks.Stub() {
            @Override public void onLicensed() { answers.add("licensed"); }
            @Override public void onDenied() { answers.add("denied"); }
            @Override public void onResult(int code) { answers.add("result"); }
            @Override public void onExpired() { answers.add("expired"); }
            @Override public void onFinished() { answers.add("finished"); }
            @Override public void onError() { answers.add("error"); }
        });
        assertEquals(List.of("denied"), answers);
    }
}
