/*
 * Both ends of a Binder callback interface with four playback notifications, two of which carry an
 * int. The Stub attaches itself under the descriptor, so asInterface returns it directly in the
 * same process, and its onTransact checks the token, reads any int and calls the matching method.
 * For any other binder asInterface returns a Proxy. The Proxy writes the token and argument, sends
 * a blocking transaction and rethrows any exception found in the reply, recycling its parcels in
 * every case. It falls back to a default implementation only when transact returns false and one
 * has been set.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PbCallbacks extends IInterface {

    void onPlay() throws RemoteException;

    void onSeek(int code) throws RemoteException;

    void onReady() throws RemoteException;

    void onVolume(int code) throws RemoteException;

    abstract class Stub extends Binder implements PbCallbacks {

        public Stub() {
            // Without this binding, queryLocalInterface would not find the Stub, and in-process
            // callers would be handed a Proxy around it.
            this.attachInterface(this, "de.selreto.android.sccapi.PbCallbacks");
        }

        public static PbCallbacks getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * A null binder gives null; a local Stub comes back as is; any other binder is wrapped in
         * a new Proxy.
         */
        public static PbCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("de.selreto.android.sccapi.PbCallbacks");
                if (iin != null && iin instanceof PbCallbacks) {
                    return (PbCallbacks) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The same codes as Proxy: 1 onVolume, 2 onSeek, 3 onPlay, 4 onReady.
            switch (code) {
                case 1:
                    data.enforceInterface("de.selreto.android.sccapi.PbCallbacks");
                    // The int is read straight after the token check, in the position where the
                    // Proxy wrote it.
                    this.onVolume(data.readInt());
                    // Writes the empty no-exception header that the caller's readException
                    // expects.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("de.selreto.android.sccapi.PbCallbacks");
                    this.onSeek(data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("de.selreto.android.sccapi.PbCallbacks");
                    this.onPlay();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("de.selreto.android.sccapi.PbCallbacks");
                    this.onReady();
                    reply.writeNoException();
                    return true;
                // Reports this binder's descriptor to a system query, with no token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("de.selreto.android.sccapi.PbCallbacks");
                    return true;
                default:
                    // Codes outside this switch fall to Binder's default handling, which returns
                    // false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder.
            return this;
        }

        private static class Proxy implements PbCallbacks {

            /**
             * Static fallback shared by every PbCallbacks proxy and read through
             * Stub.getDefaultImpl.
             */
            public static PbCallbacks defaultImpl;
            /**
             * Binder that every Proxy transaction targets; asBinder returns it as well.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onPlay() throws RemoteException {
                // Pooled parcels must go back through recycle, which the finally block does even
                // when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.PbCallbacks");
                    // Codes must match the receiving side: onVolume 1, onSeek 2, onPlay 3, onReady
                    // 4. The default implementation runs only if transact returns false and one is
                    // set.
                    if (!this.remote.transact(3, data, reply, 0) && PbCallbacks.Stub.getDefaultImpl() != null) {
                        PbCallbacks.Stub.getDefaultImpl().onPlay();
                        return;
                    }

                    // Rethrows an exception that the receiver wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onSeek(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.PbCallbacks");
                    // The int follows the token, where case 2 reads it.
                    data.writeInt(code);
                    // Flags 0 makes this a blocking call; the fallback receives the same int.
                    if (!this.remote.transact(2, data, reply, 0) && PbCallbacks.Stub.getDefaultImpl() != null) {
                        PbCallbacks.Stub.getDefaultImpl().onSeek(code);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.PbCallbacks");
                    // Sends onReady with no argument beyond the token.
                    if (!this.remote.transact(4, data, reply, 0) && PbCallbacks.Stub.getDefaultImpl() != null) {
                        PbCallbacks.Stub.getDefaultImpl().onReady();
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
                // Returns the remote binder, not this wrapper.
                return this.remote;
            }

            @Override
            public void onVolume(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("de.selreto.android.sccapi.PbCallbacks");
                    // The value is written after the token so that case 1 reads it in the same
                    // position.
                    data.writeInt(code);
                    if (!this.remote.transact(1, data, reply, 0) && PbCallbacks.Stub.getDefaultImpl() != null) {
                        PbCallbacks.Stub.getDefaultImpl().onVolume(code);
                        return;
                    }

                    // Returns normally when the receiver wrote no exception.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
