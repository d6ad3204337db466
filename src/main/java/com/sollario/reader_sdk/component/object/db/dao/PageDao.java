package com.sollario.reader_sdk.component.object.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

/**
 * The ReaderPage and PopupPage tables (ContentDatabase).
 */
@Dao
public interface PageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertReaderPage(ReaderPage page);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertPopupPage(PopupPage page);
}
