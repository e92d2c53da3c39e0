/*
 * Connects the app to Google Play Games saved games: it signs the player in, packs local files
 * into a zip stored as one snapshot, and restores files by unzipping the first snapshot the cloud
 * lists. One lazily created instance holds the sign-in client and a snapshots client. The
 * snapshots client is set only after a successful sign-in through SignInSilently or the RC_SIGN_IN
 * result passed to onActivityResult; until then UploadFiles and DownloadAll return a logged-out or
 * error code. Uploads and downloads are Task chains: wait through SnapshotCoordinator for the
 * snapshot to close, open it, settle conflicts in processSnapshotOpenResult, then commit or
 * discard. Each chain either blocks the caller for its outcome, or returns a "process" code at
 * once and later reports the state through FbnCloud callbacks on the UI thread.
 */
package com.galreto.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FbnSnapshotManager {
    private final static String TAG = "FbnSnapshotManager";
    /**
     * Sign-in codes passed to FbnCloud.onSignIn and onSignOut. UploadFiles also returns
     * E_CLOUD_LOG_OUT when no snapshots client exists, and it shares the value -1 with the upload
     * and download error codes, so for UploadFiles a return of -1 covers both a missing client and
     * a failed upload.
     */
    private static final int E_CLOUD_LOG_OUT = -1;
    private static final int E_CLOUD_LOG_IN = 0;
    private static final int E_CLOUD_LOG_CANCELED = 2;

    /**
     * In async mode UploadFiles returns PROCESS (1) and later reports SUCCESS or ERROR through
     * FbnCloud.onUploadState; in sync mode it returns SUCCESS or ERROR directly.
     */
    private static final int E_CLOUD_UPLOAD_ERROR = -1;
    private static final int E_CLOUD_UPLOAD_PROCESS = 1;
    private static final int E_CLOUD_UPLOAD_SUCCESS = 2;

    /**
     * EMPTY (0) is chosen when the download chain ends canceled, which DownloadAll uses to mean
     * the cloud listed no snapshot at all.
     */
    private static final int E_CLOUD_DOWNLOAD_ERROR = -1;
    private static final int E_CLOUD_DOWNLOAD_EMPTY = 0;
    private static final int E_CLOUD_DOWNLOAD_PROCESS = 1;
    private static final int E_CLOUD_DOWNLOAD_SUCCESS = 2;

    /**
     * Secondary codes sent next to a state: NONE goes with success or empty, and the FILE codes go
     * with a failed transfer.
     */
    private static final int E_CLOUD_ERROR_DOWNLOAD_NONE = 0;
    private static final int E_CLOUD_ERROR_DOWNLOAD_FILE_FROM_CLOUD = -3;

    private static final int E_CLOUD_ERROR_UPLOAD_NONE = 0;
    private static final int E_CLOUD_ERROR_UPLOAD_FILE_TO_CLOUD = -4;

    /**
     * Bounds the recursive conflict resolution in processSnapshotOpenResult; the trace there shows
     * how the count is used.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

    // Request code used to invoke sign in user interactions.
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the saved-games picker launched by showSnapshots; onActivityResult tells it
     * apart from RC_SIGN_IN.
     */
    private static final int RC_LIST_SAVED_GAMES = 9002;

    // Client used to sign in with Google APIs
    private GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Null until onConnected runs after a successful sign-in, and reset by onDisconnected; upload,
     * download and the picker all check or use it, so they only work between those two events.
     */
    private SnapshotsClient mSnapshotsClient = null;

    /**
     * Compared by reference in onConnected, so the snapshots client is not rebuilt for the same
     * account object.
     */
    private GoogleSignInAccount mSignedInAccount = null;

    private static FbnSnapshotManager INSTANCE = null;
    /**
     * Creates the single instance lazily under a class lock. If the constructor throws, the
     * exception is only printed, INSTANCE stays null and this returns null; the next call tries
     * again.
     */
    public static FbnSnapshotManager getInstance() {
        synchronized (FbnSnapshotManager.class)
        {
            if (INSTANCE == null)
            {
                try {
                    INSTANCE = new FbnSnapshotManager();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return INSTANCE;
        }
    }

    /**
     * Appended to the app's external files directory to form the scratch folder where the upload
     * and download zip files are written.
     */
    private final String tmpFolder = "/tmp";
    private FbnSnapshotManager() throws Exception {
        // Builds the sign-in client from the activity FbnCloud provides, adding the Drive
        // app-folder scope to the default games sign-in options; this runs once, on the first
        // successful getInstance call.
        mGoogleSignInClient =
                GoogleSignIn.getClient(
                        FbnCloud.GetActivity(),
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                .requestScopes(Drive.SCOPE_APPFOLDER)
                                .build());
    }

    private void handleException(Exception e, String details) {
        // Logs nothing when either argument is null, so a failed task whose getException is null
        // leaves no trace here.
        if (e == null || details == null)
            return;

        String message = details + " Exception: " + e.getMessage();

        Log.e(TAG, message);
    }
    /**
     * Opens the Play Games saved-games picker listing at most five snapshots; its result comes
     * back through onActivityResult under RC_LIST_SAVED_GAMES. Without a snapshots client it only
     * logs an error.
     */
    void showSnapshots(String description, boolean allowAddButton, boolean allowDelete) {
        if (mSnapshotsClient != null)
        SnapshotCoordinator.getInstance()
                .getSelectSnapshotIntent(
                        mSnapshotsClient, description, allowAddButton, allowDelete, /* max snapshots */ 5)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(Task<Intent> task) {
                                if (task.isSuccessful())
                                {
                                    Intent snapshots = task.getResult();
                                    FbnCloud.GetActivity().startActivityForResult(snapshots, RC_LIST_SAVED_GAMES);
                                }
                                else
                                {
                                    handleException(task.getException(), "Show snapshots error");
                                }
                            }
                        });
        else
        {
            Log.e(TAG, "snapshot client is null!");
        }
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        // Reference comparison: the identical account object keeps the current client, while any
        // other account replaces it with a client bound to that account.
        if (mSignedInAccount != googleSignInAccount) {

            mSignedInAccount = googleSignInAccount;
            Log.d(TAG, "Connected");

            mSnapshotsClient = Games.getSnapshotsClient(FbnCloud.GetActivity(), googleSignInAccount);
        }
    }

    private void onDisconnected() {
        Log.d(TAG, "Disconnected");
        // With the client cleared, UploadFiles returns E_CLOUD_LOG_OUT and DownloadAll returns an
        // error until the next sign-in.
        mSnapshotsClient = null;
    }

    /**
     * Turns an open result into a snapshot task. Without a conflict it returns an already
     * completed task holding the data; with one it resolves the conflict and feeds the new open
     * result back into itself.
     */
    Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result,
                                                         int retryCount, boolean isLoad) {
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> tcs = new TaskCompletionSource<>();

            tcs.setResult(result.getData());
            return tcs.getTask();
        } else {
            if (isLoad)
                Log.w(TAG, "Shapshots were conflicted in getting!");
            else
                Log.w(TAG, "Shapshots were conflicted in sending!");

            SnapshotsClient.SnapshotConflict conflict = result.getConflict();
            Snapshot snapshot = conflict.getSnapshot();
            Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

            // Uploads keep the conflicting snapshot, downloads keep the original one
            if (!isLoad)
                snapshot = conflictSnapshot;


            // Resolve the conflict identified by conflict.getConflictId()
            return mSnapshotsClient.resolveConflict(conflict.getConflictId(), snapshot)
                    .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                        @Override
                        public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                            // Counting from 0, conflicts met at counts 0, 1, 2 and 3 each trigger
                            // one resolveConflict, so up to four resolutions happen; once the one
                            // made at count 3 completes, the chain fails with this exception
                            // instead of reading its result. A failed resolveConflict makes
                            // task.getResult() throw, which also fails the chain.
                            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                // Recursively attempt again
                                return processSnapshotOpenResult(task.getResult(), retryCount + 1, isLoad);
                            } else {
                                throw new Exception("Could not resolve snapshot conflicts");
                            }
                        }
                    });
        }
    }

    /**
     * Makes sure the download folder exists and holds no direct entries before DownloadAll unpacks
     * into it. It returns false if anything throws, including when list returns null because the
     * path is not a directory.
     */
    private boolean CleanDownloadFolder(String downloadPath) {
        try {
            File tmp = new File(downloadPath);
            if (!tmp.exists())
                tmp.mkdirs();
            else {
                String[] filesArray = tmp.list();
                for(int i = 0; i < filesArray.length; i++)
                    new File(tmp, filesArray[i]).delete();
            }

        } catch (Exception e) {
            handleException(e, "CleanDownloadFolder");
            return false;
        }
        return true;
    }


    /**
     * Blocks on the silent sign-in task, so it must run off the main thread, where Tasks.await
     * throws. A failed task also makes Tasks.await throw, which is caught and logged, so the
     * result is true only when an account was obtained and the snapshots client set. Unlike the
     * interactive path, it does not call FbnCloud.onSignIn.
     */
    public boolean SignInSilently() {
        try {
            Task<GoogleSignInAccount> tAuthorize = mGoogleSignInClient.silentSignIn();
            Tasks.await(tAuthorize);
            if (tAuthorize.isSuccessful())
            {
                Log.d(TAG, "SignIn is successful");
                onConnected(tAuthorize.getResult());
                return true;
            }
        }catch (Exception e)
        {
            handleException(e, "SignInSilently");
        }
        return false;
    }

    public void signOut() {
        Log.d(TAG, "signOut()");
                // The listener is tied to the activity's lifecycle. Only a successful sign-out
                // notifies FbnCloud and drops the snapshots client; a failed one leaves the
                // session as it was.
                mGoogleSignInClient.signOut().addOnCompleteListener(FbnCloud.GetActivity(),
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "signOut(): success");
                                    FbnCloud.onSignOut(E_CLOUD_LOG_OUT);
                                    onDisconnected();
                                }
                            }
                        });
    }

    /**
     * Start a sign in activity.  To properly handle the result, call onActivityResult from
     * your Activity's onActivityResult function
     */
    public void signIn() {
        Log.d(TAG, "signIn()");
        // Does nothing when either the activity or the sign-in client is missing; otherwise the
        // outcome arrives under RC_SIGN_IN.
        if (FbnCloud.GetActivity() != null)
            if (mGoogleSignInClient != null) {
                Log.d(TAG, "StartActivityForResult with SignIn intent");
                FbnCloud.GetActivity().startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
    }

   /**
    * Ignores its argument and returns a fixed name, so every UploadFiles call writes the same
    * snapshot and replaces its earlier contents.
    */
   public String MakeMD5(String[] files) {
      return "GameSave";
   }

    /**
     * Writes raw bytes to the snapshot named filename. It opens the snapshot through
     * SnapshotCoordinator, passing true, keeps the conflicting copy if there is a conflict, writes
     * data, then commits with the cover drawable and filename as the description. Failures along
     * the way are only logged; no state is reported to FbnCloud, and it does not wait for an
     * earlier close the way waitForClosedAndOpen does.
     */
    void uploadSnapshot(String filename, byte[] data) {
        SnapshotCoordinator snapshotCoordinator = SnapshotCoordinator.getInstance();

        snapshotCoordinator.open(mSnapshotsClient, filename,true)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            processSnapshotOpenResult(task.getResult(), 0, false)
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.d(TAG, "uploadSnapshot: Can't resolve snapshot conflict!");
                                        }
                                    })
                                    .addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                                        @Override
                                        public void onComplete(Task<Snapshot> task) {
                                            if (task.isSuccessful() && task.getResult() != null) {
                                                if (data != null) {
                                                    Snapshot snapshot = task.getResult();
                                                    snapshot.getSnapshotContents().writeBytes(data);

                                                    Bitmap cover = BitmapFactory.decodeResource(FbnCloud.GetActivity().getResources(), R.drawable.cover);
                                                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setCoverImage(cover).setDescription(filename).build();


                                                    snapshotCoordinator.commitAndClose(mSnapshotsClient, snapshot, metadataChange)
                                                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                                @Override
                                                                public void onComplete(Task<SnapshotMetadata> task) {
                                                                    if (task.isSuccessful()) {
                                                                        Log.d(TAG, "Snapshot " + task.getResult().getUniqueName() + " saved!");
                                                                    } else {
                                                                        handleException(task.getException(), "Write snapshot error");
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    });
                        } else {
                            Log.d(TAG, "uploadSnapshot: Error opening shapshot!");
                        }
                    }
                });
   }

   /**
    * Waits until SnapshotCoordinator reports the snapshot closed, then opens it. continueWithTask
    * runs after success and failure alike, so a failed wait is only logged and the open is
    * attempted anyway.
    */
   private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(String filename) {
        SnapshotCoordinator sc = SnapshotCoordinator.getInstance();

        return sc.waitForClosed(filename)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG,  "There was a problem waiting for the snapshot " + filename + " to close!");
                    }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task) throws Exception {
                        return sc.open(mSnapshotsClient, filename, true);
                    }
                });
    }

    /**
     * Zips files, relative to root, into one snapshot named by MakeMD5 and commits it. The chain
     * waits and opens, resolves conflicts keeping the conflicting copy, zips, writes the zip
     * bytes, then commits with a cover and description. A continuation that returns null instead
     * of a task makes the next chained task fail, which ends as E_CLOUD_UPLOAD_ERROR.
     */
    public int UploadFiles(String[] files, String root, boolean sync) {
        // Checked before any work, so a signed-out caller gets -1 at once without a task being
        // started.
        if (mSnapshotsClient == null ) {
            return E_CLOUD_LOG_OUT;
        }
        String snapshotName = MakeMD5(files);

        Task<SnapshotMetadata> tSnapshotCommit = waitForClosedAndOpen(snapshotName)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        if (task.isSuccessful() && task.getResult() != null) {
                            return processSnapshotOpenResult(task.getResult(), 0, false);
                        } else {
                            return null;
                        }
                    }
                })
                .continueWithTask(new Continuation<Snapshot, Task<SnapshotMetadata>>() {
                    @Override
                    public Task<SnapshotMetadata> then(Task<Snapshot> tOpen) throws Exception {
                        if (tOpen.isSuccessful()) {
                            try {

                                // The scratch zip sits in the external files dir plus tmpFolder,
                                // named after the snapshot with an _upload suffix; a leftover file
                                // from an earlier run is deleted first.
                                String path = FbnCloud.GetActivity().getExternalFilesDir(null) + tmpFolder;
                                String zipName = path + "/" + snapshotName + "_upload.zip";

                                File tmp = new File(path);
                                if (!tmp.exists()) {tmp.mkdirs();}

                                File file = new File(zipName);
                                if (file.exists()) {file.delete();}

                                Snapshot snapshot = tOpen.getResult();
                                // Zipper.zip is given the files, the target path and root, and
                                // yields the archive bytes; those bytes are what is written into
                                // the snapshot contents.
                                return Zipper.getInstance().zip(files, zipName, root).continueWithTask(new Continuation<byte[], Task<Snapshot>>() {
                                    @Override
                                    public Task<Snapshot> then(Task<byte[]> tZip) throws Exception {
                                        if (tZip.isSuccessful() && tZip.getResult() != null) {
                                            snapshot.getSnapshotContents().writeBytes(tZip.getResult());
                                            return Tasks.forResult(snapshot);
                                        } else {
                                            return null;
                                        }
                                    }
                                }).continueWithTask(new Continuation<Snapshot, Task<SnapshotMetadata>>() {
                                    @Override
                                    public Task<SnapshotMetadata> then(Task<Snapshot> task) throws Exception {
                                        if (task.isSuccessful()) {
                                            Bitmap cover = BitmapFactory.decodeResource(FbnCloud.GetActivity().getResources(), R.drawable.cover);
                                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setCoverImage(cover).setDescription(snapshotName).build();
                                            return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, task.getResult(), metadataChange);
                                        } else {
                                            // If zipping failed, the opened snapshot is discarded
                                            // so it does not stay open; the null return then fails
                                            // the chain.
                                            SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                                            return null;
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                handleException(e, "Snapshot commit");
                                // An exception while preparing the zip also discards the snapshot;
                                // tOpen is known to be successful on this branch, so getResult
                                // returns it.
                                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, tOpen.getResult());
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }
                });
        if (sync) {
            try {
                // Blocks for at most 10 seconds. A timeout, a failed chain or a call on the main
                // thread all throw here and map to E_CLOUD_UPLOAD_ERROR (-1); on a timeout the
                // chain itself keeps running. A committed snapshot gives 2.
                Tasks.await(tSnapshotCommit, 10, TimeUnit.SECONDS);
                return (tSnapshotCommit.isSuccessful()) ? E_CLOUD_UPLOAD_SUCCESS : E_CLOUD_UPLOAD_ERROR;
            } catch (Exception e) {
                handleException(e, "Snapshot commit - await");
                return E_CLOUD_UPLOAD_ERROR;

            }
        } else {
            // The listener is attached on the UI thread and bound to the activity, so the state is
            // delivered there and the caller gets E_CLOUD_UPLOAD_PROCESS (1) at once. If the
            // activity stops first, the listener is removed and no state is reported.
            FbnCloud.GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tSnapshotCommit.addOnCompleteListener(FbnCloud.GetActivity(), new OnCompleteListener<SnapshotMetadata>() {
                        @Override
                        public void onComplete(Task<SnapshotMetadata> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "Upload success");
                                FbnCloud.onUploadState(E_CLOUD_UPLOAD_SUCCESS,  E_CLOUD_ERROR_UPLOAD_NONE);
                            } else {
                                Log.d(TAG, "Upload failed");
                                FbnCloud.onUploadState(E_CLOUD_UPLOAD_ERROR,  E_CLOUD_ERROR_UPLOAD_FILE_TO_CLOUD);
                                if (task.getException() != null)
                                    handleException(task.getException(), "UploadCompleteListener");
                            }
                        }
                    });
                }
            });

            return E_CLOUD_UPLOAD_PROCESS;
        }
    }

    /**
     * Saves the downloaded archive bytes as <external files>/tmp/<filename>_download.zip,
     * replacing any old copy, then hands that file to Zipper.unpackZip with outputDir. Its task
     * becomes DownloadAll's final result. On an I/O error this logs and returns null, which fails
     * the calling chain.
     */
    public Task<Set<String>> ExtractFilesFromZipData(String filename, byte[] data, String outputDir) {
        String path = FbnCloud.GetActivity().getExternalFilesDir(null) + tmpFolder;
        String zipName = path + "/" + filename + "_download.zip";
        File tmp = new File(path);
        if (!tmp.exists())
        {
            tmp.mkdirs();
        }
        File file = new File(zipName);
        if (file.exists())
        {
            file.delete();
        }


        try (FileOutputStream fos = new FileOutputStream(zipName)) {
            fos.write(data);
            return Zipper.getInstance().unpackZip(outputDir, zipName);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Extracting files from " + zipName + "is failed!");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Extracting files " + zipName + "is failed!");
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Restores files into downloadPath. It clears the folder, lists snapshot metadata, opens the
     * first listed snapshot, reads its bytes, discards it and unzips. An empty listing becomes a
     * canceled task that every later step passes on, so it ends as E_CLOUD_DOWNLOAD_EMPTY rather
     * than an error. The folder is cleared even when the client is missing.
     */
    public int DownloadAll(String downloadPath, boolean sync) {
        if (!CleanDownloadFolder(downloadPath)) {
            return E_CLOUD_DOWNLOAD_ERROR;
        }
        if (mSnapshotsClient == null )
        {
            return E_CLOUD_DOWNLOAD_ERROR;
        }


        Task<Set<String>> tUnpack = SnapshotCoordinator.getInstance().load(mSnapshotsClient, true)
                .continueWithTask(new Continuation<AnnotatedData<SnapshotMetadataBuffer>, Task<String>>() {
                    @Override
                    public Task<String> then(Task<AnnotatedData<SnapshotMetadataBuffer>> tLoad) throws Exception {
                        if (tLoad.isSuccessful() && tLoad.getResult() != null) {
                            Log.d(TAG, "tLoad is successful");

                            AnnotatedData<SnapshotMetadataBuffer> metadataBufferAnnotatedData = tLoad.getResult();
                            SnapshotMetadataBuffer buffer = metadataBufferAnnotatedData.get();

                            if (buffer != null && buffer.getCount() > 0) {
                                // Only the first entry's unique name is used; it is copied into a
                                // String before release frees the buffer.
                                SnapshotMetadata metadata = buffer.get(0);
                                String fileName = metadata.getUniqueName();
                                buffer.release();

                                return Tasks.forResult(fileName);
                            } else {
                                Log.d(TAG, "Storage is empty");
                                if (buffer != null) buffer.release();
                                // A canceled task signals an empty storage
                                return Tasks.forCanceled();
                            }
                        } else {
                            // A failed listing is logged here, and the null return turns it into a
                            // failed chain.
                            handleException(tLoad.getException(), "DownloadAll tGetNames");
                            return null;
                        }
                    }
                }).continueWithTask(new Continuation<String, Task<HashMap<String, byte[]>>>() {
                    @Override
                    public Task<HashMap<String, byte[]>> then(Task<String> tGetNames) throws Exception {
                        if (tGetNames.isSuccessful()) {
                            Log.d(TAG, "tGetNames is successful");
                            String filename = tGetNames.getResult();
                            return waitForClosedAndOpen(filename)
                                    .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                                        @Override
                                        public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                                            if (task.isSuccessful() && task.getResult() != null) {
                                                return processSnapshotOpenResult(task.getResult(), 0, true);
                                            } else {
                                                return null;
                                            }
                                        }
                                    })
                                    .continueWithTask(new Continuation<Snapshot, Task<HashMap<String, byte[]>>>() {
                                        @Override
                                        public Task<HashMap<String, byte[]>> then(Task<Snapshot> tOpen) throws Exception {
                                            if (tOpen.isSuccessful() && tOpen.getResult() != null) {
                                                Snapshot snapshot = tOpen.getResult();
                                                // Reads the whole contents, then discards rather
                                                // than commits, since nothing was changed;
                                                // discarding also closes the snapshot. The map,
                                                // keyed by the snapshot's unique name, carries the
                                                // bytes to the unpack step.
                                                byte[] bytes = snapshot.getSnapshotContents().readFully();
                                                HashMap<String, byte[]> hashMap = new HashMap<>();
                                                hashMap.put(snapshot.getMetadata().getUniqueName(), bytes);
                                                // Discard and close the snapshot
                                                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                                                return Tasks.forResult(hashMap);
                                            } else {
                                                return null;
                                            }
                                        }
                                    });
                        } else {
                            // Passing the cancellation on keeps the empty-storage signal intact
                            // down the chain; any other failure is logged and turned into a failed
                            // chain.
                            if (tGetNames.isCanceled()) {
                                return Tasks.forCanceled();
                            } else {
                                handleException(tGetNames.getException(), "DownloadAll tGetBytes");
                                return null;
                            }
                        }
                    }
                }).continueWithTask(new Continuation<HashMap<String, byte[]>, Task<Set<String>>>() {
                    @Override
                    public Task<Set<String>> then(Task<HashMap<String, byte[]>> tGetBytes) throws Exception {

                        if (tGetBytes.isSuccessful() && tGetBytes.getResult() != null) {
                            Log.d(TAG, "tGetBytes is successful");

                            // The map holds one entry, so the loop returns on its first pass; the
                            // snapshot's unique name becomes the scratch zip's file name.
                            for (Map.Entry<String, byte[]> entrySet : tGetBytes.getResult().entrySet()) {
                                return ExtractFilesFromZipData(entrySet.getKey(), entrySet.getValue(), downloadPath);

                            }
                        } else {
                            if (tGetBytes.isCanceled()) {
                                return Tasks.forCanceled();
                            } else {
                                handleException(tGetBytes.getException(), "DownloadAll tUnpack");
                                return null;
                            }
                        }
                        // Reached only when the map is empty; the null fails the chain.
                        return null;
                    }
                });

        if (sync) {
            try {
                // There is no timeout here, unlike the upload. Tasks.await blocks until the whole
                // chain ends and must not be called on the main thread. Awaiting whenAllComplete
                // does not throw for a canceled or failed chain, so the branches below tell them
                // apart.
                Tasks.await(Tasks.whenAllComplete(tUnpack));

                if (tUnpack.isSuccessful()) {
                    return E_CLOUD_DOWNLOAD_SUCCESS;
                } else {
                    return (tUnpack.isCanceled()) ? E_CLOUD_DOWNLOAD_EMPTY : E_CLOUD_DOWNLOAD_ERROR;
                }
            } catch (Exception e) {
                handleException(e, "DownloadAll - await");
                return E_CLOUD_DOWNLOAD_ERROR;
            }
        } else {
            // Same pattern as the upload: the state is delivered on the UI thread through an
            // activity-bound listener, and the caller gets E_CLOUD_DOWNLOAD_PROCESS (1) at once. A
            // canceled chain reports EMPTY with NONE, and any other failure reports ERROR with
            // FILE_FROM_CLOUD (-3).
            FbnCloud.GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tUnpack.addOnCompleteListener(FbnCloud.GetActivity(), new OnCompleteListener<Set<String>>() {
                        @Override
                        public void onComplete(Task<Set<String>> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "onDownloadState E_CLOUD_DOWNLOAD_SUCCESS");
                                FbnCloud.onDownloadState(E_CLOUD_DOWNLOAD_SUCCESS,  E_CLOUD_ERROR_DOWNLOAD_NONE);

                            } else {
                                if (task.isCanceled()) {
                                    Log.d(TAG, "onDownloadState E_CLOUD_DOWNLOAD_EMPTY");
                                    FbnCloud.onDownloadState(E_CLOUD_DOWNLOAD_EMPTY,  E_CLOUD_ERROR_DOWNLOAD_NONE);
                                } else {
                                    Log.e(TAG, "onDownloadState E_CLOUD_DOWNLOAD_ERROR");
                                    FbnCloud.onDownloadState(E_CLOUD_DOWNLOAD_ERROR,  E_CLOUD_ERROR_DOWNLOAD_FILE_FROM_CLOUD);
                                }
                            }
                        }
                    });
                }
            });

            return E_CLOUD_DOWNLOAD_PROCESS;
        }
    }

    public void CleanCloudFiles() {
    }
    public void GetActivityResult(int requestCode, int resultCode, Intent intent) {}


    /**
     * Handle activity results.  This method MUST be called by your
     * Activity's onActivityResult function.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only sign-in results change state. The picker result is just logged, so choosing a
        // snapshot there opens nothing.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // Returning here reports nothing to FbnCloud, so the caller receives no sign-in state
            // for this attempt.
            if (result == null)
            {
                Log.e(TAG, "Authorization error - GoogleSignInResult is null");
                return;
            }

            // The snapshots client is set up before FbnCloud hears E_CLOUD_LOG_IN (0). If that
            // setup throws, the player is reported as canceled (2) and the client is cleared.
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                try {
                    onConnected(result.getSignInAccount());
                    FbnCloud.onSignIn(E_CLOUD_LOG_IN);
                } catch (Exception e) {
                    handleException(e, "Authorization exception");
                    FbnCloud.onSignIn(E_CLOUD_LOG_CANCELED);
                    onDisconnected();
                }
            } else {
                Status status = result.getStatus();
                // Positive status codes, but for the user's own cancel, show a network error toast.
                // In every unsuccessful case, sign-in is still reported as canceled and the client
                // is cleared.
                if (status.getStatusCode() > 0 && status.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    Toast toast = Toast.makeText(FbnCloud.GetActivity(), FbnCloud.GetActivity().getString(R.string.message_network_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                    Log.e(TAG, "Authorization failed with error code: " + status.getStatusCode());
                }
                FbnCloud.onSignIn(E_CLOUD_LOG_CANCELED);
                onDisconnected();
            }
        }
        else if (requestCode == RC_LIST_SAVED_GAMES) {
            Log.d(TAG, "Standart snapshot selection intent a resultCode = " + resultCode);
        }
    }

}
