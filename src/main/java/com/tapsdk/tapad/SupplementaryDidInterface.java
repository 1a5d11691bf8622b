/*
 * Declares a Binder client interface for a remote identifier service that reports whether it is
 * supported and returns an OAID string. Proxy packs each call into Parcels, sends it to the remote
 * binder and unpacks the reply.
 */
package com.tapsdk.tapad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SupplementaryDidInterface extends IInterface {
    String getOaid() throws RemoteException;

    boolean isSupported() throws RemoteException;

    abstract class SupplementaryDidStub extends Binder implements SupplementaryDidInterface {

        public static final class Proxy implements SupplementaryDidInterface {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final boolean isSupported() throws RemoteException {
                // Each call obtains fresh request and reply parcels and recycles both in finally,
                // whether the transaction succeeds or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor the service checks, or the service
                    // rejects the call.
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    // Offset 0 from FIRST_CALL_TRANSACTION selects isSupported and offset 2
                    // selects getOaid, so these codes must match the service's method order. Flag
                    // 0 makes the call wait for the reply.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 0, data, reply, 0);
                    // readException rethrows any failure the service wrote into the reply, before
                    // a result is read.
                    reply.readException();
                    // Any non-zero int counts as supported.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
