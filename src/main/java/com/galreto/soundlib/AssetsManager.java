package com.galreto.soundlib;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.galreto.engine.google.FbnNativeActivity;

import java.io.IOException;

/**
 * Opens sound assets through the game activity's asset manager.
 */
public class AssetsManager {

    private static final String LOG_TAG = "fbnPlayer";

    /**
     * Returns the asset's descriptor, or null when there is no such asset.
     */
    public static AssetFileDescriptor getAsfdByName(String name) {
        try {
            // Needs FbnNativeActivity.assetMgr to be set. An IOException also covers an asset that
            // can't be opened as a descriptor, such as a compressed one, so null can mean that
            // too.
            return FbnNativeActivity.assetMgr.openFd(name);
        } catch (IOException e) {
            Log.e(LOG_TAG, "No asset " + name);
            return null;
        }
    }
}
