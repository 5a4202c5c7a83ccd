/*
 * Creates a license checker for the context and runs its check.
 */
package de.selreto.android.scclib.etc;

import android.content.Context;

class ServiceHelper {

  static void stopOverlayService(Context context) {
    LicenseFactory.create(context).checkLicense();
  }
}
