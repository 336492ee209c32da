/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** Saved games of the local player, by unique name. One device: never a conflict. */
public class SnapshotsClient {
    private final LocalGamesServer server;

    SnapshotsClient(LocalGamesServer server) {
        this.server = server;
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;

        SnapshotConflict(Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return null;
        }
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        List<SnapshotMetadata> list = new ArrayList<>();
        for (String name : server.snapshots.keySet()) {
            list.add(new SnapshotMetadata(name));
        }
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list)));
    }

    /** A copy of the named snapshot; a new, empty one when there is none and createIfNotFound. */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        byte[] contents = server.snapshots.get(fileName);
        if (contents == null && createIfNotFound) {
            contents = new byte[0];
        }
        return Tasks.forResult(new DataOrConflict<>(
                contents == null ? null : new Snapshot(new SnapshotMetadata(fileName), contents)));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    /** Keeps what was written to the snapshot. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata metadata = snapshot.getMetadata();
        server.snapshots.put(metadata.getUniqueName(), snapshot.getSnapshotContents().readFully());
        return Tasks.forResult(metadata);
    }

    /** Closes an opened snapshot unchanged: the copy is dropped and nothing is kept. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        server.snapshots.remove(metadata.getUniqueName());
        return Tasks.forResult(metadata.getUniqueName());
    }
}
