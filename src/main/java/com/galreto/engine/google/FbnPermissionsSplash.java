/*
 * A launch activity that decides when to start the game. It clears notifications, then starts the
 * game at once if a readable .obb file exists in the app's OBB directory or write access to
 * external storage is already granted. Otherwise it asks for that permission; the result callback
 * starts the game on grant or shows a dialog offering retry or exit. The game starts through an
 * implicit intent whose action is the package name plus ".Game", and this activity then finishes.
 * Immersive mode is reapplied on create, on resume and whenever the window regains focus.
 */
package com.galreto.engine.google;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galreto.notifications.FBNLocalPush;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FbnPermissionsSplash extends AppCompatActivity {

    /**
     * These request codes also serve as keys in mPermissionDeniedText and as inputs to
     * GetManifestPermission.
     */
    public static final int MY_WRITE_EXTERNAL_STORAGE = 1;
    public static final int MY_READ_EXTERNAL_STORAGE = 2;
    /**
     * %s becomes the package name, so a package "pkg" starts the activity declared with action
     * "pkg.Game".
     */
    private static final String INTENT_ACTION_PATTERN = "%s.Game";
    /**
     * Static, so it is filled once per process by the first onCreate. Only the write code gets an
     * entry, and any other code falls back to the dialog's default text.
     */
    private static Map<Integer, String> mPermissionDeniedText;
    private static String TAG = "five-bn: java";
    /**
     * Latest window focus, used by resumeIfHasFocus.
     */
    private boolean hasFocus = false;
    /**
     * When true, hideVirtualButton returns without touching the system UI flags.
     */
    private boolean showVirtualButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Failures while clearing notifications are printed and ignored so that startup goes
            // on.
            FBNLocalPush.ClearAll();
            NotificationManager manager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            manager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If the string resource is missing, getIdentifier returns 0 and getString throws. The
            // map then stays empty but non-null, and the dialog uses "Permission denied.".
            if (mPermissionDeniedText == null) {
                mPermissionDeniedText = new HashMap<Integer, String>();
                mPermissionDeniedText.put(MY_WRITE_EXTERNAL_STORAGE, getResources().getString(GetResourceId("string", "permission_denied_text")));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        hideVirtualButton();

        // listFiles returns null if the directory cannot be listed, which the null check covers.
        File[] listFile = getApplicationContext().getObbDir().listFiles();
        if (listFile != null && listFile.length > 0) {
            for (File file : listFile) {
                // Uses > 0 rather than >= 0 because the full path never starts with ".obb". The
                // reader is opened only to test access and is closed at once.
                if (file.toString().indexOf(".obb") > 0) {
                    try {
                        // Opening a reader succeeds only for a readable file. The first readable
                        // .obb starts the game and returns, so the permission check below is
                        // skipped.
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        reader.close();
                        Log.v(TAG,"WRITE_EXTERNAL_STORAGE granted 1");
                        runGameActivity(this);
                        return;
                    } catch (IOException e) {
                        Log.v(TAG,"WRITE_EXTERNAL_STORAGE NOT GRANTED 1 !!!");
                    }
                }
            }
        }
        // Reached when there are no files, no .obb names, or none could be opened.
        Log.v(TAG,"WRITE_EXTERNAL_STORAGE NOT GRANTED 2 !!!");

        // If the permission is already granted the game starts now; otherwise the request's answer
        // arrives in onRequestPermissionsResult.
        if (CheckPermission(MY_WRITE_EXTERNAL_STORAGE)) {
            Log.v(TAG,"WRITE_EXTERNAL_STORAGE granted 2");
            try {
                runGameActivity(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestPermission(this, MY_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        hideVirtualButton();
        // Immersive mode is applied here and again if the window already has focus.
        resumeIfHasFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Stored so that onResume can reapply immersive mode only while the window is focused.
        this.hasFocus = hasFocus;
        resumeIfHasFocus();
    }

    private void resumeIfHasFocus() {
        if (hasFocus) {
            hideVirtualButton();
        }
    }

    /**
     * Hide virtual button
     */
    protected void hideVirtualButton() {
        if (showVirtualButton) {
            return;
        }
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Re-apply immersive mode once the fullscreen flag gets cleared
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    }
            );
        } catch (NullPointerException e) {
            Log.e(TAG, "hideVirtualButton", e);
        }
    }

    private int GetResourceId(String resource_type, String resource_name) {
        // Returns 0 when no resource of that type and name exists, and getString then throws
        // NotFoundException.
        return getResources().getIdentifier(resource_name, resource_type, getPackageName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,	String permissions[], int[] grantResults) {
        // The arrays can be empty when a request is interrupted, so the method returns without
        // acting.
        if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
            Log.e(TAG, "onRequestPermissionsResult collections are empty");
            return;
        }
        Log.d(TAG, "onRequestPermissionsResult " + permissions[0] + " - PERMISSION_GRANTED");

        // Only the write request code is handled; any other code falls through and nothing
        // happens.
        switch (requestCode) {
            case MY_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "onRequestPermissionsResult finish proxy activity.");
                    try {
                        runGameActivity(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Permission denied: offer to retry or exit.
                    ShowPermissoinDeniedDialogue(requestCode, this);
                }
                return;
            }
        }
    }

    /**
     * Needs an activity declared with the "<package>.Game" action. finish removes this splash, so
     * Back from the game does not return here.
     */
    private static void runGameActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(String.format(INTENT_ACTION_PATTERN, activity.getPackageName()));
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Nothing happens for codes without a manifest permission or when the permission is already
     * granted.
     */
    private void requestPermission(Activity activity, int myPermission) {
        String permission = GetManifestPermission(myPermission);
        if (permission == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
        }
    }

    /**
     * An unknown code counts as not granted.
     */
    private boolean CheckPermission(int myPermission) {
        String permission = GetManifestPermission(myPermission);
        if (permission == null) {
            return false;
        }
        return ActivityCompat.checkSelfPermission(getBaseContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Not cancelable, so the user must pick a button. Exit finishes and ends the process with
     * System.exit(0). Retry asks again, and the answer returns to onRequestPermissionsResult, so
     * the cycle repeats until the permission is granted or the user exits. Title and labels come
     * from the app_name, permission_close_text and permission_tryagain_text strings.
     */
    private void ShowPermissoinDeniedDialogue(final int myPermission, final Activity activity) {
        String permissionDeniedText = GetPermissionDeniedText(myPermission);
        if (permissionDeniedText == null) {
            permissionDeniedText = "Permission denied.";
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(permissionDeniedText);
        alert.setTitle(activity.getResources().getString(GetResourceId("string", "app_name")));
        alert.setCancelable(false);
        alert.setNegativeButton(activity.getResources().getString(GetResourceId("string", "permission_close_text")), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "ShowPermissoinDeniedDialogue - exit application.");
                FbnPermissionsSplash.this.finish();
                System.exit(0);
            }
        });
        alert.setPositiveButton(activity.getResources().getString(GetResourceId("string", "permission_tryagain_text")), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String permission = GetManifestPermission(myPermission);
                if (permission == null) {
                    return;
                }
                ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Relies on onCreate having created the map; returns null for codes without text.
     */
    private static String GetPermissionDeniedText(int myPermission) {
        if (mPermissionDeniedText.containsKey(myPermission)) {
            return mPermissionDeniedText.get(myPermission);
        } else {
            return null;
        }
    }

    /**
     * Code 1 maps to write and code 2 to read external storage; any other value gives null.
     */
    public static String GetManifestPermission(int myPermission) {
        String permission = null;
        switch (myPermission) {
            case MY_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case MY_READ_EXTERNAL_STORAGE:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
        }
        return permission;
    }
}
