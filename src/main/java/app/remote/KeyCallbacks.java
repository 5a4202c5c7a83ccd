/*
 * Binder client side of a one-method key callback. asInterface yields either the in-process object
 * or a Proxy, and the Proxy's onKeyEvent sends the int code under transaction 1. It falls back to
 * the default implementation only when transact returns false and one is set.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface KeyCallbacks extends IInterface {

    void onKeyEvent(int code) throws RemoteException;

    abstract class Stub extends Binder implements KeyCallbacks {

        public static KeyCallbacks getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        public static KeyCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("de.selreto.android.sccapi.KeyCallbacks");
                // The same object comes back for an in-process binder holding this descriptor, a
                // new Proxy for any other non-null binder.
                return iin != null && iin instanceof KeyCallbacks ? (KeyCallbacks) iin : new Proxy(obj);
            }
        }

        private static class Proxy implements KeyCallbacks {

            /**
             * Static fallback shared by all KeyCallbacks proxies and read through
             * Stub.getDefaultImpl.
             */
            public static KeyCallbacks defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onKeyEvent(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.KeyCallbacks");
                    // The int goes right after the token, where the receiver reads it; its value
                    // is passed on unchanged.
                    data.writeInt(code);
                    if (!this.remote.transact(1, data, reply, 0) && KeyCallbacks.Stub.getDefaultImpl() != null) {
                        KeyCallbacks.Stub.getDefaultImpl().onKeyEvent(code);
                        return;
                    }

                    // Turns an exception recorded by the remote side into a thrown one here.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
