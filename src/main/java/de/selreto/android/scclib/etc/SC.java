package de.selreto.android.scclib.etc;

/**
 * Constants of the screen-capture library.
 */
class SC {

    /** The app's version name, as AndroidManifest.xml gives it. */
    private static final String VERSION = "2.4.0";

    static String getVersion() {
        return VERSION;
    }
}
