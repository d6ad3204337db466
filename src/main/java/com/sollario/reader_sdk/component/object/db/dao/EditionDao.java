/*
 * Writes download entries and exposes them as observable data.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;

import java.util.List;

/**
 * The DownloadEntry table (EditionDatabase).
 */
@Dao
public abstract class EditionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void upsert(DownloadEntry entry);

    @Delete
    public abstract void delete(DownloadEntry entry);

    /**
     * Package-private, so callers outside this package go through the deduplicated form below.
     */
    @Query("SELECT * FROM DownloadEntry")
    abstract LiveData<List<DownloadEntry>> getEntries();

    /** Every entry, emitted again whenever the table changes. */
    public LiveData<List<DownloadEntry>> getDistinctEntries() {
        // Emits the first list, then only lists that differ from the previous one by List.equals;
        // a table change that leaves the entries equal is not re-emitted.
        return Transformations.distinctUntilChanged(getEntries());
    }
}
