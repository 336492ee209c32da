/*
 * Turns each local item into marshalled Parcel bytes and keys them by a hex hash of those bytes,
 * using SHA-256 or falling back to SHA-1. It then loads the Play Games snapshot list in a
 * completion callback and compares snapshots named saveFileName plus a hash with the local keys. A
 * matching snapshot drops its key from the map. An unmatched one is read back into a Parcel for
 * the adder under StoreAll, or deleted under PushToCloud. Every key still in the map is then
 * written as a new snapshot, and all cloud work runs after SyncData has returned.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.security.MessageDigest;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

public class SyncDataHelper {

    /**
     * Receives a Parcel rebuilt from a cloud snapshot's bytes, already rewound to position 0.
     */
    public interface LocalItemAdder {
        void AddLocalItem(Parcel parcel);
    }

    /**
     * Because the hash is the key, identical items collapse into one map entry and share one
     * snapshot name.
     */
    public static <T extends Parcelable> void SyncData(Activity activity, List<T> localItems, String saveFileName, Settings.CloudSyncMode syncMode, LocalItemAdder adder) {
        HashMap<String, byte[]> localRepresentations = new HashMap<>();

        for (T localItem : localItems) {
            Parcel parcel = Parcel.obtain();
            localItem.writeToParcel(parcel, 0);
            byte[] data = parcel.marshall();

            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (Exception ignored) {}
            if (digest == null) {
                try {
                    digest = MessageDigest.getInstance("SHA-1");
                } catch (Exception ignored) {}
            }
            // With neither algorithm available the item is skipped, so it is never uploaded and
            // never matches a cloud snapshot.
            if (digest == null)
                continue;
            byte[] hash = digest.digest(data);
            // %02x writes each byte as two lowercase hex digits, giving 64 characters for SHA-256
            // or 40 for SHA-1; a byte of -1 prints as "ff".
            Formatter formatter = new Formatter();
            for (byte b : hash)
                formatter.format("%02x", b);
            String hashString = formatter.toString();
            parcel.recycle();
            localRepresentations.put(hashString, data);
        }

        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
        // Passing false lets the client answer from cached metadata instead of forcing a reload.
        snapshotsClient.load(false).addOnCompleteListener(task -> {
            // A failed task, offline or signed out, has no result to read.
            if (!task.isSuccessful())
                return;
            SnapshotMetadataBuffer metadataBuffer = task.getResult().get();
            if (metadataBuffer == null)
                return;
            for (SnapshotMetadata metadata : metadataBuffer) {
                String fileName = metadata.getUniqueName();
                if (!fileName.startsWith(saveFileName)) // This could be from a different save file
                    continue;
                // Leaves only the hash part, so "save_ab12" with prefix "save_" becomes "ab12" for
                // the lookup below.
                fileName = fileName.substring(saveFileName.length());
                // The cloud already holds identical bytes, so removing the key stops this item
                // from being uploaded again.
                if (localRepresentations.containsKey(fileName)) {
                    localRepresentations.remove(fileName);
                } else {
                    // Any other mode leaves cloud-only snapshots untouched.
                    if (syncMode == Settings.CloudSyncMode.StoreAll) {
                        snapshotsClient.open(metadata).addOnCompleteListener(openTask -> {
                            if (!openTask.isSuccessful())
                                return;
                            Snapshot snapshot;
                            // On a conflict the snapshot is taken from the conflict object, since
                            // getData() holds no snapshot in that case.
                            if (openTask.getResult().isConflict()) {
                                snapshot = openTask.getResult().getConflict().getSnapshot();
                            } else {
                                snapshot = openTask.getResult().getData();
                            }
                            if (snapshot == null)
                                return;
                            try {
                                byte[] cloudData = snapshot.getSnapshotContents().readFully();
                                Parcel parcel = Parcel.obtain();
                                parcel.unmarshall(cloudData, 0, cloudData.length);
                                // unmarshall leaves the read position at the end of the data, so
                                // it must be rewound before the adder reads.
                                parcel.setDataPosition(0);
                                adder.AddLocalItem(parcel);
                            } catch (Exception ignored) {}
                            // Nothing was changed, so the snapshot is closed without committing.
                            snapshotsClient.discardAndClose(snapshot);
                        });
                    } else if (syncMode == Settings.CloudSyncMode.PushToCloud) {
                        snapshotsClient.delete(metadata);
                    }
                }
            }
            // Frees the loaded buffer once every metadata entry has been handled.
            metadataBuffer.release();
            // The keys left here are local items with no matching snapshot in the cloud.
            for (String localFileName : localRepresentations.keySet()) {
                byte[] data = localRepresentations.get(localFileName);
                if (data == null)
                    return;
                // The true flag creates the snapshot when no snapshot with this name exists yet.
                snapshotsClient.open(saveFileName + localFileName, true).addOnCompleteListener(openTask -> {
                    //TODO: Handle conflicts
                    if (!openTask.isSuccessful() || openTask.getResult().isConflict()) {
                        return;
                    }
                    Snapshot snapshot = openTask.getResult().getData();
                    if (snapshot == null)
                        return;
                    snapshot.getSnapshotContents().writeBytes(data);
                    // The empty change leaves the snapshot's metadata fields unset and only
                    // commits the new contents.
                    snapshotsClient.commitAndClose(
                            snapshot,
                            new SnapshotMetadataChange.Builder().build()
                    );
                });
            }
        });
    }

}
