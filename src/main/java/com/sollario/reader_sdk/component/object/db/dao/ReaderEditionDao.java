/*
 * Declares the edition table's operations, while all reads go through raw queries. The raw queries
 * list ReaderEdition, ReaderPage and PopupPage as observed tables, so live results refresh when
 * pages change too, not only the edition row. The public helpers build fixed SQL with bound
 * arguments, so ids never enter the SQL text.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * The ReaderEdition table. Its implementation is ReaderEditionDao_Impl (the database hands it
 * out itself, Room does not generate it).
 */
@Dao
public abstract class ReaderEditionDao {

    /**
     * With IGNORE, an existing id is kept unchanged and the returned row id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long insert(ReaderEdition obj);

    /**
     * The returned array holds one entry per edition, in order, with -1 for each edition that was
     * skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long[] insert(List<ReaderEdition> obj);

    @Delete
    public abstract void delete(ReaderEdition obj);

    @Delete
    public abstract void delete(List<ReaderEdition> obj);

    /**
     * Matches rows by primary key; an edition not yet stored is left unstored.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(ReaderEdition obj);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(List<ReaderEdition> obj);

    /**
     * Returns null when no edition has this id.
     */
    @Query("SELECT publicationId FROM ReaderEdition WHERE id=?")
    public abstract String getPubGuidForEditionGuid(String editionGuid);

    @Query("SELECT popupListUrl FROM ReaderEdition WHERE id=?")
    public abstract String getPopupListUrlForEditionGuid(String editionGuid);

    /**
     * Package-private, so callers outside this package use getEdition, getEditions and
     * getLiveEdition instead of passing their own SQL.
     */
    @RawQuery(observedEntities = {ReaderEdition.class, ReaderPage.class, PopupPage.class})
    abstract ReaderEdition get(SupportSQLiteQuery sqlQuery);

    @RawQuery(observedEntities = {ReaderEdition.class, ReaderPage.class, PopupPage.class})
    abstract List<ReaderEdition> getList(SupportSQLiteQuery sqlQuery);

    @RawQuery(observedEntities = {ReaderEdition.class, ReaderPage.class, PopupPage.class})
    abstract LiveData<ReaderEdition> getLive(SupportSQLiteQuery sqlQuery);

    @RawQuery(observedEntities = {ReaderEdition.class, ReaderPage.class, PopupPage.class})
    abstract LiveData<List<ReaderEdition>> getLiveList(SupportSQLiteQuery sqlQuery);

    @RawQuery
    public abstract boolean delete(SupportSQLiteQuery sqlQuery);

    @RawQuery
    public abstract boolean isBookmarkedQuery(SupportSQLiteQuery query);

    /** The stored edition with this id, or null. */
    public ReaderEdition getEdition(String id) {
        // Binding id as an argument keeps quotes in an id from altering the query.
        return get(new SimpleSQLiteQuery("SELECT * FROM ReaderEdition WHERE id = ?", new Object[]{id}));
    }

    /** The stored editions, all or only the downloaded ones. */
    public List<ReaderEdition> getEditions(boolean downloadedOnly) {
        if (downloadedOnly) {
            // Room stores booleans as the integers 0 and 1, so binding 1 selects the downloaded
            // editions.
            return getList(new SimpleSQLiteQuery("SELECT * FROM ReaderEdition WHERE isDownloaded = ?", new Object[]{1}));
        }
        return getList(new SimpleSQLiteQuery("SELECT * FROM ReaderEdition"));
    }

    /** The stored edition with this id, kept up to date (null while not stored). */
    public LiveData<ReaderEdition> getLiveEdition(String id) {
        // Because of the observed tables, this also re-emits when a reader or popup page row
        // changes.
        return getLive(new SimpleSQLiteQuery("SELECT * FROM ReaderEdition WHERE id = ?", new Object[]{id}));
    }
}
