/*
 * Bridges native game code to rewarded ads from Google Mobile Ads, gated by consent through the
 * User Messaging Platform, all through static state. setActivity must come first: it stores the
 * activity and requests a consent info update, which creates the ConsentInformation that
 * initialize and later calls read. The ads SDK starts at most once, whether from initialize, from
 * the consent update or after the consent form closes, and when it finishes it loads a rewarded
 * ad. Load, show and reward events flow back through the static native methods, while atomic flags
 * let getLoadingState report progress. Loading, showing and both forms are posted to the
 * activity's UI thread.
 */
package com.galreto.videoads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FbnVideoAds {

    public static Activity _activity = null;

    private static final String TAG = "five-bn:AdMob";

    /**
     * Flipped by getAndSet in initializeMobileAdsSdk so that the SDK initialize call happens only
     * once per process.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private static final AtomicBoolean isMobileAdsInitialized = new AtomicBoolean(false);
    /**
     * True from the start of a rewarded load until onRequestComplete, on success or failure.
     */
    private static final AtomicBoolean isMobileAdInLoad = new AtomicBoolean(false);
    private static final AtomicBoolean isMobileAdLoaded = new AtomicBoolean(false);

    private static String _rewardedUnitID;
    private static String _interstitialUnitID;

    private static RewardedAd _rewardedAd;
    private static int _rewardAmount;
    /**
     * Start time of the latest load request in milliseconds, used by onRequestComplete to report
     * the elapsed seconds.
     */
    private static AtomicLong m_lRequestStartTime = new AtomicLong(0);

    /**
     * Must be called after setActivity, because it reads _consentInformation directly; it drops
     * any held ad and reward amount before deciding whether the SDK may start.
     */
    public static void initialize(String rewardedUnitID, String interstitialUnitID) {
        _rewardedUnitID = rewardedUnitID;

        _rewardedAd = null;
        _rewardAmount = 0;

        if (_consentInformation.canRequestAds()) {
            Log.d(TAG, "canRequestAds = true");
            initializeMobileAdsSdk();
        } else {
            Log.d(TAG, "canRequestAds = false");
            // Even without consent the SDK is started when privacy options are known not to be
            // required for the region; before the consent info update answers, the update starts it.
            if (_consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED) {
                Log.d(TAG, "GDPR is not enabled for this region");
                initializeMobileAdsSdk();
            }
        }
    }

    private static void loadRewardedAd() {
        // The time is taken before posting, so the reported duration also counts the wait for the
        // UI thread.
        m_lRequestStartTime.set(System.currentTimeMillis());
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A load is skipped while an ad is still held or before the SDK finished
                // initializing, so repeated calls never stack requests.
                if (_rewardedAd != null || !isMobileAdsInitialized.get())
                {
                    return;
                }

                isMobileAdInLoad.set(true);

                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedAd.load(_activity,  _rewardedUnitID, adRequest,
                        new RewardedAdLoadCallback() {

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.e(TAG, loadAdError.getMessage());
                                // Clearing the ad lets a later loadRewardedAd try again.
                                _rewardedAd = null;
                                onRequestComplete(loadAdError.getMessage());
                            }

                            @Override
                            public void onAdLoaded(RewardedAd rewardedAd) {

                                _rewardedAd = rewardedAd;
                                Log.i(TAG, "Rewarded ad is loaded");
                                // Native hears about the loaded ad first, then about the request
                                // result; the loaded flag is raised last.
                                onLoadAdMobRewarded();
                                onRequestComplete("Success");

                                isMobileAdLoaded.set(true);
                            }
                        });
            }
            });
    }

    public static void resetGDPR() {
        // Does nothing before setActivity, since the consent information does not exist yet.
        if (_consentInformation != null) {
            _consentInformation.reset();
            Log.w(TAG, "GDPR consent was reset");
        }
    }


    private static void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(_activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i(TAG, "onInitializationComplete: " + initializationStatus.toString());
                isMobileAdsInitialized.set(true);
                onInitializedAdMob();
                // Only after initialization completes can loadRewardedAd pass its initialized
                // check, so the first ad load starts here.
                loadRewardedAd();
            }
        });
    }

    // 0: SDK not initialized, 1: loading, 2: ad loaded, 3: no ad loaded
    public static int getLoadingState() {

        // Checks run in priority order: a load in progress reports 1 even if the loaded flag is
        // still set, and 3 means the SDK is ready but no ad is held.
        if (!isMobileAdsInitialized.get()) {
            return 0;
        }

        if (isMobileAdInLoad.get())
        {
            return 1;
        }

        if (isMobileAdLoaded.get())
        {
            return 2;
        }

        return 3;
    }

    /////GDPR

    public static native void onGDPRStatusChanged();
    /**
     * Stays null until setActivity runs UpdateConsentInformation.
     */
    private static ConsentInformation _consentInformation = null;
    /**
     * Becomes true only when a consent info update succeeds; showConsentForm does nothing before
     * that.
     */
    private static boolean _canShowConsentForm = false;

    private static void UpdateConsentInformation()
    {
        _canShowConsentForm = false;
        ConsentDebugSettings .Builder debugSettings = new ConsentDebugSettings.Builder(_activity);

        try {
            // Each non-empty line of this file in the app's external files directory is added as a
            // hashed test device id; a missing file only logs a warning and the request still goes
            // ahead.
            File file = new File(_activity.getExternalFilesDir(null), "gdpr_test.txt");
            FileInputStream fin = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fin);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.isEmpty()) {
                    debugSettings = debugSettings.addTestDeviceHashedId(line);
                }
            }

            bufferedReader.close();
        } catch (IOException e) {
            Log.w(TAG, "GDPR test devices aren't defined! For GDPR consent testing you should add the gdpr_test.txt " +
            "file with list of device's id See https://developers.google.com/admob/android/privacy#testing");
            e.printStackTrace();
        }

        // Forces the EEA debug geography on every request, so consent is treated as required for
        // the debug settings.
        debugSettings.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
        ConsentDebugSettings consentDebugSettings = debugSettings.build();

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(consentDebugSettings)
                .build();

        _consentInformation = UserMessagingPlatform.getConsentInformation(_activity);

        _consentInformation.requestConsentInfoUpdate(
                _activity,
                params,
                () -> {
                Log.d(TAG, "Consent info updated");
                _canShowConsentForm = true;
                // A non-null rewarded unit id means initialize has already run, so the SDK is
                // started here when privacy options are not required.
                if (_rewardedUnitID != null && !isGDPREnabled()) {
                    initializeMobileAdsSdk();
                }
                onGDPRStatusChanged();
            },
                (FormError formError) -> {
                // On failure only the error is logged, so _canShowConsentForm stays false and
                // native is not notified.
                Log.e(TAG, "Request consent error: " + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                });
    }

    public static boolean isGDPREnabled() {
        // Returns false before setActivity, since no consent information exists yet.
        if (_consentInformation == null) {
            return false;
        }
        return _consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void setActivity(Activity activity) {
        _activity = activity;
        UpdateConsentInformation();
    }


    public static void showPrivacyOptionsForm() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserMessagingPlatform.showPrivacyOptionsForm(
                        _activity,
                        new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError formError) {
                                // Reloads after the form closes; the load still waits for an
                                // initialized SDK and no held ad.
                                loadRewardedAd();
                            }
                        });
            }
        });
    }

    public static boolean showConsentForm() {
        // True means ads may be requested and no form is needed; otherwise the form is shown if
        // possible and false is returned either way.
        if (_consentInformation != null && _consentInformation.canRequestAds()) {
            return true;
        }

        if (_canShowConsentForm) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "show form");
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(_activity, (FormError formError) -> {

                        if (formError != null) {
                            Log.e(TAG, String.format("Consent gathering failed: %s: %s", formError.getErrorCode(), formError.getMessage()));
                        }

                        // Consent is re-checked after the form closes, even after an error, and
                        // the SDK starts only when ads may now be requested.
                        if (_consentInformation.canRequestAds()) {
                            Log.d(TAG, "canRequest = true");
                            initializeMobileAdsSdk();
                        } else {
                            Log.d(TAG, "canRequest = false");
                        }
                    });
                }
            });
        }

        return false;
    }

    public static void showRewardedAd() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing without a loaded ad just logs and returns; native is not told.
                if (_rewardedAd == null) {
                    Log.d("TAG", "The rewarded ad wasn't ready yet.");
                    return;
                }

                _rewardedAd.setFullScreenContentCallback(
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "onAdShowedFullScreenContent");
                                // Once shown the ad is used up, so getLoadingState stops reporting
                                // it as loaded.
                                isMobileAdLoaded.set(false);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d(TAG, "onAdFailedToShowFullScreenContent");
                                isMobileAdLoaded.set(false);
                                // After a failed show the held ad is dropped but no new load is
                                // started here.
                                _rewardedAd = null;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                _rewardedAd = null;

                                isMobileAdLoaded.set(false);
                                Log.d(TAG, "onAdDismissedFullScreenContent");

                                // Dismissal is what triggers the next ad load.
                                loadRewardedAd();
                            }
                        });
                _rewardedAd.show(
                        _activity,
                        new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                Log.d("TAG", "The user earned the reward.");
                                // The amount is stored before native is called, so getRewardAmount
                                // already returns it inside onRewardAdMob.
                                _rewardAmount = rewardItem.getAmount();

                                isMobileAdLoaded.set(false);

                                onRewardAdMob(_rewardAmount);
                            }
                        });
            }
        });
    }

    public static native void onClosedAdMobInterstitial();
    public static native void onLoadAdMobInterstitial();
    public static native void onLoadAdMobRewarded();
    public static native void onRewardAdMob(int reward);
    public static native void onAdMobAdRequestComplete(int millis, String totalResponse);
    public static native void onInitializedAdMob();

    private static void onRequestComplete(String totalResponse) {
        isMobileAdInLoad.set(false);
        // Elapsed time is whole seconds by integer division, e.g. 2500 ms gives 2, and the
        // response text is cut to its first 32 characters.
        onAdMobAdRequestComplete((int) ((System.currentTimeMillis() - m_lRequestStartTime.get()) / 1000 ), totalResponse.length() > 32? totalResponse.substring(0, 32) : totalResponse);
    }

    private static void showInterstitialAd() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    /**
     * Amount from the last earned reward; 0 after initialize until a reward is earned.
     */
    public static int getRewardAmount() {return _rewardAmount;}
}
