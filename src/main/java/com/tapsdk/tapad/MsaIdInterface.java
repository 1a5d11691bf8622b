/*
 * Client side of a Binder call to the MSA id service. Proxy wraps the IBinder the service returned
 * and turns each method into one transaction: it writes the interface token, sends a call code and
 * reads the reply. asBinder returns that same IBinder.
 */
package com.tapsdk.tapad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the MSA service app's id service, exposing whether the OAID is supported and the OAID.
 */
public interface MsaIdInterface extends IInterface {
    boolean isSupported() throws RemoteException;

    String getOAID() throws RemoteException;

    abstract class Stub extends Binder implements MsaIdInterface {

        public static final class Proxy implements MsaIdInterface {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean isSupported() throws RemoteException {
                // Both parcels come from the system pool and are recycled in the finally block, so
                // they go back to the pool even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                    // Code +0 queries support, +1 is isDataArrived (not used), +2 returns the OAID.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 0, data, reply, 0);
                    // Rethrows an exception that the service wrote into the reply, before any
                    // result is read.
                    reply.readException();
                    // The service answers with an int, and any nonzero value counts as supported.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getOAID() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, reply, 0);
                    reply.readException();
                    // The OAID string is returned as it was read, with no check here.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
