// Stand-in for the Play Games services entry point of play-services-games (not served here).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        // The account is ignored here; the SDK ties the client to the signed-in account.
        return new SnapshotsClient();
    }
}
