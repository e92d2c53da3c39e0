/*
 * Robolectric tests that drive FbnCloud the way the game does. They check results both as the
 * bridge calls' return values and as callbacks recorded by NativeGame. Each test starts from a
 * cleared FbnSnapshotManager and an emptied committed map, opens the game activity and writes two
 * save files under files/save. Sign-in is finished by answering its activity-result request with
 * an account intent. Uploads and downloads then run either synchronously on the game thread or
 * asynchronously with a callback. Zipper's unpacking and SnapshotCoordinator's open and close
 * rules are checked directly.
 */
package com.galreto.cloud;

import static com.galreto.NativeGame.count;
import static com.galreto.NativeGame.idleUntil;
import static com.galreto.NativeGame.last;
import static com.galreto.NativeGame.onGameThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galreto.GameTest;
import com.galreto.NativeGame;
import com.galreto.engine.google.FbnNativeActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Sign-in, the saved-games picker, upload and download, as the game calls them. */
public class FbnCloudTest extends GameTest {

    private FbnNativeActivity game;
    private File root;
    private String[] files;

    @Before
    public void startGame() throws Exception {
        // Clearing the singleton and the committed map keeps one test's uploads out of another
        // test's downloads.
        NativeGame.setStatic(FbnSnapshotManager.class, "INSTANCE", null);
        ((Map<?, ?>) NativeGame.getStatic(SnapshotsClient.class, "committed")).clear();
        game = NativeGame.startGame();
        FbnCloud.SetActivity(game);
        root = new File(game.getFilesDir(), "save");
        // Two files, one of them in a subfolder, so the round trip checks that relative paths
        // survive.
        files = new String[]{write("progress.dat", "level=7"), write("sub/profile.bin", "name=ann")};
    }

    private String write(String name, String text) throws Exception {
        File file = new File(root, name);
        // Creates save/ or save/sub as needed.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    private ShadowActivity.IntentForResult signInAnswered(Intent answer) {
        FbnCloud.SignIn();
        // SignIn starts an activity for result, and the test answers it in place of the sign-in
        // screen.
        ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
        return signIn;
    }

    private Intent accountAnswer() {
        // Builds an account with the games_lite scope and puts it under the extra key a sign-in
        // result is read from.
        return new Intent().putExtra("googleSignInAccount",
                GoogleSignIn.getAccountForScopes(game, new Scope("https://www.googleapis.com/auth/games_lite")));
    }

    private void signIn() {
        signInAnswered(accountAnswer());
    }

    @Test
    public void signInReachesTheGameThroughTheActivityResult() {
        ShadowActivity.IntentForResult signIn = signInAnswered(accountAnswer());

        // 9001 is the request code of the sign-in intent, and onSignIn reports 0 after the account
        // answer.
        assertEquals(9001, signIn.requestCode);
        assertEquals(0, last("onSignIn")[1]);
    }

    @Test
    public void failedSignInShowsTheNetworkErrorAndIsCanceled() {
        // Status code 7 is NETWORK_ERROR in CommonStatusCodes. The bridge shows the network error
        // toast and reports 2 to onSignIn.
        signInAnswered(new Intent().putExtra("googleSignInStatus", new Status(7)));

        assertEquals(game.getString(R.string.message_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, last("onSignIn")[1]);
    }

    @Test
    public void pickerOpensOnlyAfterSignIn() {
        FbnCloud.ShowSnapshots();
        // idle runs any posted work, so a picker that would have been started shows up as a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        signIn();
        FbnCloud.ShowSnapshots();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        // The picker uses request code 9002, apart from sign-in's 9001.
        assertEquals(9002, picker.requestCode);
        assertEquals(SnapshotsClient.ACTION_SELECT_SNAPSHOT, picker.intent.getAction());
    }

    @Test
    public void uploadThenDownloadRestoresTheFiles() throws Exception {
        signIn();
        // The synchronous upload returns the number of files stored, 2 here. It runs on the game
        // thread so the test thread keeps the main looper going while the upload waits.
        assertEquals(2, (int) onGameThread(() -> FbnCloud.StartUploadFilesToCloud(files, root.getPath(), true)));

        File restored = new File(game.getFilesDir(), "restored");
        // Downloading into a new folder returns 2 and recreates sub/profile.bin, so the folder
        // structure comes back as well.
        assertEquals(2, (int) onGameThread(() -> FbnCloud.StartDownloadFilesFromCloud(restored.getPath(), true)));
        assertEquals("level=7", new String(Files.readAllBytes(new File(restored, "progress.dat").toPath())));
        assertEquals("name=ann", new String(Files.readAllBytes(new File(restored, "sub/profile.bin").toPath())));
    }

    @Test
    public void failedUploadLeavesTheSnapshotFreeForTheNext() throws Exception {
        signIn();
        String[] missing = {new File(root, "absent.dat").getPath()};
        // A missing file fails the upload with -1. The next upload then returning 2 shows the
        // snapshot name was not left open after the failure.
        assertEquals(-1, (int) onGameThread(() -> FbnCloud.StartUploadFilesToCloud(missing, root.getPath(), true)));

        assertEquals(2, (int) onGameThread(() -> FbnCloud.StartUploadFilesToCloud(files, root.getPath(), true)));
    }

    @Test
    public void asyncUploadAndDownloadReportThroughTheCallbacks() {
        signIn();
        // Asynchronous calls return 1 at once; the outcome arrives later as onUploadState with 2
        // and task id 0.
        assertEquals(1, FbnCloud.StartUploadFilesToCloud(files, root.getPath(), false));
        idleUntil(() -> count("onUploadState") > 0);
        assertArrayEquals(new Object[]{"onUploadState", 2, 0}, last("onUploadState"));

        File restored = new File(game.getFilesDir(), "restored");
        assertEquals(1, FbnCloud.StartDownloadFilesFromCloud(restored.getPath(), false));
        idleUntil(() -> count("onDownloadState") > 0);
        assertArrayEquals(new Object[]{"onDownloadState", 2, 0}, last("onDownloadState"));
        assertTrue(new File(restored, "sub/profile.bin").exists());
    }

    @Test
    public void emptyCloudDownloadsNothing() throws Exception {
        signIn();
        String path = new File(game.getFilesDir(), "restored").getPath();
        // With nothing committed, the synchronous download returns 0 and the asynchronous one
        // reports 0.
        assertEquals(0, (int) onGameThread(() -> FbnCloud.StartDownloadFilesFromCloud(path, true)));

        assertEquals(1, FbnCloud.StartDownloadFilesFromCloud(path, false));
        idleUntil(() -> count("onDownloadState") > 0);
        assertArrayEquals(new Object[]{"onDownloadState", 0, 0}, last("onDownloadState"));
    }

    @Test
    public void beforeSignInUploadAndDownloadFailButTheFolderIsCleaned() throws Exception {
        // Before sign-in, upload returns -1 at once on the test thread. Download also returns -1,
        // but it still empties the target folder, so progress.dat is gone.
        assertEquals(-1, FbnCloud.StartUploadFilesToCloud(files, root.getPath(), true));

        assertEquals(-1, (int) onGameThread(() -> FbnCloud.StartDownloadFilesFromCloud(root.getPath(), true)));
        assertFalse(new File(files[0]).exists());
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsFolder() throws Exception {
        File zip = new File(game.getFilesDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry named ../x would land beside the target folder, so unpacking must fail with
            // SecurityException and write nothing there.
            out.putNextEntry(new ZipEntry("../x"));
            out.write("escaped".getBytes());
        }
        File into = new File(game.getFilesDir(), "into");

        // unpackZip returns a Task, so the looper is idled until that task completes.
        Task<?> unpack = Zipper.getInstance().unpackZip(into.getPath(), zip.getPath());
        idleUntil(unpack::isComplete);

        assertTrue(unpack.getException() instanceof SecurityException);
        assertFalse(new File(game.getFilesDir(), "x").exists());
    }

    @Test
    public void unzipMakesDirectoryEntriesFolders() throws Exception {
        File zip = new File(game.getFilesDir(), "dirs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry, ending in a slash, comes before the file inside it; unpacking
            // must make it a folder, not an empty file.
            out.putNextEntry(new ZipEntry("sub/"));
            out.putNextEntry(new ZipEntry("sub/profile.bin"));
            out.write("name=ann".getBytes());
        }
        File into = new File(game.getFilesDir(), "into");

        Task<?> unpack = Zipper.getInstance().unpackZip(into.getPath(), zip.getPath());
        idleUntil(unpack::isComplete);

        assertTrue(unpack.isSuccessful());
        assertEquals("name=ann", new String(Files.readAllBytes(new File(into, "sub/profile.bin").toPath())));
    }

    @Test
    public void coordinatorOpensANameOnceAndWaitsForItsClose() {
        SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
        SnapshotsClient client = Games.getSnapshotsClient(game, null);
        Task<SnapshotsClient.DataOrConflict<Snapshot>> open = coordinator.open(client, "slot", true);
        shadowOf(Looper.getMainLooper()).idle();
        // idle delivers the open's result, which succeeds for a new name when createIfNotFound is
        // true.
        assertTrue(open.isSuccessful());

        // After a successful open the name stays marked, so a second open fails at once and a
        // waiter stays pending.
        assertTrue(coordinator.open(client, "slot", true).getException() instanceof IllegalStateException);
        Task<Result> closed = coordinator.waitForClosed("slot");
        assertFalse(closed.isComplete());

        // commitAndClose clears the name when its task completes on the main looper. That
        // completes the earlier waiter, and a fresh wait then succeeds at once.
        coordinator.commitAndClose(client, open.getResult().getData(), new SnapshotMetadataChange.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isSuccessful());
        assertTrue(coordinator.waitForClosed("slot").isSuccessful());
    }
}
