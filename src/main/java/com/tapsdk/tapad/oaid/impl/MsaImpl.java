/*
 * Fetches the OAID through the MSA SDK, found by reflection, with a fallback that binds the MSA
 * system service over AIDL. doGet starts the reflection path on a single daemon thread. A second
 * daemon scheduler starts the AIDL path after 1.5 s if no result has arrived, and reports a
 * timeout error after 9 s. The reflection path loads and caches the SDK classes in fields
 * (prepareMSASDK), configures a certificate when the SDK offers InitCert, then calls InitSdk with
 * a proxy listener whose callbacks come back here through MsaInvocationHandler. A OnceGetter
 * shared by all paths lets only the first result or error reach the caller.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IInterface;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.tapsdk.tapad.MsaException;
import com.tapsdk.tapad.MsaIdInterface;
import com.tapsdk.tapad.ServiceBinder;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class MsaImpl implements IOAID {

    private static final String TAG = "MsaImpl";

    /**
     * OAID 获取的总超时时间（毫秒）
     */
    private static final long DEFAULT_TOTAL_TIMEOUT_MS = 9_000L;

    /**
     * 反射启动失败/卡住时，延迟触发 AIDL fallback
     */
    private static final long DEFAULT_AIDL_FALLBACK_DELAY_MS = 1_500L;

    /**
     * 专用串行执行器
     */
    private static final ExecutorService MSA_EXECUTOR =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "TapAd-MSA");
                    thread.setDaemon(true);
                    // 降低 MSA 线程优先级
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });

    /** 无效的 OAID 值 */
    private static final List<String> INVALID_OAID_LIST = Arrays.asList(
            "00000000-0000-0000-0000-000000000000",
            "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF",
            ""
    );

    private final Context context;
    /**
     * Filled by prepareMSASDK; jLibrary is set only for the second and third interface layouts,
     * and loadCertMethod stays null when the SDK has no InitCert, which checkCertificate treats as
     * no certificate needed.
     */
    private Class<?> midSDKHelper;
    private Class<?> identifyListener;
    private Class<?> idSupplier;
    private Class<?> jLibrary;
    private Method loadCertMethod;

    public MsaImpl(Context context) {
        this.context = context;
    }

    /**
     * 轻量握手：只检查 MSA 包是否存在，不做完整调用链；检查失败不阻断后续流程
     */
    private void lightHandshake() {
        // The lookup throws when the package is absent, and every exception, including the one
        // thrown here, is swallowed, so this step never stops supported() from going on to
        // prepareMSASDK.
        try {
            if (context.getPackageManager().getPackageInfo("com.mdid.msa", 0) == null) {
                throw new MsaException("com.mdid.msa package not found");
            }
        } catch (Exception e) {
            // 忽略，继续准备 SDK
        }
    }

    /**
     * 检查并配置证书
     *
     * @return true 证书配置成功或无需配置，false 证书配置失败
     */
    private boolean checkCertificate() {
        if (loadCertMethod == null) {
            // 该版本SDK不需要证书配置
            return true;
        }

        try {
            String certContent = loadPemFromAssetFile();
            if (TextUtils.isEmpty(certContent)) {
                TapADLogger.e("MSA certificate file not found or empty");
                return false;
            }

            // 调用证书配置方法
            Object result = loadCertMethod.invoke(null, context, certContent);
            boolean success = (result != null && (Boolean) result);

            if (!success) {
                TapADLogger.e("MSA certificate configuration failed");
            }

            return success;

        } catch (Exception e) {
            TapADLogger.e("MSA certificate configuration error", e);
            return false;
        }
    }

    /**
     * 通过 AIDL 绑定 MSA 服务获得OAID
     */
    private void doGetByAIDL(IGetter getter) {
        // 启动msa的oaid服务
        startMsaKlService(getter);

        // 绑定流程
        Intent intent = new Intent("com.bun.msa.action.bindto.service");
        intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        intent.putExtra("com.bun.msa.param.pkgname", context.getPackageName());

        // ServiceBinder receives the getter and this lambda, which turns the bound IBinder into an
        // OAID; the MsaException thrown here for a null binder or an unsupported device propagates
        // to ServiceBinder, which invokes the lambda.
        ServiceBinder.bind(context, intent, getter, iBinder -> {
            MsaIdInterface msaId;

            if (iBinder == null) {
                msaId = null;
            } else {
                // A binder in the same process yields its local MsaIdInterface directly; otherwise
                // Stub.Proxy wraps the remote binder so the calls below go over IPC.
                IInterface iInterface = iBinder.queryLocalInterface("com.bun.lib.MsaIdInterface");

                if (iInterface != null && iInterface instanceof MsaIdInterface) {
                    msaId = ((MsaIdInterface) iInterface);
                } else {
                    msaId = new MsaIdInterface.Stub.Proxy(iBinder);
                }
            }

            if (msaId == null) throw new MsaException("MsaIdInterface is null");

            if (!msaId.isSupported()) {
                throw new MsaException("MsaIdInterface#isSupported return false");
            }

            return msaId.getOAID();
        });
    }

    /**
     * 从不同版本的 MSA SDK 回调中统一提取 OAID
     *
     * @param method 回调方法
     * @param args   回调参数
     * @return 提取的 OAID 字符串，如果无法提取则返回 null
     */
    private String extractOAIDFromCallback(Method method, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Two callback shapes are told apart by name: OnSupport(boolean, supplier) reads the OAID
        // only when the first argument is true, and onSupport(supplier) always reads it. Any other
        // method name, such as toString on the proxy, yields null. Example: OnSupport(false, s)
        // returns null, which isValidOAID rejects, so no result is sent.
        String methodName = method.getName();
        String oaid = null;

        if ("OnSupport".equals(methodName)) {
            // 旧版本SDK的回调方法
            if (args != null && args.length > 0 && (boolean) args[0]) {
                // getOAID is looked up on the cached idSupplier class, so prepareMSASDK must have
                // run first.
                Method getOAIDMethod = idSupplier.getDeclaredMethod("getOAID");
                oaid = (String) getOAIDMethod.invoke(args[1]);
            }
        } else if ("onSupport".equals(methodName)) {
            // 新版本SDK的回调方法
            if (args != null && args.length > 0) {
                Method getOAIDMethod = idSupplier.getDeclaredMethod("getOAID");
                oaid = (String) getOAIDMethod.invoke(args[0]);
            }
        }

        return oaid;
    }

    /**
     * 反射调用mdid sdk方法获得OAID
     */
    private void getMSAOAIDByReflection(IGetter getter) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // 1.准备MSA SDK
        if (!prepareMSASDK()) {
            throw new MsaException("MSA SDK prepare failed");
        }

        // 2. 检查并配置证书
        if (!checkCertificate()) {
            throw new MsaException("MSA certificate check failed");
        }

        // MsaInvocationHandler 回调包装
        MsaInvocationHandler invocationHandler = new MsaInvocationHandler(this, getter);

        // 3. 反射调用
        try {
            // 获取方法 InitSdk(Context, boolean, IIdentifierListener)
            Method initSdkMethod = midSDKHelper.getDeclaredMethod("InitSdk", Context.class, boolean.class, identifyListener);

            // 创建代理对象
            Object listenerProxy = Proxy.newProxyInstance(
                    context.getClassLoader(),
                    new Class[]{identifyListener},
                    invocationHandler
            );

            // 反射调用-InitSdk
            Object result = initSdkMethod.invoke(null, context, true, listenerProxy);

            // 处理返回值
            if (result != null) {
                // Only these two codes mean the SDK took the request and will answer through the
                // listener; any other code throws so doGet falls back to AIDL, while a null result
                // is treated as accepted.
                int state = (Integer) result;
                switch (state) {
                    case 1008614:
                    case 1008612:
                        // 通过回调方法异步处理OAID返回，处理逻辑无需在此处进行
                        break;

                    default:
                        throw new MsaException("MSA InitSdk failed with error code: " + state);
                }
            }

        } catch (Exception e) {
            TapADLogger.e( "MsaImpl reflection method error", e);
            // Rethrown so the executor task in doGet can start the AIDL fallback.
            throw e;
        }
    }

    /**
     * 初始化JLibrary（仅新版本SDK需要调用）
     */
    private boolean initJLibrary() {
        // With no JLibrary class there is nothing to initialize and true is returned; otherwise
        // the static InitEntry(Context) must succeed for the SDK to count as prepared.
        if (jLibrary != null) {
            // 静态方法 InitEntry(Context)
            try {
                Method initEntryMethod = jLibrary.getDeclaredMethod("InitEntry", Context.class);
                initEntryMethod.invoke(null, context);
                return  true;
            } catch (Exception e) {
                TapADLogger.e("MSA JLibrary initialization failed", e);
                return false;
            }
        }
        return  true;
    }

    /**
     * 验证OAID是否有效
     * @param oaid 需要验证的OAID字符串
     * @return 如果OAID有效返回true，否则返回false
     */
    private boolean isValidOAID(String oaid) {
        // 1. 判空
        if (TextUtils.isEmpty(oaid)) {
            return false;
        }

        // 2. 传入的oaid为无效
        for (String invalidValue : INVALID_OAID_LIST) {
            // Example: "ffffffff-ffff-ffff-ffff-ffffffffffff" matches the upper-case entry
            // ignoring case and is rejected.
            if (invalidValue.equalsIgnoreCase(oaid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 统一的 MSA 反射回调处理
     */
    private Object onProxyCallback(IGetter getter, Object proxy, Method method, Object[] args) {
        try {
            String oaid = extractOAIDFromCallback(method, args);

            // An invalid or missing OAID sends nothing, so the request then waits for the AIDL
            // fallback timer or the total timeout to end it.
            if (isValidOAID(oaid)) {
                getter.onOAIDGetComplete(oaid);
            }

        } catch (Exception e) {
            TapADLogger.e("MsaImpl callback error", e);
            // On the reflection path this getter is the shared OnceGetter, so an error here ends
            // the request unless a result already arrived.
            getter.onOAIDGetError(new MsaException("MSA callback error: " + e.getMessage()));
        }

        // The listener callbacks return nothing, so null is handed back to the proxy.
        return null;
    }

    /**
     * 从assets文件加载PEM证书内容
     * @return PEM证书字符串，加载失败返回空字符串
     */
    private String loadPemFromAssetFile() {
        try {
            String packageName = context.getPackageName();

            // 证书配置
            String certFileName = packageName + ".cert.pem";
            // 加载证书文件
            InputStream inputStream = context.getAssets().open(certFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            return sb.toString();

        } catch (Exception e) {
        }

        // An empty string makes checkCertificate log and report failure.
        return "";
    }

    /**
     * 准备参数（加载并缓存 SDK 类与方法）
     */
    private boolean prepareMSASDK() {
        // 适配不同版本的 mdid sdk 实现

        // ================ 步骤1: 加载核心接口类 ================
        try {
            // 核心类
            midSDKHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (ClassNotFoundException e1) {
            TapADLogger.e("MSA core class not found");
            return false;
        } catch (Throwable e) {
            TapADLogger.e("MSA core class initialization failed");
            e.printStackTrace();
            return false;
        }

        // ================ 步骤2: 加载证书配置方法（可选） ================
        try {
            // getMethod finds only public methods, including inherited ones; when InitCert is
            // absent loadCertMethod keeps its null.
            loadCertMethod = midSDKHelper.getMethod("InitCert", Context.class, String.class);
        } catch (NoSuchMethodException e) {
            // 如果SDK不存在InitCert方法，则跳过不做处理
        } catch (Throwable e) {
            TapADLogger.e("loadCertMethod find failed");
            e.printStackTrace();
        }

        try {
            // ================ 步骤3: 根据不同 SDK 版本加载相应接口 ================
            identifyListener = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            idSupplier = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            return true;
        } catch (ClassNotFoundException e1) {
            // 继续尝试其他版本的接口
        } catch (Throwable e1) {
            TapADLogger.e("MSA core class initialization failed");
            e1.printStackTrace();
        }

        try {
            // A partial load from an earlier attempt leaves fields set, but each later attempt
            // overwrites them.
            identifyListener = Class.forName("com.bun.supplier.IIdentifierListener");
            idSupplier = Class.forName("com.bun.supplier.IdSupplier");
            jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");

            // 初始化JLibrary
            return initJLibrary();

        } catch (ClassNotFoundException e2) {
            // 继续尝试其他版本的接口
        } catch (Throwable e2) {
            TapADLogger.e("MSA core class initialization failed");
            e2.printStackTrace();
        }

        try {
            // ================ 步骤4: 根据不同 SDK 版本加载相应接口 ================
            identifyListener = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
            idSupplier = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
            jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");

            // 初始化JLibrary
            return initJLibrary();

        } catch (ClassNotFoundException e3) {
            // Reached only when none of the three layouts loads.
            TapADLogger.e("No compatible MSA SDK version found");
            return false;
        } catch (Throwable e4) {
            e4.printStackTrace();
            return false;
        }
    }

    /**
     * 启动 MSA 的 KlService
     */
    private void startMsaKlService(IGetter getter) {
        try {
            Intent intent = new Intent("com.bun.msa.action.start.service");
            intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService");
            intent.putExtra("com.bun.msa.param.pkgname", context.getPackageName());
            // From API 26 a background app cannot use startService, so the foreground variant is
            // used. A failure is only logged: it does not end the request, since the service
            // binding that follows can still give the OAID.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        } catch (Throwable e) {
            TapADLogger.e("MSA KlService start failed", e);
        }
    }

    /**
     * Public entry for MsaInvocationHandler, which lives outside this class and cannot call the
     * private onProxyCallback.
     */
    public Object handleProxyCall(IGetter getter, Object proxy, Method method, Object[] args) {
        return onProxyCallback(getter, proxy, method, args);
    }

    /**
     * compareAndSet lets exactly one of onOAIDGetComplete or onOAIDGetError through across all
     * threads (executor, watchdog, service callbacks); every later call of either kind is dropped.
     * Example: a timeout error at 9 s after a result at 2 s is discarded.
     */
    public static final class OnceGetter implements IGetter {
        public final IGetter target;
        public final AtomicBoolean completed = new AtomicBoolean(false);

        public OnceGetter(IGetter target) {
            this.target = target;
        }

        @Override
        public final void onOAIDGetComplete(String val) {
            if (!completed.compareAndSet(false, true)) return;
            target.onOAIDGetComplete(val);
        }

        @Override
        public final void onOAIDGetError(Exception error) {
            if (!completed.compareAndSet(false, true)) return;
            target.onOAIDGetError(error);
        }
    }

    /**
     * 只转发成功结果，忽略错误回调
     */
    public static final class SuccessOnlyGetter implements IGetter {
        /**
         * Wraps the AIDL path started by the 1.5 s timer, so errors from that path are dropped
         * while the reflection path may still answer, and the total timeout ends the request
         * instead.
         */
        public final OnceGetter target;

        public SuccessOnlyGetter(OnceGetter target) {
            this.target = target;
        }

        @Override
        public final void onOAIDGetComplete(String val) {
            target.onOAIDGetComplete(val);
        }

        @Override
        public final void onOAIDGetError(Exception error) {
            // 错误不向上传递
        }
    }

    /**
     * Kept apart from MSA_EXECUTOR so the timers still fire while the reflection task is blocked
     * on that thread.
     */
    private static final ScheduledExecutorService MSA_WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "TapAd-MSA-Watchdog");
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });

    /**
     * aidlStarted makes the AIDL path run at most once per doGet call even when both the
     * reflection failure and the 1.5 s timer arrive here; a thrown error goes to the given getter,
     * which for the timer is the SuccessOnlyGetter and so is dropped.
     */
    private void tryStartAidlFallback(OnceGetter once, AtomicBoolean aidlStarted, IGetter getter) {
        if (once.completed.get()) return;
        if (!aidlStarted.compareAndSet(false, true)) return;

        try {
            doGetByAIDL(getter);
        } catch (Throwable e) {
            getter.onOAIDGetError(new MsaException(e));
        }
    }

    @Override
    public void doGet(IGetter getter) {
        // All three tasks share once and aidlStarted, created fresh for each call. Example: if
        // reflection throws at 0.2 s, AIDL starts from the executor with its errors reported; if
        // reflection hangs, AIDL starts at 1.5 s with its errors muted; if nothing has completed
        // by 9 s, a timeout error is sent.
        OnceGetter once = new OnceGetter(getter);
        AtomicBoolean aidlStarted = new AtomicBoolean(false);
        IGetter watchdogGetter = new SuccessOnlyGetter(once);

        // 1) 立刻提交反射任务
        MSA_EXECUTOR.execute(() -> {
            try {
                getMSAOAIDByReflection(once);
            } catch (Exception e) {
                TapADLogger.e("MsaImpl reflection path failed, fallback to AIDL", e);
                // Here the AIDL path reports through once, so its errors reach the caller
                // directly.
                tryStartAidlFallback(once, aidlStarted, once);
            }
        });

        // 2) 启动“反射卡住/未回调”兜底定时器（延迟 fallback）
        MSA_WATCHDOG.schedule(() -> {
            if (once.completed.get()) return;
            tryStartAidlFallback(once, aidlStarted, watchdogGetter);
        }, DEFAULT_AIDL_FALLBACK_DELAY_MS, TimeUnit.MILLISECONDS);

        // 3) 总超时兜底
        MSA_WATCHDOG.schedule(() -> {
            if (once.completed.get()) return;
            TapADLogger.e("MsaImpl OAID fetch timeout (" + DEFAULT_TOTAL_TIMEOUT_MS + "ms)");
            once.onOAIDGetError(new MsaException("MSA OAID fetch timeout"));
        }, DEFAULT_TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public String getName() {
        return "MSA";
    }

    @Override
    public void supported() {
        // Signals support by returning normally and lack of it by throwing; a successful prepare
        // also leaves the class fields cached for later doGet calls.
        lightHandshake();
        if (!prepareMSASDK()) {
            throw new MsaException("MSA SDK not available or prepare failed");
        }
    }
}
