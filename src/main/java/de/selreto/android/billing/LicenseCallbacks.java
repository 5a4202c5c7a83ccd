/*
 * Two-method listener. LvWrapper.registerDev forwards onPrepared as onDenied and onFinished as
 * onFinished.
 */
package de.selreto.android.billing;

/**
 * Outcome of a registration: prepared (registered, no licence yet) or finished (licence fetched).
 */
public interface LicenseCallbacks {

    void onPrepared();

    void onFinished();
}
