/*
 * Wraps one Audience Network rewarded video ad in static state shared with native code. initialize
 * creates the ad and its listener and starts the first load. Each load result goes to native code
 * through onFacebookAdRequestComplete, with the elapsed seconds and a description cut to 32
 * characters. Two atomic flags track whether a load is in flight and whether a show is waiting for
 * one. A finished video reports a reward of 1, and closing the video starts the next load. reInit,
 * showRewardedAd and isRewardedAdLoaded read rewardedVideoAd directly, so initialize has to come
 * first.
 */
package com.galreto.facebookads;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FbnFacebookAds {

    private static final String m_sTAG = "five-bn:FacebookAds";
    public static Activity m_activity;
    /**
     * Set true before every loadAd call and cleared in onError and onAdLoaded; reInit and
     * showRewardedAd check it so they never start a second load while one is running.
     */
    private static AtomicBoolean isLoadingInProcess = new AtomicBoolean(false);
    /**
     * Marks a load started by showRewardedAd; onAdLoaded consumes it and shows the ad as soon as
     * it arrives.
     */
    private static AtomicBoolean isLoadingFromShow = new AtomicBoolean(false);
    private static RewardedVideoAd rewardedVideoAd;
    private static RewardedVideoAd.RewardedVideoLoadAdConfig rewardedVideoAdConfig;
    private static String m_sRewardId;
    /**
     * Wall-clock millis of the latest loadAd call, read by onRequestComplete to compute the
     * request duration.
     */
    private static AtomicLong m_lRequestStartTime = new AtomicLong (0);

    public static native void onFacebookAdRequestComplete(int iSecondsRequested, String sErrorDescription);
    public static native void onFacebookAdsReward(int rewardAmount);

    public static void initialize(Activity m_activity, String sUnitId) {
        isLoadingInProcess.set(false);
        isLoadingFromShow.set(false);
        FbnFacebookAds.m_activity = m_activity;
        m_sRewardId = sUnitId;
        AudienceNetworkAds.initialize(m_activity);
        rewardedVideoAd = new RewardedVideoAd(m_activity, m_sRewardId);

        RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                isLoadingInProcess.set(false);
                onRequestComplete(error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only a load requested by showRewardedAd is shown on arrival; the flag is cleared
                // first so later loads only cache the ad.
                if(isLoadingFromShow.get()){
                    isLoadingFromShow.set(false);
                    rewardedVideoAd.show();
                }
                isLoadingInProcess.set(false);
                onRequestComplete("Success");
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onRewardedVideoCompleted() {
                onFacebookAdsReward(1);
            }

            @Override
            public void onRewardedVideoClosed() {
                // The flag is raised before loading so that reInit or showRewardedAd calls made
                // meanwhile do not start a duplicate request.
                isLoadingInProcess.set(true);
                loadAd();
            }
        };

        rewardedVideoAdConfig = rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(rewardedVideoAdListener)
                .build();

        isLoadingInProcess.set(true);
        loadAd();
    }

    public static void reInit() {
        // Loads only when nothing is in flight and no ad is cached; clearing the show flag means
        // the result is cached, not shown.
        if (!isLoadingInProcess.get() && !rewardedVideoAd.isAdLoaded()) {
            isLoadingInProcess.set(true);
            isLoadingFromShow.set(false);
            loadAd();
        }
    }

    public static void showRewardedAd() {
        // If a load is already running, this call does nothing and no show is queued, unless that
        // load was itself started from here.
        if (rewardedVideoAd.isAdLoaded()) {
            rewardedVideoAd.show();
        }
        else if (!isLoadingInProcess.get()) {
            isLoadingInProcess.set(true);
            isLoadingFromShow.set(true);
            loadAd();
        }
    }

    private static void loadAd(){
        m_lRequestStartTime.set(System.currentTimeMillis());
        rewardedVideoAd.loadAd(rewardedVideoAdConfig);
    }

    private static void onRequestComplete(String sDescription) {
        // Integer division truncates, e.g. a start at 10000 ms and completion at 12700 ms gives
        // 2700 / 1000 = 2 seconds.
        int iSecondsLasted = (int) ((System.currentTimeMillis() - m_lRequestStartTime.get()) / 1000);
        if (sDescription.length() > 32)
            sDescription = sDescription.substring(0, 32);
        onFacebookAdRequestComplete(iSecondsLasted, sDescription);
    }

    public static boolean isRewardedAdLoaded() {
        return rewardedVideoAd.isAdLoaded();
    }

    public static void destroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
            rewardedVideoAdConfig = null;
        }
    }

    /**
     * 0 before initialize built the config or after destroy, 1 while loading, 2 when an ad is
     * ready, 3 when idle with no ad.
     */
    public static int getLoadingState() {
        // Checked in this order, so a load in flight reports 1 even if an older ad is still
        // loaded.
        if (rewardedVideoAdConfig == null) {
            return 0;
        }
        else if (isLoadingInProcess.get()) {
            return 1;
        }
        else if (rewardedVideoAd.isAdLoaded()) {
            return 2;
        }
        return 3;
    }
}
