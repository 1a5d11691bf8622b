package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.os.Process;
import android.view.ViewGroup;
import android.view.ViewRootImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The parts of the device that Robolectric leaves to the host: an accelerometer and a rotation vector sensor, a
 * shake of the phone, the window in front shown while the app is in the foreground, and the surface of each
 * SurfaceView that is on screen (its callbacks hear surfaceCreated).
 */
public final class Device {

    private static final Set<SurfaceHolder.Callback> created = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<ViewRootImpl, Boolean> windows = new WeakHashMap<>();

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The phone has the motion sensors that shake detection uses. */
    public static void start() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    /** The user shakes the phone: the accelerometer reads rest, a jolt of 40 m/s² on each axis, rest. */
    public static void shake() {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] values : new float[][] {{0f, 0f, 9.8f}, {40f, 40f, 49.8f}, {0f, 0f, 9.8f}}) {
            shadowOf(sensors()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
    }

    /**
     * The window of the activity in front is shown while the app is in the foreground (its process importance, as
     * AppHost sets it), and each SurfaceView on it that is shown gets its surface once.
     */
    public static void frame(Activity activity) {
        boolean foreground = true;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == Process.myPid()) {
                foreground = process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        View decor = activity.getWindow().getDecorView();
        ViewRootImpl root = decor.getViewRootImpl();
        if (root != null && !Boolean.valueOf(foreground).equals(windows.put(root, foreground))) {
            try {
                Method dispatch = ViewRootImpl.class.getDeclaredMethod("dispatchAppVisibility", boolean.class);
                dispatch.setAccessible(true);
                dispatch.invoke(root, foreground);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        createSurfaces(decor);
    }

    /** Whether the view's surface exists (a video can draw on it). */
    public static boolean hasSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created.contains(callback)) {
                return true;
            }
        }
        return false;
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                // Each callback hears surfaceCreated once and never surfaceChanged or
                // surfaceDestroyed. Android follows surfaceCreated with surfaceChanged and
                // destroys the surface when the view is hidden or detached.
                if (created.add(callback)) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
