/*
 * Opens the cache database once and hands out the same instance until a different Application
 * object is passed in.
 */
package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.object.db.dao.CacheDao;

/**
 * The download cache's records (one database per application).
 */
@Database(entities = {CachedObject.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class CacheDatabase extends RoomDatabase {

    private static CacheDatabase sInstance;
    private static Application sApplication;

    public abstract CacheDao cacheDao();

    public static synchronized CacheDatabase initDb(Application application) {
        // Compares by identity, so a new Application instance always gets a freshly built
        // database.
        if (sInstance == null || sApplication != application) {
            sApplication = application;
            // Destructive fallback means a schema version change without a migration drops the
            // cached records instead of failing to open.
            sInstance = Room.databaseBuilder(application, CacheDatabase.class, "ps_cache.db")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return sInstance;
    }
}
