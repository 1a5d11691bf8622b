/*
 * Client side of a Binder service: Proxy wraps an IBinder got elsewhere and turns getOaid into one
 * synchronous transaction with the service. Stub holds only the transaction code and the proxy
 * class.
 */
package com.tapsdk.tapad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of Samsung's device id service, which returns the OAID.
 */
public interface IDeviceIdService extends IInterface {
    String getOaid() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdService {

        public static final int TRANSACTION_GET_OAID = IBinder.FIRST_CALL_TRANSACTION;

        public static final class Proxy implements IDeviceIdService {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token goes first so the receiving side can check which
                    // interface the call is meant for.
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    remote.transact(TRANSACTION_GET_OAID, data, reply, 0);
                    // Rethrows on this thread any exception the service wrote into the reply,
                    // before the string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool whether transact returns or throws.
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
