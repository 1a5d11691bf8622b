package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-ins for the device's OAID services (stubs/): the MSA service app's id service ("msa") and Samsung's device
 * id service ("samsung", which also makes the device a Samsung one), binders that answer the ad SDK's AIDL calls
 * with the OAID the run or a test gives, registered with Robolectric's bind-service shadow.
 */
public final class OaidServices {

    private OaidServices() {
    }

    public static void register(String vendor, String oaid) {
        boolean samsung = vendor.equals("samsung");
        String token = samsung ? "com.samsung.android.deviceidservice.IDeviceIdService" : "com.bun.lib.MsaIdInterface";
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(token);
                reply.writeNoException();
                if (samsung || code == FIRST_CALL_TRANSACTION + 2) {
                    reply.writeString(oaid);
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = samsung
                ? new ComponentName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService")
                : new ComponentName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        PackageInfo info = new PackageInfo();
        info.packageName = name.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        if (samsung) {
            ShadowBuild.setManufacturer("samsung");
        }
    }
}
