/*
 * Each lookup returns the first matching row, or null when none matches.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.util.List;

/**
 * The CachedObject table (CacheDatabase).
 */
@Dao
public interface CacheDao {

    /**
     * REPLACE deletes a row whose key conflicts and inserts this one in its place, so it serves
     * for both new and existing records.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(CachedObject cached);

    /**
     * Matches by primary key and changes nothing when no such row exists.
     */
    @Update
    void update(CachedObject cached);

    @Query("SELECT * FROM CachedObject WHERE etag = :etag LIMIT 1")
    CachedObject getCachedObjectByEtag(String etag);

    @Query("SELECT * FROM CachedObject WHERE hashedUrl = :hashedUrl LIMIT 1")
    CachedObject getCachedObjectByHashedUrl(String hashedUrl);

    /**
     * key is backquoted because KEY is a reserved word in SQL.
     */
    @Query("SELECT * FROM CachedObject WHERE `key` = :key LIMIT 1")
    CachedObject getCachedObjectByKey(String key);

    @Query("SELECT * FROM CachedObject")
    List<CachedObject> getAllCachedObjects();

    @Query("DELETE FROM CachedObject WHERE `key` = :key")
    void deleteByKey(String key);

    /**
     * Both values must match; a null argument never equals a column in SQL, so nothing is deleted.
     */
    @Query("DELETE FROM CachedObject WHERE dirPath = :dirPath AND filename = :filename")
    void deleteByPathAndFilename(String dirPath, String filename);
}
