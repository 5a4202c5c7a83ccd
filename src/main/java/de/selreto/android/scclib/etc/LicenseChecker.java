package de.selreto.android.scclib.etc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

/**
 * Runs the licence server check off the main thread, then answers the callbacks that
 * Launcher.initLc registered from the stored licence on the main thread.
 */
class LicenseChecker implements Checker {

    private final Context context;

    LicenseChecker(Context context) {
        this.context = context;
    }

    @Override
    public void checkLicense() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new LicenseClient(context).checkLicense();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (Launcher.licensingCallbacks != null) {
                            try {
                                Launcher.checkLicense(context, Launcher.licensingCallbacks);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, "licence-check").start();
    }
}
