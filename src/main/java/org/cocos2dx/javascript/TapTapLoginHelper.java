/*
 * Connects TapTap SDK login and its compliance check to the Cocos JavaScript layer, keeping all
 * state in static fields. loginBegin initialises the SDK on demand, runs the TapTap login, stores
 * the account's ids, profile and MAC credentials, and then starts TapTapCompliance.startup for the
 * compliance user id. The single registered compliance callback moves to the UI thread, where
 * handleComplianceResult decides the outcome. A pass sends the stored profile to
 * LoginBase.taptapLoginOk, EXITED or startup errors retry startup a bounded number of times, and
 * blocking results clear the session and report to JS. Every JS notification is a generated script
 * string evaluated on the GL thread.
 */
package org.cocos2dx.javascript;

import android.text.TextUtils;
import android.util.Log;

import com.guanjun.hhyx.R;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * TapTap 登录 + 防沉迷桥接。
 * <p>
 * 登录成功后须继续调用 {@code TapTapCompliance.startup}，
 * 通过回调后才允许进入游戏，并通知 {@code LoginBase.taptapLoginOk}。
 */
public final class TapTapLoginHelper {

    private static final String TAG = "TapTapLoginHelper";
    /** 防沉迷检测通过 */
    private static final int CODE_LOGIN_SUCCESS = 500;
    /** 防沉迷已退出（EXITED），可重试 startup */
    private static final int CODE_EXITED = 1000;
    /** 需重新登录 */
    private static final int CODE_LOGIN_NEED_RELOGIN = 1001;
    /** 等待中仍有用户时重新启动防沉迷 */
    private static final int CODE_STARTUP_ERROR = 9002;
    /**
     * This code and the two below are handled together as blocking results that clear the session
     * and pass the code to JS.
     */
    private static final int CODE_USER_NOT_REALNAME = 1030;
    private static final int CODE_NOT_IN_PLAYABLE_TIME = 1050;
    private static final int CODE_PLAY_DURATION_LIMIT = 1100;
    /** 配置或网络异常 */
    private static final int CODE_CONFIG_OR_NETWORK_ERROR = 1200;

    /** 防沉迷 EXITED 或 startup 出错后最多重试 startup 的次数 */
    private static final int MAX_COMPLIANCE_RETRY = 2;

    /**
     * Set only after SDK init and callback registration succeed; it stays false when the
     * credentials look like placeholders, so each loginBegin tries init again.
     */
    private static boolean sInitialized;
    /**
     * True from the loginWithScopes call until one of its three callbacks runs; while set, further
     * loginBegin calls are dropped.
     */
    private static boolean sLoggingIn;
    /**
     * Keeps the compliance callback registered once even if init were reached again.
     */
    private static boolean sComplianceCallbackRegistered;
    /**
     * True from startComplianceAfterLogin until a pass, relogin, block or complianceExit; EXITED
     * and startup errors are retried only while it is set.
     */
    private static boolean sAwaitingCompliance;

    /**
     * The profile fields hold the login result between login success and the compliance pass,
     * because JS is only told of success after compliance. They are empty strings rather than null
     * when unset.
     */
    private static String sComplianceUserId = "";
    private static String sLoginObjectId = "";
    private static String sLoginAvatar = "";
    private static String sLoginNickName = "";
    private static String sLoginKid = "";
    private static String sLoginMacKey = "";
    /**
     * Counts retries only, not the first startup call; it is reset by loginBegin and by every
     * terminal compliance outcome.
     */
    private static int sComplianceRetryCount;

    /**
     * No instances; every member is static.
     */
    private TapTapLoginHelper() {
    }

    /** 初始化 TapTap SDK（含防沉迷），仅执行一次 */
    public static void init(AppActivity activity) {
        // A null activity or an earlier successful init makes this a no-op.
        if (activity == null || sInitialized) {
            return;
        }
        String clientId = activity.getString(R.string.taptap_client_id);
        String clientToken = activity.getString(R.string.taptap_client_token);
        // Placeholder credentials abort init without setting sInitialized, so loginBegin reports
        // the failure to JS.
        if (isPlaceholder(clientId) || isPlaceholder(clientToken)) {
            Log.e(TAG, "请在本项目 native/android/taptap.local.properties 中配置 taptap_client_id 与 "
                    + "taptap_client_token（可参考 .example 文件）");
            return;
        }
        TapTapSdkOptions options = new TapTapSdkOptions(
                clientId,
                clientToken,
                0);
        options.setScreenOrientation(0);
        options.setEnableLog(false);

        // Compliance options go into the core SDK init, and the callback is registered before
        // sInitialized is set so no login can start without it.
        TapTapSdk.init(activity, options, new TapTapComplianceOptions(true, false));
        registerComplianceCallbackIfNeeded();
        sInitialized = true;
        Log.i(TAG, "TapTap SDK（含防沉迷）初始化完成");
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Treats an empty value, one starting with YOUR_, or the fixed placeholder text as not
     * configured.
     */
    private static boolean isPlaceholder(String value) {
        return TextUtils.isEmpty(value)
                || value.startsWith("YOUR_")
                || "请填写".equals(value);
    }

    /** 游戏内登录入口：启动 TapTap SDK 登录 */
    public static void loginBegin(final AppActivity activity) {
        if (activity == null) {
            Log.e(TAG, "AppActivity 为空，无法登录");
            return;
        }
        // Init is tried lazily here, then checked again because init can return without
        // initialising.
        if (!sInitialized) {
            init(activity);
        }
        if (!sInitialized) {
            Log.e(TAG, "TapTap SDK 未初始化，请检查 Client ID / Token 配置");
            notifyLoginFail(activity, "TapTap 未初始化，请检查配置或网络");
            return;
        }
        // A duplicate request gets no JS callback; the pending login will report its own result.
        if (sLoggingIn) {
            Log.w(TAG, "登录进行中，忽略重复请求");
            return;
        }

        sLoggingIn = true;
        // Each new login starts with a fresh compliance retry budget.
        sComplianceRetryCount = 0;
        TapTapLogin.loginWithScopes(activity, new String[]{"public_profile"},
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount account) {
                        sLoggingIn = false;
                        // A null account ends the attempt without a JS callback; sLoggingIn is
                        // already cleared so a new login can begin.
                        if (account == null) {
                            Log.e(TAG, "登录成功但 account 为空");
                            return;
                        }
                        // The game id prefers openId and the compliance id prefers unionId; for
                        // example openId null and unionId "u1" gives "u1" for both.
                        String objectId = firstNonEmpty(account.getOpenId(), account.getUnionId());
                        // 防沉迷 userId 优先使用 unionId
                        String complianceUserId = firstNonEmpty(account.getUnionId(), account.getOpenId());
                        String avatar = safeString(account.getAvatar());
                        String nickName = safeString(account.getName());
                        if (TextUtils.isEmpty(objectId) || TextUtils.isEmpty(complianceUserId)) {
                            Log.e(TAG, "登录成功但未获取到 openId/unionId");
                            return;
                        }
                        Log.i(TAG, "TapTap 登录成功 objectId=" + objectId
                                + " complianceUserId=" + complianceUserId + " nickName=" + nickName);
                        // kid and mac key may come back as empty strings; they are stored anyway
                        // and passed to JS as empty.
                        String[] tapMac = readTapMacCredentials(account);
                        rememberLoginProfile(objectId, avatar, nickName, complianceUserId, tapMac[0], tapMac[1]);
                        // Success is not reported here; JS hears of it only when compliance
                        // returns CODE_LOGIN_SUCCESS.
                        startComplianceAfterLogin(activity);
                    }

                    @Override
                    public void onCancel() {
                        sLoggingIn = false;
                        Log.w(TAG, "用户取消 TapTap 登录");
                        notifyLoginFail(activity, "已取消 TapTap 登录");
                    }

                    @Override
                    public void onFail(TapTapException exception) {
                        sLoggingIn = false;
                        // Falls back to a generic message when the exception or its message is
                        // missing.
                        String msg = exception != null ? exception.getMessage() : null;
                        Log.e(TAG, "TapTap 登录失败: " + msg, exception);
                        notifyLoginFail(activity, TextUtils.isEmpty(msg) ? "TapTap 登录失败" : msg);
                    }
                });
    }

    private static void registerComplianceCallbackIfNeeded() {
        if (sComplianceCallbackRegistered) {
            return;
        }
        sComplianceCallbackRegistered = true;
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(final int code, Map<String, ?> extra) {
                Log.i(TAG, "防沉迷回调 code=" + code + " extra=" + extra
                        + " awaiting=" + sAwaitingCompliance + " loginObjectId=" + sLoginObjectId);
                // The callback has no activity reference, so it takes the current instance, then
                // moves to the UI thread where startup retries are also issued.
                final AppActivity activity = AppActivity.getInstance();
                if (activity == null) {
                    Log.e(TAG, "防沉迷回调时 AppActivity 为空");
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleComplianceResult(activity, code);
                    }
                });
            }
        });
    }

    /**
     * Maps a compliance code to JS notifications and state changes; codes not matched are only
     * logged and leave state unchanged.
     */
    private static void handleComplianceResult(AppActivity activity, int code) {
        if (code == CODE_LOGIN_SUCCESS) {
            // The profile is empty when complianceExit or a blocking result has cleared it; then
            // only a log is written and sAwaitingCompliance stays as it was.
            if (!TextUtils.isEmpty(sLoginObjectId)) {
                Log.i(TAG, "防沉迷通过，进入游戏 loginObjectId=" + sLoginObjectId);
                notifyLoginOk(activity, sLoginObjectId, sLoginAvatar, sLoginNickName,
                        sLoginKid, sLoginMacKey);
                clearLoginProfile();
                sAwaitingCompliance = false;
                sComplianceRetryCount = 0;
            } else {
                Log.e(TAG, "防沉迷已通过但缺少登录用户信息，无法进入游戏");
            }
            return;
        }

        // Relogin drops the stored profile and ends the pending startup before telling JS the
        // session is cleared and a new login is needed.
        if (code == CODE_LOGIN_NEED_RELOGIN) {
            clearLoginProfile();
            sAwaitingCompliance = false;
            sComplianceRetryCount = 0;
            notifySessionCleared(activity);
            notifyComplianceNeedRelogin(activity);
            return;
        }

        // A startup error is retried only for this helper's own startup, with a user id still set;
        // any other is ignored.
        if (code == CODE_STARTUP_ERROR && (!sAwaitingCompliance || TextUtils.isEmpty(sComplianceUserId))) {
            return;
        }

        // EXITED, and a startup error of this helper's own startup, are retried only while this
        // helper is waiting on its own startup, with a user id still set. They share
        // MAX_COMPLIANCE_RETRY = 2, which gives at most three startup calls per login: the first
        // call plus two retries. After that, the session is dropped and JS is asked to log in
        // again.
        if (code == CODE_EXITED || code == CODE_STARTUP_ERROR) {
            if (sAwaitingCompliance && !TextUtils.isEmpty(sComplianceUserId)
                    && sComplianceRetryCount < MAX_COMPLIANCE_RETRY) {
                sComplianceRetryCount++;
                Log.w(TAG, "防沉迷 code=" + code + "，重试 startup retry=" + sComplianceRetryCount);
                startComplianceAfterLogin(activity);
                return;
            }
            // Reached when retries are used up, and also for EXITED when no startup of this helper
            // is pending or the user id is already cleared.
            clearLoginProfile();
            sAwaitingCompliance = false;
            sComplianceRetryCount = 0;
            notifySessionCleared(activity);
            notifyComplianceNeedRelogin(activity);
            return;
        }

        // Unlike the blocking codes below, this branch keeps the stored profile, the awaiting flag
        // and the retry count.
        if (code == CODE_CONFIG_OR_NETWORK_ERROR) {
            Log.e(TAG, "防沉迷配置或网络异常，请检查 Client ID/Token 与网络");
            notifySessionCleared(activity);
            notifyComplianceBlocked(activity, code);
            return;
        }

        if (code == CODE_USER_NOT_REALNAME
                || code == CODE_NOT_IN_PLAYABLE_TIME
                || code == CODE_PLAY_DURATION_LIMIT) {
            clearLoginProfile();
            sAwaitingCompliance = false;
            sComplianceRetryCount = 0;
            notifySessionCleared(activity);
            notifyComplianceBlocked(activity, code);
            return;
        }

        Log.w(TAG, "未处理的防沉迷回调 code=" + code);
    }

    /**
     * Needs a non-empty sComplianceUserId, so it does nothing after clearLoginProfile; retries
     * from handleComplianceResult depend on this.
     */
    private static void startComplianceAfterLogin(final AppActivity activity) {
        if (TextUtils.isEmpty(sComplianceUserId)) {
            Log.e(TAG, "缺少 complianceUserId，无法启动防沉迷");
            return;
        }
        // Set before posting so that a compliance result arriving at any later point sees a
        // pending startup.
        sAwaitingCompliance = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posting to the decor view queues startup behind work already on the main thread;
                // sComplianceUserId is read when the runnable runs, not when it is posted.
                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "调用 TapTapCompliance.startup userId=" + sComplianceUserId
                                + " retry=" + sComplianceRetryCount);
                        TapTapCompliance.startup(activity, sComplianceUserId);
                    }
                });
            }
        });
    }

    /**
     * Callers pass non-null objectId, avatar, nickName and complianceUserId from firstNonEmpty and
     * safeString; only kid and macKey are mapped from null to empty here.
     */
    private static void rememberLoginProfile(String objectId, String avatar, String nickName,
            String complianceUserId, String kid, String macKey) {
        sLoginObjectId = objectId;
        sLoginAvatar = avatar;
        sLoginNickName = nickName;
        sComplianceUserId = complianceUserId;
        sLoginKid = kid != null ? kid : "";
        sLoginMacKey = macKey != null ? macKey : "";
    }

    /**
     * Clearing sComplianceUserId also stops any further startup or retry until the next login
     * stores a new id.
     */
    private static void clearLoginProfile() {
        sLoginObjectId = "";
        sLoginAvatar = "";
        sLoginNickName = "";
        sLoginKid = "";
        sLoginMacKey = "";
        sComplianceUserId = "";
    }

    /**
     * Returns first when non-empty, else second, turning null into an empty string.
     */
    private static String firstNonEmpty(String first, String second) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        return safeString(second);
    }

    private static String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * Builds the script on the calling thread and evaluates it on the GL thread; a failure inside
     * the bridge is logged and not rethrown.
     */
    private static void notifyLoginOk(AppActivity activity, String objectId, String avatar,
            String nickName, String kid, String macKey) {
        final String js = buildLoginOkJs(objectId, avatar, nickName, kid, macKey);
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    Log.e(TAG, "回调 JS 失败", e);
                }
            }
        });
    }

    /**
     * JSONObject.quote turns the message into a double-quoted JS string literal with escapes, so
     * quotes or newlines in it cannot break the script.
     */
    private static void notifyLoginFail(AppActivity activity, String message) {
        if (activity == null) {
            return;
        }
        String msg = message != null ? message : "";
        evalJsOnGlThread(activity, buildLoginBaseStaticCallJs("taptapLoginFail", JSONObject.quote(msg)));
    }

    /**
     * Empty args produce a call with no arguments, LoginBase.onTapTapSessionClear().
     */
    private static void notifySessionCleared(AppActivity activity) {
        evalJsOnGlThread(activity,
                buildLoginBaseStaticCallJs("onTapTapSessionClear", ""));
    }

    private static void notifyComplianceNeedRelogin(AppActivity activity) {
        evalJsOnGlThread(activity, buildComplianceNeedReloginJs());
    }

    private static void notifyComplianceBlocked(AppActivity activity, int code) {
        evalJsOnGlThread(activity, buildComplianceBlockedJs(code));
    }

    /**
     * Evaluation is caught and logged so an error in the script or bridge does not escape the GL
     * runnable.
     */
    private static void evalJsOnGlThread(AppActivity activity, final String js) {
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    Log.e(TAG, "回调 JS 失败", e);
                }
            }
        });
    }

    /**
     * Argument order is objectId, avatar, nickName, kid, macKey, each quoted as a JS string.
     */
    private static String buildLoginOkJs(String objectId, String avatar,
            String nickName, String kid, String macKey) {
        String args = JSONObject.quote(objectId)
                + "," + JSONObject.quote(avatar)
                + "," + JSONObject.quote(nickName)
                + "," + JSONObject.quote(kid != null ? kid : "")
                + "," + JSONObject.quote(macKey != null ? macKey : "");
        return buildLoginBaseStaticCallJs("taptapLoginOk", args);
    }

    /**
     * For code 1030 the call becomes LoginBaseClass.taptapComplianceBlocked(1030), a number and
     * not a string.
     */
    private static String buildComplianceBlockedJs(int code) {
        return buildLoginBaseStaticCallJs("taptapComplianceBlocked", String.valueOf(code));
    }

    private static String buildComplianceNeedReloginJs() {
        return buildLoginBaseStaticCallJs("taptapComplianceNeedRelogin", "");
    }

    /**
     * Prefers a static method on the class registered as LoginBase. Otherwise it falls back to the
     * LoginBase component on Canvas/loginLayer, but only taptapLoginOk has a fallback there, via
     * loginOk with the same args. args are inserted raw, so callers must pass already-quoted JS
     * literals.
     */
    private static String buildLoginBaseStaticCallJs(String methodName, String args) {
        return "(function(){"
                + "try{"
                + "var LoginBaseClass=cc.js.getClassByName('LoginBase');"
                + "if(LoginBaseClass&&typeof LoginBaseClass." + methodName + "==='function'){"
                + "LoginBaseClass." + methodName + "(" + args + ");"
                + "return;"
                + "}"
                + "var node=cc.find('Canvas/loginLayer');"
                + "if(!node){"
                + "console.error('[TapTap] Canvas/loginLayer not found');return;"
                + "}"
                + "var comp=node.getComponent('LoginBase');"
                + "if(!comp){"
                + "console.error('[TapTap] LoginBase not found');return;"
                + "}"
                + "if(typeof comp.loginOk==='function'&&'" + methodName + "'==='taptapLoginOk'){"
                + "comp.loginOk(" + args + ");"
                + "}else{"
                + "console.error('[TapTap] LoginBase." + methodName + " not found');"
                + "}"
                + "}catch(e){console.error('[TapTap] JS callback error',e);}"
                + "})();";
    }

    /**
     * Returns a two-element array of kid then mac key, each an empty string when the token or
     * property is missing or reflection throws.
     */
    private static String[] readTapMacCredentials(TapTapAccount account) {
        String[] credentials = new String[]{"", ""};
        if (account == null) {
            return credentials;
        }
        try {
            // The access token is read reflectively, so the login does not fail when that getter
            // is absent; the resulting exception is logged and empty credentials are returned.
            Object accessToken = account.getClass().getMethod("getAccessToken").invoke(account);
            if (accessToken == null) {
                Log.w(TAG, "readTapMacCredentials: accessToken is null");
                return credentials;
            }
            credentials[0] = readStringProperty(accessToken, "kid", "getKid");
            credentials[1] = readStringProperty(accessToken, "mac_key", "getMacKey", "macKey", "getMac_key");
            if (TextUtils.isEmpty(credentials[0]) || TextUtils.isEmpty(credentials[1])) {
                Log.w(TAG, "readTapMacCredentials: kid/mac_key empty kid="
                        + (TextUtils.isEmpty(credentials[0]) ? "empty" : "ok")
                        + " macKey=" + (TextUtils.isEmpty(credentials[1]) ? "empty" : "ok"));
            }
        } catch (Exception e) {
            Log.w(TAG, "readTapMacCredentials failed", e);
        }
        return credentials;
    }

    /**
     * Tries each name in order, first as a public no-arg method and then as a public field,
     * returning the first non-empty string. For the mac key, method mac_key, field mac_key, then
     * method getMacKey are tried in turn.
     */
    private static String readStringProperty(Object target, String... names) {
        if (target == null || names == null) {
            return "";
        }
        Class<?> clazz = target.getClass();
        for (String name : names) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            try {
                // A missing member or a failed invocation is swallowed so the next lookup is
                // tried.
                Object value = clazz.getMethod(name).invoke(target);
                if (value != null) {
                    String text = safeString(String.valueOf(value));
                    if (!TextUtils.isEmpty(text)) {
                        return text;
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                Object value = clazz.getField(name).get(target);
                if (value != null) {
                    String text = safeString(String.valueOf(value));
                    if (!TextUtils.isEmpty(text)) {
                        return text;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /** 防沉迷退出：清除登录信息并通知 JS 会话已清除 */
    public static void complianceExit() {
        // Any EXITED result the SDK reports after this finds no pending startup and so takes the
        // relogin branch in handleComplianceResult.
        TapTapCompliance.exit();
        clearLoginProfile();
        sAwaitingCompliance = false;
        sComplianceRetryCount = 0;
        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            notifySessionCleared(activity);
        }
    }
}
