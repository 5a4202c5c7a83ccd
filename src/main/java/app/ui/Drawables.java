/*
 * Single-constant holder; the private constructor keeps it from being instantiated.
 */
package app.ui;

import de.selreto.android.avnc.R;

/**
 * Drawable resources that the library code reads without naming the app's R class.
 */
public final class Drawables {

    public static final int ic_alpha = R.drawable.ic_alpha;

    private Drawables() {
    }
}
