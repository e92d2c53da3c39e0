// Stand-in for the Play Games Snapshots service (play-services-games, not served here; its server
// can't be had). It keeps what was committed to it, bytes, description and cover, in memory while
// the process lives, and answers opens and loads from that. One device writes, so no conflict
// arises.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnapshotsClient {
    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";

    /** The committed snapshots by unique name: the cloud of this process. */
    private static final Map<String, Snapshot> committed = new LinkedHashMap<>();

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    /** A copy of the committed snapshot, or a new empty one when createIfNotFound. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        synchronized (committed) {
            Snapshot saved = committed.get(name);
            if (saved != null) {
                return Tasks.forResult(new DataOrConflict<>(copy(saved.getMetadata(), saved), null));
            }
        }
        if (!createIfNotFound) {
            return Tasks.forException(new FileNotFoundException("No snapshot " + name));
        }
        Snapshot created = new Snapshot(new SnapshotMetadata(name, "", null), new SnapshotContents(new byte[0]));
        return Tasks.forResult(new DataOrConflict<>(created, null));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                change.getDescription() != null ? change.getDescription() : old.getDescription(),
                change.getCoverImage() != null ? change.getCoverImage() : old.getCoverImage());
        synchronized (committed) {
            committed.put(metadata.getUniqueName(), copy(metadata, snapshot));
        }
        return Tasks.forResult(metadata);
    }

    /**
     * Does nothing and succeeds here; the real client discards the snapshot's changes and closes
     * it.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * Ignores conflictId, stores nothing and returns the given snapshot, whereas the real client
     * sends the resolution to the server.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return Tasks.forResult(new DataOrConflict<>(snapshot, null));
    }

    /**
     * forceReload is ignored here; the real client uses it to drop locally cached data and fetch
     * from the server.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        synchronized (committed) {
            for (Snapshot snapshot : committed.values()) {
                list.add(snapshot.getMetadata());
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list)));
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
                                                int maxSnapshots) {
        Intent intent = new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
        return Tasks.forResult(intent);
    }

    private static Snapshot copy(SnapshotMetadata metadata, Snapshot snapshot) {
        return new Snapshot(metadata, new SnapshotContents(snapshot.getSnapshotContents().readFully()));
    }
}
