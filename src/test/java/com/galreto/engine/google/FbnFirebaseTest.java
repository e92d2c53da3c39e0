/*
 * Robolectric tests of FbnFirebase, of the advertising-id lookup in FbnNativeActivity and of the
 * check for the optional billing module. FirebaseAnalytics is shadowed so every logEvent,
 * setUserId and setUserProperty it receives lands in NativeGame's call log. Log output read
 * through ShadowLog shows how the network-bound Firebase work ended. Statics of FbnFirebase and
 * FbnNativeActivity are reset by reflection so each test starts from a known state.
 */
package com.galreto.engine.google;

import static com.galreto.NativeGame.idleUntil;
import static com.galreto.NativeGame.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.galreto.GameTest;
import com.galreto.NativeGame;
import com.galreto.engine.FbnHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** The advertising id, billing init and the Firebase calls. */
@Config(shadows = FbnFirebaseTest.AnalyticsService.class)
public class FbnFirebaseTest extends GameTest {

    /** The analytics service can't be seen from here: what reaches FirebaseAnalytics is recorded. */
    @Implements(FirebaseAnalytics.class)
    public static class AnalyticsService {
        @Implementation
        public void logEvent(String name, Bundle params) {
            // The Bundle is recorded as its toString, so assertions compare text such as
            // Bundle[{value=1}].
            NativeGame.record("logEvent", name, params.toString());
        }

        @Implementation
        public void setUserId(String id) {
            NativeGame.record("setUserId", id);
        }

        @Implementation
        public void setUserProperty(String name, String value) {
            NativeGame.record("setUserProperty", name, value);
        }
    }

    private static boolean logged(String tag, String text) {
        // True when any message logged under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void firebaseCallsReachTheServices() throws Exception {
        // With the analytics field cleared, calls made before Init are dropped, as the null last
        // entries show.
        NativeGame.setStatic(FbnFirebase.class, "mFirebaseAnalytics", null);
        FbnNativeActivity game = NativeGame.startGame();
        FbnFirebase.LogEvent("before_init");
        FbnFirebase.SetUserId("nobody");
        assertNull(last("logEvent"));
        assertNull(last("setUserId"));

        FbnFirebase.Init(game);
        // The test device gets no installation token, so that log shows Init's remote config work
        // has ended, after which it has logged that config params were not updated.
        idleUntil(() -> logged("five-bn: FbnFirebase", "Unable to get Installation auth token"));
        assertTrue(logged("five-bn: FbnFirebase", "Config params are not updated!"));

        FbnFirebase.LogEvent("level_up");
        // A bare LogEvent sends the single param value=1.
        assertEquals("Bundle[{value=1}]", last("logEvent")[2]);
        // Pipes separate keys from values: item|sword|dangling gives item=sword, and the unpaired
        // dangling is dropped.
        FbnFirebase.LogEventParams("shop", "item|sword|dangling");
        assertEquals("shop", last("logEvent")[1]);
        assertEquals("Bundle[{item=sword}]", last("logEvent")[2]);
        FbnFirebase.Start("player-1");
        assertEquals("player-1", last("setUserId")[1]);
        FbnFirebase.SetUserId("player-2");
        assertEquals("player-2", last("setUserId")[1]);
        FbnFirebase.SetUserProperty("tier", "gold");
        assertEquals("gold", last("setUserProperty")[2]);

        // The Crashlytics calls are only checked for not throwing, with one call per value type.
        FbnFirebase.CrashlyticsLog("entered level 7");
        FbnFirebase.CrashlyticsSetCustomKey("level", "seven");
        FbnFirebase.CrashlyticsSetCustomKey("level", 7);
        FbnFirebase.CrashlyticsSetCustomKey("ratio", 0.7);
        FbnFirebase.CrashlyticsSetCustomKey("speed", 1.5f);
        FbnFirebase.CrashlyticsSetCustomKey("score", 7L);

        // With no fetched config, each remote getter returns its type's default: false, 0.0, 0 and
        // the empty string.
        assertFalse(FbnFirebase.getRemoteBoolean("bonus_enabled"));
        assertEquals(0.0, FbnFirebase.getRemoteDouble("bonus_ratio"), 0.0);
        assertEquals(0L, FbnFirebase.getRemoteLong("bonus_count"));
        assertEquals("", FbnFirebase.getRemoteString("bonus_name"));
    }

    @Test
    public void advertisingIdIsLookedUpOnceThenCached() throws Exception {
        // Clearing the id and the pending lookup makes startGame begin a fresh lookup.
        NativeGame.setStatic(FbnNativeActivity.class, "IDFA", "");
        NativeGame.setStatic(FbnNativeActivity.class, "_getIDFA", null);
        NativeGame.startGame();
        assertNotNull(NativeGame.getStatic(FbnNativeActivity.class, "_getIDFA"));
        // The test device has no advertising id service, so the lookup fails, is logged and leaves
        // the id empty.
        idleUntil(() -> logged("five-bn:java", "advertising id lookup failed"));
        assertEquals("", FbnNativeActivity.getIDFA());

        FbnNativeActivity.setIDFA("ad-id-1");
        // setIDFA also stores the id in shared preferences under the key IDFA.
        assertEquals("ad-id-1", FbnHelper.getSharedPrefValue("IDFA"));

        NativeGame.setStatic(FbnNativeActivity.class, "IDFA", "");
        NativeGame.setStatic(FbnNativeActivity.class, "_getIDFA", null);
        // A second start finds the stored id, so getIDFA returns it and no new lookup is started.
        NativeGame.startGame();
        assertEquals("ad-id-1", FbnNativeActivity.getIDFA());
        assertNull(NativeGame.getStatic(FbnNativeActivity.class, "_getIDFA"));
    }

    @Test
    public void billingInitLogsThatTheOptionalModuleIsAbsent() {
        NativeGame.startGame();
        // The billing class is not on the test classpath, so initialization logs that it is
        // absent.
        FbnNativeActivity.androidBillingInitialize("billing-key", true);

        assertTrue(logged("five-bn:java", "FBNAndroidBilling class does not exist"));
        assertTrue(FbnHelper.checkClassExistence(FbnFirebase.class.getName()));
        assertFalse(FbnHelper.checkClassExistence("com.galreto.android_billing.FBNAndroidBilling"));
    }
}
