package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.db.dao.EditionDao;

/**
 * The download state of editions (one database per application).
 */
@Database(entities = {DownloadEntry.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class EditionDatabase extends RoomDatabase {

    private static EditionDatabase sInstance;
    private static Application sApplication;

    public abstract EditionDao editionDao();

    public static synchronized EditionDatabase create(Application application) {
        if (sInstance == null || sApplication != application) {
            sApplication = application;
            sInstance = Room.databaseBuilder(application, EditionDatabase.class, "ps_editions.db")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return sInstance;
    }
}
