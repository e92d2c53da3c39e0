/*
 * Robolectric tests of FbnPermissionsSplash, the launcher activity. When write-storage permission
 * is already granted, or a readable OBB file exists, it starts the game activity and finishes;
 * otherwise it requests the permission and waits. The tests answer the request with an activity
 * result, the way the system's permission screen does. They check that a grant starts the game,
 * that a denial shows a dialog whose try-again button asks again, and that an empty answer does
 * nothing. Started intents are resolved through the package manager, which also checks the
 * manifest's mapping of the game action.
 */
package com.galreto.engine.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.galreto.GameTest;
import com.galreto.game.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/** The launcher splash asks for storage and starts the game. */
public class FbnPermissionsSplashTest extends GameTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private FbnPermissionsSplash launch() {
        // setup runs the splash through resume, by which point it has either started the game or
        // asked for permission.
        return Robolectric.buildActivity(FbnPermissionsSplash.class).setup().get();
    }

    private static void assertStartsGame(FbnPermissionsSplash splash) {
        Intent started = shadowOf(splash).getNextStartedActivity();
        // The intent is resolved rather than read for a component, since the splash starts the
        // game by action.
        assertEquals(FbnNativeActivity.class.getName(), resolve(started));
        assertTrue(splash.isFinishing());
    }

    /** The next intent the splash started must be the system's permission request for WRITE. */
    private static Intent assertAsksForWrite(FbnPermissionsSplash splash) {
        Intent request = shadowOf(splash).getNextStartedActivity();
        // Robolectric shows a permission request as a started activity with this action, carrying
        // the names as an extra.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[]{WRITE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        return request;
    }

    /** The system's permission screen answers the request. */
    private static void answer(FbnPermissionsSplash splash, Intent request, String[] names, int[] results) {
        // The result is delivered against the request intent the splash started, so it matches the
        // pending request.
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static String resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info.activityInfo.name;
    }

    /** The app's start: the splash's intent, followed, opens the game activity. */
    @Test
    public void launchWithPermissionStartsTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before launch, so no request is made.
        shadowOf(app).grantPermissions(WRITE);
        FbnPermissionsSplash splash = launch();

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.galreto.game.Game", started.getAction());
        assertEquals(FbnNativeActivity.class.getName(), resolve(started));
        assertTrue(splash.isFinishing());

        // Following the started intent opens the game activity, which then becomes the current
        // activity.
        FbnNativeActivity game = Robolectric.buildActivity(FbnNativeActivity.class, started).setup().get();
        assertSame(game, FbnNativeActivity.getActivity());
    }

    @Test
    public void launchWithReadableObbStartsTheGameWithoutAsking() throws Exception {
        // A file in the OBB folder named by the main.<version>.<package>.obb pattern; its contents
        // do not matter.
        File obb = new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.galreto.game.obb");
        try (FileWriter writer = new FileWriter(obb)) {
            writer.write("data");
        }
        try {
            FbnPermissionsSplash splash = launch();

            assertStartsGame(splash);
            // Only the game start happens, with no permission request after it.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // Deleted in finally so the file cannot affect later tests.
            obb.delete();
        }
    }

    @Test
    public void launchWithoutPermissionAsksForIt() {
        FbnPermissionsSplash splash = launch();

        assertAsksForWrite(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The splash stays open until the answer comes.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void grantedAnswerStartsTheGame() {
        FbnPermissionsSplash splash = launch();
        answer(splash, assertAsksForWrite(splash), new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertStartsGame(splash);
    }

    @Test
    public void deniedAnswerShowsTheDialogAndTryAgainAsksAgain() {
        FbnPermissionsSplash splash = launch();
        answer(splash, assertAsksForWrite(splash), new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});

        // getLatestDialog returns the dialog the denial showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.permission_denied_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(splash.getString(R.string.app_name),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(splash.getString(R.string.permission_close_text),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(splash.getString(R.string.permission_tryagain_text),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the click's posted work run before the test checks for a new request.
        shadowOf(Looper.getMainLooper()).idle();
        assertAsksForWrite(splash);
    }

    @Test
    public void emptyAnswerStays() {
        FbnPermissionsSplash splash = launch();
        // Empty name and result arrays, as the system sends when a request is interrupted, start
        // nothing and show no dialog.
        answer(splash, assertAsksForWrite(splash), new String[0], new int[0]);

        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(splash.isFinishing());
    }
}
