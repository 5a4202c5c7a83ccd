/*
 * Binder-style callback interface with a single notification that carries no data.
 */
package app.remote;

import android.os.IInterface;

/**
 * Told when the framebuffer sharing ends by itself.
 */
public interface StopCallback extends IInterface {

    void onStop();
}
