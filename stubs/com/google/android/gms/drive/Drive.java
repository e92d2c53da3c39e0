// Stand-in for the Google Drive API of play-services-drive (not served here): only the app-folder
// scope that the saved games ask for.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    /** The Drive app-data scope, where saved games are kept. */
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
