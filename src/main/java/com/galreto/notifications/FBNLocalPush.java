package com.galreto.notifications;

import android.util.Log;

/**
 * Local pushes of the game. Nothing in this code schedules one, so ClearAll has none to cancel; the
 * splash clears the shown notifications itself.
 */
public class FBNLocalPush {

    private static final String TAG = "five-bn:FBNLocalPush";

    /**
     * Only logs; calling it has no other effect.
     */
    public static void ClearAll() {
        Log.v(TAG, "ClearAll: no local push is scheduled");
    }
}
