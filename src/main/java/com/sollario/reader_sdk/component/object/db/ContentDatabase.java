/*
 * Gives each application one content database for editions, reader pages and popup pages. Room
 * generates the page DAO. The edition DAO is built by hand and cached on the instance, so each
 * database has only one.
 */
package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.db.dao.PageDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderEditionDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderEditionDao_Impl;

/**
 * Editions and their pages (one database per application). The edition DAO is
 * ReaderEditionDao_Impl, handed out here, so Room generates none for it.
 */
@Database(entities = {ReaderEdition.class, ReaderPage.class, PopupPage.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class ContentDatabase extends RoomDatabase {

    private static ContentDatabase sInstance;
    private static Application sApplication;
    // Created lazily by readerEditionDao and never replaced, so every caller of the same database
    // shares one DAO.
    private ReaderEditionDao mReaderEditionDao;

    public abstract PageDao pageDao();

    // Synchronized on the database so two threads asking at once cannot each build their own DAO.
    public synchronized ReaderEditionDao readerEditionDao() {
        if (mReaderEditionDao == null) {
            mReaderEditionDao = new ReaderEditionDao_Impl(this);
        }
        return mReaderEditionDao;
    }

    public static synchronized ContentDatabase create(Application application) {
        // A different Application object, compared by identity, causes a rebuild; the same one
        // reuses the cached instance.
        if (sInstance == null || sApplication != application) {
            sApplication = application;
            // Destructive fallback means a version change without a migration wipes stored
            // editions and pages.
            sInstance = Room.databaseBuilder(application, ContentDatabase.class, "ps_content.db")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return sInstance;
    }
}
