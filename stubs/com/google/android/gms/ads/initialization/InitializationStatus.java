// Stand-in for the Google Mobile Ads SDK's InitializationStatus (not served here): no mediation
// adapters are present.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{adapters=none}";
    }
}
