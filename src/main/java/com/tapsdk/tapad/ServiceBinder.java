package com.tapsdk.tapad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.IGetter;

/**
 * Binds an OAID service once, reads the OAID from its binder and unbinds again. The getter gets the OAID, or an
 * error when the bind fails or the service answers nothing.
 */
public final class ServiceBinder {

    /** Reads the OAID from the service's binder. */
    public interface RemoteCall {
        String call(IBinder binder) throws RemoteException;
    }

    private ServiceBinder() {
    }

    public static void bind(Context context, Intent intent, IGetter getter, RemoteCall remoteCall) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    String oaid = remoteCall.call(service);
                    // A null or empty OAID counts as an error.
                    if (TextUtils.isEmpty(oaid)) {
                        throw new OaidException("OAID from " + name + " is empty");
                    }
                    getter.onOAIDGetComplete(oaid);
                } catch (Exception e) {
                    getter.onOAIDGetError(e);
                } finally {
                    try {
                        // Unbinds after the one answer, whether it succeeded or not; unbinding
                        // errors are ignored.
                        context.unbindService(this);
                    } catch (Exception ignored) {
                        // already unbound
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // False means no connection will come, so the getter hears an error at once.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new OaidException("bind " + intent.getComponent() + " failed");
            }
        } catch (Exception e) {
            getter.onOAIDGetError(e);
        }
    }
}
