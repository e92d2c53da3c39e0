/*
 * Exercises the Facebook and AdMob rewarded-ad wrappers against stubbed SDKs. Results are observed
 * as callbacks sent to the native side and as numeric loading states: 0 before initialize, 1 while
 * loading, 2 when loaded and 3 on failure. The AdMob stubs post their callbacks to the main
 * looper, so each step is followed by idling it. The Facebook request's completion is polled for
 * with idleUntil.
 */
package com.galreto.videoads;

import static com.galreto.NativeGame.count;
import static com.galreto.NativeGame.idleUntil;
import static com.galreto.NativeGame.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galreto.GameTest;
import com.galreto.NativeGame;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.facebookads.FbnFacebookAds;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** Facebook's rewarded ad, AdMob's consent and AdMob's rewarded ad. */
public class RewardedAdsTest extends GameTest {

    private FbnNativeActivity game;

    @Before
    public void startGame() throws Exception {
        // Both wrappers keep their state in statics that outlive a test in the same process. So
        // before each fresh game, reflection clears the Facebook config, the four AdMob
        // AtomicBoolean flags, the consent information and the rewarded unit id.
        NativeGame.setStatic(FbnFacebookAds.class, "rewardedVideoAdConfig", null);
        for (String flag : new String[]{"isMobileAdsInitializeCalled", "isMobileAdsInitialized", "isMobileAdInLoad", "isMobileAdLoaded"}) {
            ((AtomicBoolean) NativeGame.getStatic(FbnVideoAds.class, flag)).set(false);
        }
        NativeGame.setStatic(FbnVideoAds.class, "_consentInformation", null);
        NativeGame.setStatic(FbnVideoAds.class, "_rewardedUnitID", null);
        game = NativeGame.startGame();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookAdLoadsAndReportsItsEnd() throws Exception {
        assertEquals(0, FbnFacebookAds.getLoadingState());
        FbnFacebookAds.initialize(game, "unit");
        assertEquals(1, FbnFacebookAds.getLoadingState());

        // The request is expected to fail. The message is checked only by its length of 32 and its
        // prefix, index 1 only for being non-negative, and the state becomes 3.
        idleUntil(() -> count("onFacebookAdRequestComplete") == 1);
        Object[] complete = last("onFacebookAdRequestComplete");
        assertTrue((int) complete[1] >= 0);
        assertEquals(32, ((String) complete[2]).length());
        assertTrue(((String) complete[2]).startsWith("Can't load Audience Network"));
        assertEquals(3, FbnFacebookAds.getLoadingState());
        assertFalse(FbnFacebookAds.isRewardedAdLoaded());

        // destroy is expected to null the static rewardedVideoAd.
        FbnFacebookAds.destroy();
        assertNull(NativeGame.getStatic(FbnFacebookAds.class, "rewardedVideoAd"));
    }

    @Test
    public void facebookShowAndReInitLoadOnlyWhenNothingIsPending() {
        FbnFacebookAds.initialize(game, "unit");
        // reInit and showRewardedAd arrive while the first load is pending. Later, with nothing
        // pending, each starts one request, so completions count 1, 2, 3 and the state passes
        // through 1 to 3.
        FbnFacebookAds.reInit();
        FbnFacebookAds.showRewardedAd();
        idleUntil(() -> count("onFacebookAdRequestComplete") == 1);

        FbnFacebookAds.showRewardedAd();
        assertEquals(1, FbnFacebookAds.getLoadingState());
        idleUntil(() -> count("onFacebookAdRequestComplete") == 2);
        FbnFacebookAds.reInit();
        assertEquals(1, FbnFacebookAds.getLoadingState());
        idleUntil(() -> count("onFacebookAdRequestComplete") == 3);
        assertEquals(3, FbnFacebookAds.getLoadingState());
    }

    @Test
    public void adMobAdLoadsShowsRewardsAndLoadsAgain() {
        // setActivity alone leaves the state at 0; ads start only with initialize.
        FbnVideoAds.setActivity(game);
        idle();
        assertEquals(0, FbnVideoAds.getLoadingState());

        // One idle runs the stub's posted initialize and then its load, giving one init callback,
        // one load callback, a Success report and state 2.
        FbnVideoAds.initialize("rewarded-unit", "interstitial-unit");
        idle();
        assertEquals(1, count("onInitializedAdMob"));
        assertEquals(1, count("onLoadAdMobRewarded"));
        assertEquals("Success", last("onAdMobAdRequestComplete")[2]);
        assertEquals(2, FbnVideoAds.getLoadingState());

        // The stub shows the ad, rewards REWARD_AMOUNT and dismisses it in one posted task. The
        // wrapper passes the amount on and starts a second load, returning to state 2.
        FbnVideoAds.showRewardedAd();
        idle();
        assertEquals(FbnVideoAds.getRewardAmount(), last("onRewardAdMob")[1]);
        assertEquals(2, count("onLoadAdMobRewarded"));
        assertEquals(2, FbnVideoAds.getLoadingState());
    }

    @Test
    public void adMobLoadFailureIsReportedAndPrivacyFormReloads() {
        FbnVideoAds.setActivity(game);
        // Empty unit ids make the stub's load fail, reported as a 32-character message beginning
        // "Invalid request", with state 3.
        FbnVideoAds.initialize("", "");
        idle();
        String message = (String) last("onAdMobAdRequestComplete")[2];
        assertEquals(32, message.length());
        assertTrue(message.startsWith("Invalid request"));
        assertEquals(3, FbnVideoAds.getLoadingState());

        // Showing the privacy form brings a second request report but no rewarded load callback.
        FbnVideoAds.showPrivacyOptionsForm();
        idle();
        assertEquals(2, count("onAdMobAdRequestComplete"));
        assertEquals(0, count("onLoadAdMobRewarded"));
    }

    @Test
    public void consentWithTestDevicesIsAskedBeforeAdsStart() throws Exception {
        // With gdpr_test.txt holding a device id and blank lines, a reset reports one GDPR change,
        // GDPR is enabled, and AdMob waits to initialize.
        Files.write(new File(game.getExternalFilesDir(null), "gdpr_test.txt").toPath(), "A1B2C3\n\n".getBytes());
        FbnVideoAds.setActivity(game);
        FbnVideoAds.initialize("rewarded-unit", "interstitial-unit");
        FbnVideoAds.resetGDPR();
        idle();
        assertEquals(1, count("onGDPRStatusChanged"));
        assertTrue(FbnVideoAds.isGDPREnabled());
        assertEquals(0, count("onInitializedAdMob"));

        // The first showConsentForm returns false and, once idled, lets AdMob initialize; the next
        // call returns true.
        assertFalse(FbnVideoAds.showConsentForm());
        idle();
        assertEquals(1, count("onInitializedAdMob"));
        assertTrue(FbnVideoAds.showConsentForm());

        // Another reset makes showConsentForm return false again.
        FbnVideoAds.resetGDPR();
        assertFalse(FbnVideoAds.showConsentForm());
    }

    @Test
    public void withoutTestDevicesAdsMayBeRequestedAtOnce() {
        // Without the file, setActivity alone reports one GDPR change, GDPR is off, and
        // showConsentForm returns true at once.
        FbnVideoAds.setActivity(game);
        idle();
        assertEquals(1, count("onGDPRStatusChanged"));
        assertFalse(FbnVideoAds.isGDPREnabled());
        assertTrue(FbnVideoAds.showConsentForm());
    }
}
