/*
 * Both ends of a Binder callback interface with six licensing notifications. A Stub subclass
 * registers itself under the descriptor in its constructor, so asInterface in the same process
 * returns it directly. For incoming calls, onTransact maps each code to the matching method. For
 * any other binder asInterface returns a Proxy, which packs the token and any int argument and
 * sends them under the same codes: 1 finished, 2 error, 3 result, 4 licensed, 5 denied, 6 expired.
 * The Proxy hands a call to a default implementation only when transact returns false and one is
 * set.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicensingCallbacks extends IInterface {

    void onLicensed() throws RemoteException;

    void onDenied() throws RemoteException;

    void onResult(int code) throws RemoteException;

    void onExpired() throws RemoteException;

    void onFinished() throws RemoteException;

    void onError() throws RemoteException;

    abstract class Stub extends Binder implements LicensingCallbacks {

        /**
         * Binding the descriptor to this object is what lets queryLocalInterface find it; without
         * it, same-process callers would get a Proxy around their own Stub.
         */
        public Stub() {
            this.attachInterface(this, "de.selreto.android.sccapi.LicensingCallbacks");
        }

        public static LicensingCallbacks getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * A null binder gives null; a local Stub is returned as is; any other binder gets a new
         * Proxy each time.
         */
        public static LicensingCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("de.selreto.android.sccapi.LicensingCallbacks");
                if (iin != null && iin instanceof LicensingCallbacks) {
                    return (LicensingCallbacks) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws if the parcel's token is not this descriptor, so a
                    // parcel built for another interface never reaches the callback.
                    data.enforceInterface("de.selreto.android.sccapi.LicensingCallbacks");
                    this.onFinished();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("de.selreto.android.sccapi.LicensingCallbacks");
                    this.onError();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("de.selreto.android.sccapi.LicensingCallbacks");
                    // Reads the int the Proxy's onResult wrote after the token and passes it on
                    // unchanged.
                    int _arg0 = data.readInt();
                    this.onResult(_arg0);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("de.selreto.android.sccapi.LicensingCallbacks");
                    this.onLicensed();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("de.selreto.android.sccapi.LicensingCallbacks");
                    this.onDenied();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("de.selreto.android.sccapi.LicensingCallbacks");
                    this.onExpired();
                    reply.writeNoException();
                    return true;

                // Answers the system query for this binder's descriptor by writing the string,
                // with no token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("de.selreto.android.sccapi.LicensingCallbacks");
                    return true;
                default:
                    // Any other code goes to Binder's own handling, which returns false for codes
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            // The Stub itself is the binder, unlike the Proxy, which returns the remote one.
            return this;
        }

        private static class Proxy implements LicensingCallbacks {

            /**
             * Static fallback shared by all LicensingCallbacks proxies and read through
             * Stub.getDefaultImpl.
             */
            public static LicensingCallbacks defaultImpl;
            /**
             * Binder that every Proxy transaction targets.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onLicensed() throws RemoteException {
                // Pooled parcels, returned in finally whether or not the call throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.LicensingCallbacks");
                    // Code 4 reaches case 4 in onTransact, which calls onLicensed; flags 0 waits
                    // for the reply.
                    if (!this.remote.transact(4, data, reply, 0) && LicensingCallbacks.Stub.getDefaultImpl() != null) {
                        LicensingCallbacks.Stub.getDefaultImpl().onLicensed();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDenied() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.LicensingCallbacks");
                    // Code 5 reaches onDenied on the receiving side.
                    if (!this.remote.transact(5, data, reply, 0) && LicensingCallbacks.Stub.getDefaultImpl() != null) {
                        LicensingCallbacks.Stub.getDefaultImpl().onDenied();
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
                // Returns the remote binder, so passing this proxy onward passes the original
                // object's binder.
                return this.remote;
            }

            @Override
            public void onResult(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.LicensingCallbacks");
                    // The int follows the token, matching the readInt in case 3.
                    data.writeInt(code);
                    // Code 3 reaches onResult; the fallback receives the same code value.
                    if (!this.remote.transact(3, data, reply, 0) && LicensingCallbacks.Stub.getDefaultImpl() != null) {
                        LicensingCallbacks.Stub.getDefaultImpl().onResult(code);
                        return;
                    }

                    // Rethrows an exception the receiver recorded; it returns normally after
                    // writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onExpired() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.LicensingCallbacks");
                    // Code 6 reaches onExpired.
                    if (!this.remote.transact(6, data, reply, 0) && LicensingCallbacks.Stub.getDefaultImpl() != null) {
                        LicensingCallbacks.Stub.getDefaultImpl().onExpired();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.LicensingCallbacks");
                    // Code 1 reaches onFinished.
                    if (!this.remote.transact(1, data, reply, 0) && LicensingCallbacks.Stub.getDefaultImpl() != null) {
                        LicensingCallbacks.Stub.getDefaultImpl().onFinished();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.LicensingCallbacks");
                    // Code 2 reaches onError.
                    if (!this.remote.transact(2, data, reply, 0) && LicensingCallbacks.Stub.getDefaultImpl() != null) {
                        LicensingCallbacks.Stub.getDefaultImpl().onError();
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
