/*
 * Binder client side of a connection callback interface with five notifications. asInterface turns
 * an IBinder into a ConnectedCallback: it returns the in-process object registered under the
 * descriptor string, or else wraps the binder in a Proxy. Each Proxy method writes the descriptor
 * token and any argument, then sends a fixed transaction code and waits for the reply. It then
 * rethrows any exception the far side wrote. When transact reports the call as unhandled and a
 * default implementation is set, the call goes to that object instead; parcels are taken per call
 * and recycled in finally.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectedCallback extends IInterface {

    void onDisconnected() throws RemoteException;

    void onAuthenticated() throws RemoteException;

    void onMessage(String message) throws RemoteException;

    void onConnected() throws RemoteException;

    void onTimeout() throws RemoteException;

    /**
     * Stub is abstract and here supplies only the static helpers, so a concrete subclass must
     * provide the five callbacks and asBinder.
     */
    abstract class Stub extends Binder implements ConnectedCallback {

        /**
         * Returns the fallback object that Proxy methods use when transact returns false; it stays
         * null until Proxy.defaultImpl is assigned.
         */
        public static ConnectedCallback getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * A null binder gives null. A binder in the same process that holds an object under this
         * descriptor yields that object, so calls run directly without parcels; any other binder
         * is wrapped in a new Proxy on every call.
         */
        public static ConnectedCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("de.selreto.android.sccapi.ConnectedCallback");
                if (iin != null && iin instanceof ConnectedCallback) {
                    return (ConnectedCallback) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        private static class Proxy implements ConnectedCallback {

            /**
             * Static, so one fallback is shared by every Proxy of this interface and read through
             * Stub.getDefaultImpl.
             */
            public static ConnectedCallback defaultImpl;
            /**
             * Target of every transaction, and also what asBinder returns.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onDisconnected() throws RemoteException {
                // Both parcels come from the pool and must go back through recycle in the finally
                // block, even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must be written before any argument, because the receiving side
                    // checks it first.
                    data.writeInterfaceToken("de.selreto.android.sccapi.ConnectedCallback");
                    // Code 3 means onDisconnected, and flags 0 makes the call block until the
                    // reply arrives. If transact returns false and no default is set, execution
                    // goes on to readException.
                    if (!this.remote.transact(3, data, reply, 0) && ConnectedCallback.Stub.getDefaultImpl() != null) {
                        ConnectedCallback.Stub.getDefaultImpl().onDisconnected();
                        return;
                    }

                    // Rethrows an exception the remote side recorded in the reply; if that side
                    // wrote no exception, this returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAuthenticated() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.ConnectedCallback");
                    // Code 4 means onAuthenticated.
                    if (!this.remote.transact(4, data, reply, 0) && ConnectedCallback.Stub.getDefaultImpl() != null) {
                        ConnectedCallback.Stub.getDefaultImpl().onAuthenticated();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this wrapper, so writing this callback into
                // another Parcel passes the original binder along.
                return this.remote;
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.ConnectedCallback");
                    // The string follows the token, and the receiver must read in the same order;
                    // a null message is written as a null string.
                    data.writeString(message);
                    // Code 2 means onMessage; the fallback gets the same message object.
                    if (!this.remote.transact(2, data, reply, 0) && ConnectedCallback.Stub.getDefaultImpl() != null) {
                        ConnectedCallback.Stub.getDefaultImpl().onMessage(message);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.ConnectedCallback");
                    // Code 1 means onConnected.
                    if (!this.remote.transact(1, data, reply, 0) && ConnectedCallback.Stub.getDefaultImpl() != null) {
                        ConnectedCallback.Stub.getDefaultImpl().onConnected();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onTimeout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.ConnectedCallback");
                    // Code 5 means onTimeout.
                    if (!this.remote.transact(5, data, reply, 0) && ConnectedCallback.Stub.getDefaultImpl() != null) {
                        ConnectedCallback.Stub.getDefaultImpl().onTimeout();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
