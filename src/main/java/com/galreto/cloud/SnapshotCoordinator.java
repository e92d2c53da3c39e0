/*
 * Wraps SnapshotsClient calls and keeps, per unique snapshot name, a mark saying the snapshot is
 * open. open sets the mark before calling the client. A failed open, or any completed
 * commitAndClose or discardAndClose, clears it through setClosed. While the mark is set, a second
 * open fails at once with IllegalStateException and never reaches the client. waitForClosed hands
 * out tasks that setClosed completes with RESULT_SUCCESS, so a caller can reopen a name only after
 * its close is done. The name set and the waiter map are guarded by this object's lock.
 */
package com.galreto.cloud;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands snapshot calls on to the SnapshotsClient while keeping which snapshot names are open (a
 * name stays open until its close completes), so that a name is not opened twice and a caller can
 * wait for a close.
 */
public class SnapshotCoordinator {

    /**
     * Shared instance handed out by getInstance, so callers that use it see one set of open names.
     */
    private static final SnapshotCoordinator theInstance = new SnapshotCoordinator();

    /**
     * Names marked open: added only in open and removed only in setClosed, always under this
     * object's lock.
     */
    private final Set<String> openNames = new HashSet<>();
    /**
     * For each name, the tasks from waitForClosed that are still pending; setClosed takes the
     * whole list and completes every task in it.
     */
    private final Map<String, List<TaskCompletionSource<Result>>> closeWaiters = new HashMap<>();

    public static SnapshotCoordinator getInstance() {
        return theInstance;
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(SnapshotsClient client, boolean forceReload) {
        return client.load(forceReload);
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    /**
     * Fails at once when the name is already open or still closing.
     */
    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String name,
                                                               boolean createIfNotFound) {
        // The check and the add share one lock, so two threads opening the same name cannot both
        // get past the check.
        synchronized (this) {
            if (openNames.contains(name)) {
                return Tasks.forException(new IllegalStateException("Snapshot " + name + " is already open"));
            }
            // The mark is set before the client call, so a second open that arrives while the
            // first is still in flight is already refused.
            openNames.add(name);
        }
        // Only a failed open clears the mark; after a successful open the name stays open until
        // one of the close methods completes. addOnFailureListener returns the client's own task,
        // and that is what the caller gets.
        return client.open(name, createIfNotFound).addOnFailureListener(e -> setClosed(name));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot,
                                                 SnapshotMetadataChange change) {
        // The name is read before the client call. The listener then runs whether the commit
        // succeeded or failed, so a failed commit still frees the name.
        String name = snapshot.getMetadata().getUniqueName();
        return client.commitAndClose(snapshot, change).addOnCompleteListener(t -> setClosed(name));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        String name = snapshot.getMetadata().getUniqueName();
        return client.discardAndClose(snapshot).addOnCompleteListener(t -> setClosed(name));
    }

    /**
     * Completes when the named snapshot is no longer open: at once when it is not open now.
     */
    public synchronized Task<Result> waitForClosed(String name) {
        // A name that was never opened, or is already closed, needs no waiting.
        if (!openNames.contains(name)) {
            return Tasks.forResult(Status.RESULT_SUCCESS);
        }
        TaskCompletionSource<Result> waiter = new TaskCompletionSource<>();
        // Several waiters can wait on one name, and each gets its own task.
        closeWaiters.computeIfAbsent(name, k -> new ArrayList<>()).add(waiter);
        return waiter.getTask();
    }

    private void setClosed(String name) {
        List<TaskCompletionSource<Result>> waiters;
        // The waiters are taken out under the lock but completed after it is released, so
        // completing them never happens while this lock is held.
        synchronized (this) {
            openNames.remove(name);
            // Null when nobody waited on this name.
            waiters = closeWaiters.remove(name);
        }
        if (waiters != null) {
            for (TaskCompletionSource<Result> waiter : waiters) {
                waiter.setResult(Status.RESULT_SUCCESS);
            }
        }
    }
}
