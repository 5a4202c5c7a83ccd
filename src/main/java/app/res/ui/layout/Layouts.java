/*
 * Holds the overlay layout ID that AcService.showOverlay inflates for its accessibility overlay.
 */
package app.res.ui.layout;

import de.selreto.android.avnc.R;

/**
 * Layout resources that the library code inflates without naming the app's R class.
 */
public final class Layouts {

    public static final int overlay = R.layout.overlay;

    private Layouts() {
    }
}
