// Stand-in for the User Messaging Platform's ConsentInformation (not served here). Consent is
// required when the request asks for the EEA debug geography and names at least one test device;
// otherwise ads may be requested at once. The requirement is known only when the update's answer
// arrives on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private PrivacyOptionsRequirementStatus privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    private boolean consentObtained = false;

    ConsentInformation() {
    }

    public synchronized void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                      OnConsentInfoUpdateSuccessListener onSuccess,
                                                      OnConsentInfoUpdateFailureListener onFailure) {
        ConsentDebugSettings debug = params.getConsentDebugSettings();
        boolean required = debug != null && debug.isEeaTestDevice();
        // onFailure is never called, unlike UMP, which reports an update that fails.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                privacyOptionsStatus = required ? PrivacyOptionsRequirementStatus.REQUIRED
                        : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public synchronized boolean canRequestAds() {
        return privacyOptionsStatus == PrivacyOptionsRequirementStatus.NOT_REQUIRED
                || (privacyOptionsStatus == PrivacyOptionsRequirementStatus.REQUIRED && consentObtained);
    }

    public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsStatus;
    }

    /** Forgets the consent given. */
    public synchronized void reset() {
        // Only the flag clears here; UMP's reset also returns the status to unknown.
        consentObtained = false;
    }

    synchronized void showFormIfRequired() {
        if (privacyOptionsStatus == PrivacyOptionsRequirementStatus.REQUIRED) {
            consentObtained = true;
        }
    }
}
