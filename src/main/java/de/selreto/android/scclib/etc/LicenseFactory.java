/*
 * Supplies the package's Checker, always a new LicenseChecker for the given context.
 */
package de.selreto.android.scclib.etc;

import android.content.Context;

class LicenseFactory {

    static Checker create(Context context)
    {
        return new LicenseChecker(context);
    }
}
