// Stand-in for play-services-games' SnapshotMetadataBuffer (not served here): loaded metadata.
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> entries;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> entries) {
        this.entries = entries;
    }

    public int getCount() {
        return entries.size();
    }

    public SnapshotMetadata get(int position) {
        return entries.get(position);
    }

    /** Frees the loaded entries; the buffer is empty after. */
    public void release() {
        entries.clear();
    }
}
