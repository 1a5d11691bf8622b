/*
 * Drives AppActivity.taptapLogin through test doubles of TapTapLogin and TapTapCompliance. A
 * compliance code stored per union id chooses the outcome of each startup. The compliance calls
 * list records startups and exit, and the Cocos bridge's scripts list captures each script sent to
 * the game. calls() reduces each script to its LoginBaseClass call, so tests compare whole
 * callback sequences as one string.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The login job, from the script's entry point to the script's callback, and the compliance rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Before
    public void launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        TapTapCompliance.calls.clear();
        TapTapCompliance.codes.clear();
    }

    private static List<String> login(String unionId, Integer code) {
        if (code != null) {
            // With a null code the map keeps whatever it already held for this union id.
            TapTapCompliance.codes.put(unionId, code);
        }
        // The account is queued before taptapLogin, so this login succeeds with it.
        TapTapLogin.answer(new TapTapAccount("open-1", unionId, "http://a/1.png", "Alice",
                new TapTapAccount.AccessToken("kid-1", "mac-1")));
        AppActivity.taptapLogin();
        // as idle(), in a bounded number of tasks, so that a loop of startups fails the test
        for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
            // One task at a time, so the loop bound counts tasks.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Returns the shared list itself, so a later clear() also empties what the caller holds.
        return Cocos2dxJavascriptJavaBridge.scripts;
    }

    private static String calls(List<String> scripts) {
        StringBuilder out = new StringBuilder();
        for (String script : scripts) {
            // Keeps only the call after "LoginBaseClass." up to ";return;". For example
            // "…LoginBaseClass.taptapLoginOk(\"a\");return;…" becomes taptapLoginOk("a"). A script
            // that does not match, such as one with ')' inside its arguments, is kept whole.
            out.append(script.replaceAll("^.*?LoginBaseClass\\.(\\w+\\([^)]*\\));return;.*$", "$1")).append(';');
        }
        return out.toString();
    }

    @Test
    public void loginPassesComplianceAndTellsTheScript() {
        List<String> scripts = login("union-1", 500);
        // The picture URL's slashes arrive escaped as \/ inside the script's string argument.
        assertEquals("taptapLoginOk(\"open-1\",\"http:\\/\\/a\\/1.png\",\"Alice\",\"kid-1\",\"mac-1\");",
                calls(scripts));
        // Exactly one startup, for this union id.
        assertEquals("[startup union-1]", TapTapCompliance.calls.toString());
    }

    @Test
    public void complianceCodesEndTheSessionAsTheRulesSay() {
        // Code 1001 clears the session and asks for a new login with no retry.
        assertEquals("onTapTapSessionClear();taptapComplianceNeedRelogin();", calls(login("u1001", 1001)));
        for (int code : new int[] {1030, 1050, 1100}) {
            Cocos2dxJavascriptJavaBridge.scripts.clear();
            // Each of these codes clears the session and reports itself as blocked.
            assertEquals("onTapTapSessionClear();taptapComplianceBlocked(" + code + ");",
                    calls(login("u" + code, code)));
        }
        // EXITED and a startup error are retried twice, then the player must log in again.
        for (int code : new int[] {1000, 9002}) {
            TapTapCompliance.calls.clear();
            Cocos2dxJavascriptJavaBridge.scripts.clear();
            assertEquals("onTapTapSessionClear();taptapComplianceNeedRelogin();", calls(login("u" + code, code)));
            // Three startups: the first and its two retries.
            assertEquals(3, TapTapCompliance.calls.size());
        }
    }

    @Test
    public void networkErrorKeepsTheLoginWaitingForCompliance() {
        // Code 1200 is reported as blocked, yet the stored profile is kept for a later pass.
        assertEquals("onTapTapSessionClear();taptapComplianceBlocked(1200);", calls(login("u1200", 1200)));
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        // the stored profile still completes the login when the service passes it later
        TapTapCompliance.codes.put("u1200", 500);
        TapTapCompliance.startup(AppActivity.getInstance(), "u1200");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the start of the call is checked; the remaining arguments are those of the stored
        // account.
        assertTrue(calls(Cocos2dxJavascriptJavaBridge.scripts).startsWith("taptapLoginOk(\"open-1\""));
    }

    @Test
    public void cancelFailureAndExitAreReported() {
        // A null answer is a canceled login, which gives the first failure message below.
        TapTapLogin.answer(null);
        AppActivity.taptapLogin();
        TapTapLogin.fail("network down");
        shadowOf(Looper.getMainLooper()).idle();
        AppActivity.taptapLogin();
        shadowOf(Looper.getMainLooper()).idle();
        AppActivity.taptapComplianceExit();
        shadowOf(Looper.getMainLooper()).idle();
        // Two failures in order, cancel then network, and the exit gives only the session clear.
        assertEquals("taptapLoginFail(\"已取消 TapTap 登录\");taptapLoginFail(\"network down\");onTapTapSessionClear();",
                calls(Cocos2dxJavascriptJavaBridge.scripts));
        assertTrue(TapTapCompliance.calls.contains("exit"));
    }
}
