package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.db.dao.EditionDao;

/**
 * The download state of editions. Each edition manager opens its own instance: Room tells only the
 * instance that wrote a change, so a manager left from an earlier (failed or destroyed) init, whose
 * observer is never removed, no longer acts on the download states of the current one.
 */
@Database(entities = {DownloadEntry.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class EditionDatabase extends RoomDatabase {

    public abstract EditionDao editionDao();

    // Every call builds a new instance on the same file; nothing is cached here. A version change
    // drops the download states.
    public static EditionDatabase create(Application application) {
        return Room.databaseBuilder(application, EditionDatabase.class, "ps_editions.db")
                .fallbackToDestructiveMigration()
                .build();
    }
}
