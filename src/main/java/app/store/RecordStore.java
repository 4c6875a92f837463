/*
 * Declares persistence for StoredRecord: single-record insert, update and delete, bulk save, sync
 * metadata, and lookups by name fragment, ids or all.
 */
package app.store;

import java.util.Collection;
import java.util.List;

public interface RecordStore {
    void insert(StoredRecord rec);
    void update(StoredRecord rec);
    void delete(StoredRecord rec);

    void saveAll(Collection<StoredRecord> data);
    void saveSyncInfo(SyncInfo syncInfo);

    List<StoredRecord> findByName(String part);
    List<StoredRecord> findByIds(Collection<Integer> ids);
    List<StoredRecord> findAll();
}
