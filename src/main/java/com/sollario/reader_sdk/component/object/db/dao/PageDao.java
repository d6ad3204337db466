/*
 * Single-id lookups return null when no row matches.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * The ReaderPage and PopupPage tables (ContentDatabase).
 */
@Dao
public interface PageDao {

    /**
     * REPLACE overwrites any stored page with the same id, so saving a page twice leaves one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertReaderPage(ReaderPage page);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertPopupPage(PopupPage page);

    @Query("SELECT * FROM ReaderPage WHERE id = :id")
    ReaderPage getReaderPage(String id);

    @Query("SELECT * FROM PopupPage WHERE id = :id")
    PopupPage getPopupPage(String id);

    /**
     * Results follow pageNum, not the order of ids. An id without a row is simply absent, so the
     * result can be shorter than ids.
     */
    @Query("SELECT * FROM ReaderPage WHERE id IN (:ids) ORDER BY pageNum")
    List<ReaderPage> getReaderPages(List<String> ids);

    @Query("SELECT * FROM PopupPage WHERE id IN (:ids) ORDER BY pageNum")
    List<PopupPage> getPopupPages(List<String> ids);

    /**
     * Re-emits whenever the ReaderPage table changes, and emits null while no page has this id.
     */
    @Query("SELECT * FROM ReaderPage WHERE id = :id")
    LiveData<ReaderPage> getLiveReaderPage(String id);
}
