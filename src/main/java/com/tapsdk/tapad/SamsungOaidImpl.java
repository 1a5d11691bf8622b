package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;

/**
 * Implementation of OAID supplier for Samsung devices.
 * Retrieves the OAID via IDeviceIdService binder service.
 */
public final class SamsungOaidImpl implements IOAID {
    public final Context context;

    /**
     * Constructor for SamsungOaidImpl.
     *
     * @param context Application context
     */
    public SamsungOaidImpl(Context context) {
        this.context = context;
    }

    /**
     * Checks if Samsung OAID service are supported on this device.
     *
     * @throws OaidException if not supported
     */
    @Override
    public void supported() {
        try {
            // Check if Samsung OAID service package exists
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.samsung.android.deviceidservice", 0);
            if (pi == null) {
                throw new OaidException("com.samsung.android.deviceidservice package not found");
            }
        } catch (Throwable t) {
            throw new OaidException(t);
        }
    }

    /**
     * Initiates OAID retrieval for Samsung via IDeviceIdService.
     *
     * @param listener Callback receiving the result
     */
    @Override
    public void doGet(IGetter listener) {
        Intent intent = new Intent().setClassName(
            "com.samsung.android.deviceidservice",
            "com.samsung.android.deviceidservice.DeviceIdService"
        );
        // The binder is turned into an OAID by getDeviceIdFromBinder once the service connects.
        // Connection and result delivery go through ServiceBinder.
        ServiceBinder.bind(context, intent, listener, SamsungOaidImpl::getDeviceIdFromBinder);
    }

    /**
     * Retrieves device ID from Samsung binder service.
     *
     * @param service IBinder from service connection
     * @return Device ID (OAID)
     * @throws RemoteException if service call fails
     */
    public static String getDeviceIdFromBinder(IBinder service) throws RemoteException {
        IDeviceIdService deviceIdService;
        if (service == null) {
            deviceIdService = null;
        } else {
            // The local interface exists only when the service runs in this process. Otherwise
            // calls go through a Proxy over the raw binder.
            IInterface localInterface = service.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (localInterface != null && localInterface instanceof IDeviceIdService) {
                deviceIdService = (IDeviceIdService) localInterface;
            } else {
                deviceIdService = new IDeviceIdService.Stub.Proxy(service);
            }
        }
        if (deviceIdService == null) {
            throw new OaidException("IDeviceIdService is null");
        }

        return deviceIdService.getOaid();
    }

    /**
     * Returns the name of this supplier.
     *
     * @return Manufacturer name
     */
    @Override
    public String getName() {
        return "Samsung";
    }
}
