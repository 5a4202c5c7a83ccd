/*
 * Callback interface for messages meant for the user; extending IInterface lets it cross a Binder.
 */
package app.remote;

import android.os.IInterface;

/**
 * Receives messages worth telling the user, such as I/O errors of the VNC server.
 */
public interface MessageListener extends IInterface {

    void onMessage(String message);
}
