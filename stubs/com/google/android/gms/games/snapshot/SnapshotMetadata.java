// Stand-in for play-services-games' SnapshotMetadata (not served here).
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * The library's SnapshotMetadata is an interface; this stub is a constructible class.
 */
public class SnapshotMetadata {
    private final String uniqueName;
    private final String description;
    private final Bitmap coverImage;

    public SnapshotMetadata(String uniqueName, String description, Bitmap coverImage) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.coverImage = coverImage;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getCoverImage() {
        return coverImage;
    }
}
