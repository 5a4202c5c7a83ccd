/*
 * Single-method interface for running a licence check; it returns no result.
 */
package de.selreto.android.scclib.etc;

/**
 * A licence check against the licence server.
 */
interface Checker {

    void checkLicense();
}
