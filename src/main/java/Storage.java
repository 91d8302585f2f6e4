import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/** Keeps one record of bytes per name in the phone's record stores. */
public final class Storage {

    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The stored bytes, or an empty stream when there are none. */
    public static InputStream openRead(String name) {
        byte[] data = new byte[0];
        try {
            // openRecordStore with false throws when no store has the name; every failure lands in
            // the empty catch, so the caller gets an empty stream.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record 1 is the only one save writes, because save adds one record to a newly
            // created store.
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // getRecord gives null for a record that holds no data, so null is also turned into an
        // empty stream.
        return new ByteArrayInputStream(data == null ? new byte[0] : data);
    }

    /** Replaces what is stored under the name; an empty buffer removes it. */
    public static void save(String name, ByteArrayOutputStream buffer) {
        try {
            // Deleting first means the new store's single record gets id 1, which openRead reads.
            // Deleting a store that does not exist fails, and that failure is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        // An empty buffer stops here, after the delete, so nothing stays stored under the name.
        if (buffer.size() == 0) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = buffer.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
