/*
 * Tests the OAID path. A test double's static MdidSdkHelper.oaid feeds the MSA supplier,
 * SdkEnvironmentInit stores what it yields in the OaidCache held by OaidManagerProvider, and the
 * ad request then carries it. Separate tests cover MsaImpl's fallback to a bound OAID service
 * after a wait, and the cache's encrypted keys, legacy migration and unreadable values. The static
 * ids and the cache prefs are reset after each test, because they outlive it.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.tapsdk.tapad.OaidCache;
import com.tapsdk.tapad.OaidHolder;
import com.tapsdk.tapad.OaidManagerProvider;
import com.tapsdk.tapad.SdkEnvironmentInit;
import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.impl.MsaImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AdServer;
import host.OaidServices;

/** The OAID, from the SDK's init through the MSA supplier and the cache to the ad request, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class OaidJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forget() {
        // Static ids survive between tests, so both are reset.
        MdidSdkHelper.oaid = null;
        OaidHolder.oaid = null;
        // The provider may not exist if no test ran the SDK's init; the prefs are cleared with
        // commit, which writes synchronously.
        if (OaidManagerProvider.get(null) != null) {
            OaidManagerProvider.get(null).cache.prefs.edit().clear().commit();
        }
    }

    @Test
    public void oaidFromTheMsaSdkIsStoredAndGoesWithTheAdRequest() throws Exception {
        AdServer server = AdServer.start();
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.agreePrivacy();
        MdidSdkHelper.oaid = "OAID-JOB-1";
        // the SDK's init runs this once per process; an earlier test may have had it
        SdkEnvironmentInit.init(app);
        // The MSA id is written to the cache asynchronously; waiting for it here ensures the ad
        // request below can include it.
        waitFor(() -> "OAID-JOB-1".equals(OaidManagerProvider.get(null).cache.getMsaOaid()));
        AppActivity.initTapAd("player-1");
        // The logged request must carry both the user id and the OAID.
        waitFor(() -> server.log.contains(
                "POST /ad space=1000052 media=1000000 user=player-1 oaid=OAID-JOB-1 -> ad track-1001 \"星空农场\""));
        // the load ends before the next test loads
        waitFor(() -> ShadowLog.getLogsForTag("TapAdHelper").stream().anyMatch(item -> item.msg.contains("缓存完成")));
    }

    /**
     * Successes add the id and errors add "error " plus the message to one list, so a count and a
     * toString show both kinds in order.
     */
    private static IGetter into(List<String> results) {
        return new IGetter() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                results.add(oaid);
            }

            @Override
            public void onOAIDGetError(Exception e) {
                results.add("error " + e.getMessage());
            }
        };
    }

    @Test
    public void msaGivesTheSdksOaidOrAfterAWaitTheServicesOne() throws Exception {
        // Registers a host OAID service for "msa" that answers with its own id.
        OaidServices.register("msa", "OAID-SERVICE-1");
        List<String> results = new CopyOnWriteArrayList<>();
        MdidSdkHelper.oaid = "OAID-SDK-1";
        new MsaImpl(app).doGet(into(results));
        // A valid id from the SDK is delivered straight away, as the first result.
        waitFor(() -> results.size() == 1);

        // the SDK answers with no valid id: the service is bound after 1.5 s
        MdidSdkHelper.oaid = "00000000-0000-0000-0000-000000000000";
        long start = System.currentTimeMillis();
        new MsaImpl(app).doGet(into(results));
        waitFor(() -> results.size() == 2);
        // The second result must not arrive before 1.5 s have passed.
        assertFalse(System.currentTimeMillis() - start < 1_500);
        // The extra 300 ms catch any late duplicate callback before the exact list is checked.
        Thread.sleep(300);
        assertEquals("[OAID-SDK-1, OAID-SERVICE-1]", results.toString());
    }

    @Test
    public void cacheEncryptsMigratesPlainLegacyValuesAndReadsUnreadableAsEmpty() {
        OaidCache cache = new OaidCache(app);
        // A plain legacy value is written straight into the prefs, bypassing saveValue.
        cache.prefs.edit().putString("TapAD_OAID", "legacy-1").commit();
        // Reading returns the plain value, removes the legacy key, and stores it under the new key
        // in a form that differs from the plain text.
        assertEquals("legacy-1", cache.getTapOaid());
        assertFalse(cache.prefs.contains("TapAD_OAID"));
        assertNotEquals("legacy-1", cache.prefs.getString("td_c7a1", ""));
        // A fresh cache instance reads it back from the new key, so the migration was persisted.
        assertEquals("legacy-1", new OaidCache(app).getTapOaid());

        // the new key wins over a legacy one
        cache.saveValue("td_c7a2", "msa-1");
        // A legacy MSA value written after the new key does not override it.
        cache.prefs.edit().putString("MSA_OAID", "old").commit();
        assertEquals("msa-1", cache.getMsaOaid());

        // A value the cache cannot decrypt reads as an empty string instead of failing.
        cache.prefs.edit().putString("td_c7a3", "garbage").commit();
        assertEquals("", cache.getGaid());
        cache.prefs.edit().clear().commit();
    }
}
