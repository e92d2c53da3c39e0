/*
 * Wraps Firebase Analytics, Remote Config, Installations and Crashlytics behind static methods.
 * Init must run first with an activity. It stores the analytics instance, sets the fetch interval,
 * loads defaults from an xml resource if one exists, and starts a fetch-and-activate and a forced
 * token request; both results are only logged. The analytics methods check the stored instance and
 * do nothing before Init. The remote config getters and Crashlytics calls go straight to the
 * library singletons without that check.
 */
package com.galreto.engine.google;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class FbnFirebase{
    
    private static final String TAG = "five-bn: FbnFirebase";
    
    /**
     * Shared by every analytics method and null until Init, so Start, LogEventParams, LogEvent,
     * SetUserId and SetUserProperty quietly do nothing before then.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    
    
    public static void Init(Activity activity) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        // 3600 seconds allows at most one backend fetch per hour. setConfigSettingsAsync returns a
        // task that is not awaited, so the calls below run without waiting for it.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);

        // getIdentifier returns 0 when no resource matches, so defaults are set only if the app
        // ships res/xml/remote_config_defaults.xml.
        int defaultsId = 0;
        Resources resources = activity.getResources();
        if (resources != null)
        {
            defaultsId = resources.getIdentifier("remote_config_defaults", "xml", activity.getPackageName());
        }

        if(defaultsId != 0)
        {
             FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaultsId);
        }

        // The activity-scoped listener overload ties the callback to this activity's lifecycle;
        // the fetched values are activated by the library whether or not the listener still runs.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // True when fetched values replaced the active ones; false when
                            // nothing new was activated.
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                        } else {
                            Log.e(TAG, "Config params are not updated!");
                        }

                    }
                });

        // Passing true forces a fresh token instead of a cached one. The token itself is not kept,
        // only the outcome is logged.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
            @Override
            public void onComplete(Task<InstallationTokenResult> task) {
                if (task.isSuccessful() && task.getResult() != null)
                {
                    Log.i(TAG, "Installation auth token received");
                } else
                {
                    Log.e(TAG, "Unable to get Installation auth token");
                }
            }
        });
    }

    /**
     * Each getter returns the active value for the key, otherwise the value from the defaults xml,
     * otherwise the library's static default (false, 0, 0 or an empty string). Before a fetch
     * completes, results come from defaults.
     */
    public static boolean getRemoteBoolean(String key)
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    public static double getRemoteDouble(String key)
    {
        return FirebaseRemoteConfig.getInstance().getDouble(key);
    }

    public static long getRemoteLong(String key)
    {
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public static String getRemoteString(String key)
    {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * Does the same as SetUserId but also logs the id and catches any exception from the call.
     */
    public static void Start(final String userId) {
        try {
            Log.v(TAG, "Firebase Start userId=" + userId);
            if(mFirebaseAnalytics != null)
            {
                mFirebaseAnalytics.setUserId(userId);
            }
        } catch (Exception e) {
            Log.e(TAG, "FirebaseStart exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Example: "level|5|mode" splits into [level, 5, mode], so the bundle gets level="5" and
     * "mode" is dropped. An empty string splits into [""] and logs the event with no parameters.
     */
    public static void LogEventParams(String aEventName, String aEventParams) {
        Bundle bundle = new Bundle();

        // Params come as "key|value|key|value..."; a trailing key without value is skipped
        String[] paramsSplit = aEventParams.split("\\|");
        for (int i = 0; i < paramsSplit.length; i += 2)
        {
            String key = paramsSplit[i];
            if (i+1 < paramsSplit.length)
            {
                bundle.putString(key, paramsSplit[i+1]);
            }
        }

        if(mFirebaseAnalytics != null)
        {
            mFirebaseAnalytics.logEvent(aEventName, bundle);
        }
    }
    
    public static void LogEvent (String aEventName) {
        // Every event from LogEvent carries exactly one string parameter, "value" set to "1".
        Bundle bundle = new Bundle();
        bundle.putString("value", "1");
        if(mFirebaseAnalytics != null)
        {
            mFirebaseAnalytics.logEvent(aEventName, bundle);
        }
        
    }
    
    public static void SetUserId(final String userId) {
        if(mFirebaseAnalytics != null)
        {
            mFirebaseAnalytics.setUserId(userId);
        }
    }

    public static void SetUserProperty(final String name, final String value) {
        if(mFirebaseAnalytics != null)
        {
            mFirebaseAnalytics.setUserProperty(name, value);
        }
    }
	
	
	
	// Crashlytics
	public static void CrashlyticsLog(final String message) {
        // Crashlytics calls do not depend on Init; they go to the library instance directly.
        FirebaseCrashlytics.getInstance().log(message);
    }
	
	/**
	 * The overload is chosen by the argument's static Java type, so an int argument reaches the
	 * int version, 1.5f the float version and so on.
	 */
	public static void CrashlyticsSetCustomKey(final String key, final String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
	
	public static void CrashlyticsSetCustomKey(final String key, final int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
	
	public static void CrashlyticsSetCustomKey(final String key, final double value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
	
	public static void CrashlyticsSetCustomKey(final String key, final float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
	
	public static void CrashlyticsSetCustomKey(final String key, final long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
