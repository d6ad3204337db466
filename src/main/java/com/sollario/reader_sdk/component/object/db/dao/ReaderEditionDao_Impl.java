/*
 * Stores ReaderEdition objects as rows of the ReaderEdition table and reads them back, as Room's
 * implementation of ReaderEditionDao. The constructor builds three statement adapters that bind an
 * entity's fields to positional SQL parameters. The insert, delete and update methods run those
 * adapters inside a transaction on the shared RoomDatabase. The read methods run either fixed
 * one-column lookups by id or caller-supplied queries, and each row from the latter goes through
 * __readEdition. The LiveData variants re-run their query whenever the ReaderEdition, ReaderPage
 * or PopupPage table changes.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.db.Converters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every field is final and set once in the constructor, so one instance can serve all calls made
 * against the database it was given.
 */
public final class ReaderEditionDao_Impl extends ReaderEditionDao {
  /**
   * Every method queries this database, the write methods open their transactions on it, and its
   * invalidation tracker drives the LiveData results.
   */
  private final RoomDatabase __db;

  /**
   * Adds rows with the INSERT OR IGNORE statement built below; both insert overloads use it.
   */
  private final EntityInsertionAdapter<ReaderEdition> __insertionAdapterOfReaderEdition;

  /**
   * Removes rows by matching the entity's id alone.
   */
  private final EntityDeletionOrUpdateAdapter<ReaderEdition> __deletionAdapterOfReaderEdition;

  /**
   * Rewrites every column of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<ReaderEdition> __updateAdapterOfReaderEdition;

  public ReaderEditionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReaderEdition = new EntityInsertionAdapter<ReaderEdition>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that would break a uniqueness constraint is skipped, and no
        // exception is thrown. The order of this column list fixes bind indices 1 to 23 below, so
        // a new column must be added here and in bind at the same position.
        return "INSERT OR IGNORE INTO `ReaderEdition` (`id`,`lastModifiedString`,`popupListFileName`,`popupListUrl`,`publicationName`,`sections`,`date`,`name`,`pageCount`,`publicationId`,`zipUrl`,`displayName`,`contentDir`,`contentType`,`fileName`,`isBookmarked`,`isDownloaded`,`pageType`,`url`,`key`,`isFromZip`,`isEncrypted`,`lastModified`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReaderEdition value) {
        // Each nullable String getter binds SQL NULL for null and the string otherwise. Positions
        // follow the column list, so inserting a field shifts every later index here and in the
        // update adapter.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLastModifiedString() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLastModifiedString());
        }
        if (value.getPopupListFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPopupListFileName());
        }
        if (value.getPopupListUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPopupListUrl());
        }
        if (value.getPublicationName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPublicationName());
        }
        // The sections value is bound as the String that Converters returns for it, and NULL is
        // stored when that String is null. __readEdition reverses this through the other
        // Converters method.
        final String _tmp = Converters.fromStringToReaderSectionList(value.getSections());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDate());
        }
        if (value.getName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getName());
        }
        // pageCount is a primitive, so it is bound with no null check.
        stmt.bindLong(9, value.getPageCount());
        if (value.getPublicationId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPublicationId());
        }
        if (value.getZipUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getZipUrl());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDisplayName());
        }
        if (value.getContentDir() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getContentDir());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getContentType());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFileName());
        }
        // Booleans are stored as integers 1 or 0, and __readEdition turns any nonzero value back
        // into true.
        final int _tmp_1 = value.isBookmarked() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        final int _tmp_2 = value.isDownloaded() ? 1 : 0;
        stmt.bindLong(17, _tmp_2);
        if (value.getPageType() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getPageType());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getUrl());
        }
        if (value.getKey() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getKey());
        }
        final int _tmp_3 = value.isFromZip() ? 1 : 0;
        stmt.bindLong(21, _tmp_3);
        final int _tmp_4 = value.isEncrypted() ? 1 : 0;
        stmt.bindLong(22, _tmp_4);
        stmt.bindLong(23, value.getLastModified());
      }
    };
    // Only the id goes into this statement, so changes to the object's other fields have no effect
    // on which row is deleted.
    this.__deletionAdapterOfReaderEdition = new EntityDeletionOrUpdateAdapter<ReaderEdition>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReaderEdition` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReaderEdition value) {
        // A null id binds NULL, and `id` = NULL is never true in SQL, so an entity without an id
        // deletes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfReaderEdition = new EntityDeletionOrUpdateAdapter<ReaderEdition>(__db) {
      @Override
      public String createQuery() {
        // All 23 columns are set, including id, to the entity's current values. With OR REPLACE,
        // any other row that would clash with the new values on a unique constraint is removed so
        // that this update succeeds.
        return "UPDATE OR REPLACE `ReaderEdition` SET `id` = ?,`lastModifiedString` = ?,`popupListFileName` = ?,`popupListUrl` = ?,`publicationName` = ?,`sections` = ?,`date` = ?,`name` = ?,`pageCount` = ?,`publicationId` = ?,`zipUrl` = ?,`displayName` = ?,`contentDir` = ?,`contentType` = ?,`fileName` = ?,`isBookmarked` = ?,`isDownloaded` = ?,`pageType` = ?,`url` = ?,`key` = ?,`isFromZip` = ?,`isEncrypted` = ?,`lastModified` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReaderEdition value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLastModifiedString() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLastModifiedString());
        }
        if (value.getPopupListFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPopupListFileName());
        }
        if (value.getPopupListUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPopupListUrl());
        }
        if (value.getPublicationName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPublicationName());
        }
        final String _tmp = Converters.fromStringToReaderSectionList(value.getSections());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDate());
        }
        if (value.getName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getName());
        }
        stmt.bindLong(9, value.getPageCount());
        if (value.getPublicationId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPublicationId());
        }
        if (value.getZipUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getZipUrl());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDisplayName());
        }
        if (value.getContentDir() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getContentDir());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getContentType());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFileName());
        }
        final int _tmp_1 = value.isBookmarked() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        final int _tmp_2 = value.isDownloaded() ? 1 : 0;
        stmt.bindLong(17, _tmp_2);
        if (value.getPageType() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getPageType());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getUrl());
        }
        if (value.getKey() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getKey());
        }
        final int _tmp_3 = value.isFromZip() ? 1 : 0;
        stmt.bindLong(21, _tmp_3);
        final int _tmp_4 = value.isEncrypted() ? 1 : 0;
        stmt.bindLong(22, _tmp_4);
        stmt.bindLong(23, value.getLastModified());
        // Parameter 24 is the WHERE key and repeats the id bound at 1, so the update touches only
        // the row that already has this entity's id. A null id matches no row.
        if (value.getId() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getId());
        }
      }
    };
  }

  @Override
  public long insert(final ReaderEdition obj) {
    // This is Room's guard against a blocking call made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's rowid, or -1 when OR IGNORE skipped a conflicting row.
      final long _result = __insertionAdapterOfReaderEdition.insertAndReturnId(obj);
      // This must run before endTransaction in the finally block. If the insert throws, it is
      // skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<ReaderEdition> obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The result has one rowid per list element, in list order. A skipped conflict gives -1 for
      // that element without stopping the rest, and all rows commit or roll back together.
      final long[] _result = __insertionAdapterOfReaderEdition.insertAndReturnIdsArray(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReaderEdition obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns an affected-row count, which is discarded here, so deleting an edition that
      // isn't stored passes without notice.
      __deletionAdapterOfReaderEdition.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<ReaderEdition> obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is deleted by its id inside the one transaction, so a failure partway through
      // rolls back the earlier deletes too.
      __deletionAdapterOfReaderEdition.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ReaderEdition obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row count is dropped here as well, so updating an edition whose id has no row changes
      // nothing and reports nothing.
      __updateAdapterOfReaderEdition.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<ReaderEdition> obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All elements update in one transaction. An exception on any element undoes the updates
      // already made for the others.
      __updateAdapterOfReaderEdition.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public String getPubGuidForEditionGuid(final String editionGuid) {
    final String _sql = "SELECT publicationId FROM ReaderEdition WHERE id=?";
    // The statement comes from Room's pool with one argument slot. It goes back to the pool
    // through release in the finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (editionGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, editionGuid);
    }
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used as-is and not copied, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first row is read. Because id is the lookup key, at most one row is expected.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getPopupListUrlForEditionGuid(final String editionGuid) {
    final String _sql = "SELECT popupListUrl FROM ReaderEdition WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (editionGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, editionGuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  ReaderEdition get(final SupportSQLiteQuery sqlQuery) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, sqlQuery, false, null);
    try {
      final ReaderEdition _result;
      if(_cursor.moveToFirst()) {
        _result = __readEdition(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  List<ReaderEdition> getList(final SupportSQLiteQuery sqlQuery) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, sqlQuery, false, null);
    try {
      // The list is sized from the cursor's row count, so it does not have to grow while the rows
      // are added.
      final List<ReaderEdition> _result = new ArrayList<ReaderEdition>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits row 0 first and returns false
      // once past the last row.
      while(_cursor.moveToNext()) {
        final ReaderEdition _item;
        _item = __readEdition(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  LiveData<ReaderEdition> getLive(final SupportSQLiteQuery sqlQuery) {
    return __db.getInvalidationTracker().createLiveData(new String[] {"ReaderEdition","ReaderPage","PopupPage"}, false, new Callable<ReaderEdition>() {
      @Override
      public ReaderEdition call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sqlQuery, false, null);
        try {
          final ReaderEdition _result;
          if(_cursor.moveToFirst()) {
            _result = __readEdition(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  LiveData<List<ReaderEdition>> getLiveList(final SupportSQLiteQuery sqlQuery) {
    return __db.getInvalidationTracker().createLiveData(new String[] {"ReaderEdition","ReaderPage","PopupPage"}, false, new Callable<List<ReaderEdition>>() {
      @Override
      public List<ReaderEdition> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sqlQuery, false, null);
        try {
          final List<ReaderEdition> _result = new ArrayList<ReaderEdition>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ReaderEdition _item;
            _item = __readEdition(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public boolean delete(final SupportSQLiteQuery sqlQuery) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, sqlQuery, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public boolean isBookmarkedQuery(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * Builds a ReaderEdition from the cursor's current row and leaves the cursor where it is.
   * Columns are looked up by name, so a projection that omits some columns still works. For a
   * query selecting only id and name, every other index is -1, and those fields keep
   * ReaderEdition's defaults.
   */
  private ReaderEdition __readEdition(final Cursor _cursor) {
    // The 23 name lookups are repeated on every call, so getList and getLiveList run them once per
    // row.
    final int _cursorIndexOfId = _cursor.getColumnIndex("id");
    final int _cursorIndexOfLastModifiedString = _cursor.getColumnIndex("lastModifiedString");
    final int _cursorIndexOfPopupListFileName = _cursor.getColumnIndex("popupListFileName");
    final int _cursorIndexOfPopupListUrl = _cursor.getColumnIndex("popupListUrl");
    final int _cursorIndexOfPublicationName = _cursor.getColumnIndex("publicationName");
    final int _cursorIndexOfSections = _cursor.getColumnIndex("sections");
    final int _cursorIndexOfDate = _cursor.getColumnIndex("date");
    final int _cursorIndexOfName = _cursor.getColumnIndex("name");
    final int _cursorIndexOfPageCount = _cursor.getColumnIndex("pageCount");
    final int _cursorIndexOfPublicationId = _cursor.getColumnIndex("publicationId");
    final int _cursorIndexOfZipUrl = _cursor.getColumnIndex("zipUrl");
    final int _cursorIndexOfDisplayName = _cursor.getColumnIndex("displayName");
    final int _cursorIndexOfContentDir = _cursor.getColumnIndex("contentDir");
    final int _cursorIndexOfContentType = _cursor.getColumnIndex("contentType");
    final int _cursorIndexOfFileName = _cursor.getColumnIndex("fileName");
    final int _cursorIndexOfBookmarked = _cursor.getColumnIndex("isBookmarked");
    final int _cursorIndexOfDownloaded = _cursor.getColumnIndex("isDownloaded");
    final int _cursorIndexOfPageType = _cursor.getColumnIndex("pageType");
    final int _cursorIndexOfUrl = _cursor.getColumnIndex("url");
    final int _cursorIndexOfKey = _cursor.getColumnIndex("key");
    final int _cursorIndexOfFromZip = _cursor.getColumnIndex("isFromZip");
    final int _cursorIndexOfEncrypted = _cursor.getColumnIndex("isEncrypted");
    final int _cursorIndexOfLastModified = _cursor.getColumnIndex("lastModified");
    // The item is created empty and then filled only from the columns the cursor actually has.
    final ReaderEdition _item = new ReaderEdition();
    if (_cursorIndexOfId != -1) {
      _item.setId(_cursor.getString(_cursorIndexOfId));
    }
    if (_cursorIndexOfLastModifiedString != -1) {
      _item.setLastModifiedString(_cursor.getString(_cursorIndexOfLastModifiedString));
    }
    if (_cursorIndexOfPopupListFileName != -1) {
      _item.setPopupListFileName(_cursor.getString(_cursorIndexOfPopupListFileName));
    }
    if (_cursorIndexOfPopupListUrl != -1) {
      _item.setPopupListUrl(_cursor.getString(_cursorIndexOfPopupListUrl));
    }
    if (_cursorIndexOfPublicationName != -1) {
      _item.setPublicationName(_cursor.getString(_cursorIndexOfPublicationName));
    }
    // The stored sections String is handed back to Converters to rebuild the value that
    // setSections takes.
    if (_cursorIndexOfSections != -1) {
      final String _tmp;
      _tmp = _cursor.getString(_cursorIndexOfSections);
      _item.setSections(Converters.fromReaderSectionListToString(_tmp));
    }
    if (_cursorIndexOfDate != -1) {
      _item.setDate(_cursor.getString(_cursorIndexOfDate));
    }
    if (_cursorIndexOfName != -1) {
      _item.setName(_cursor.getString(_cursorIndexOfName));
    }
    // pageCount is read with getInt, and setPageCount receives that int.
    if (_cursorIndexOfPageCount != -1) {
      _item.setPageCount(_cursor.getInt(_cursorIndexOfPageCount));
    }
    if (_cursorIndexOfPublicationId != -1) {
      _item.setPublicationId(_cursor.getString(_cursorIndexOfPublicationId));
    }
    if (_cursorIndexOfZipUrl != -1) {
      _item.setZipUrl(_cursor.getString(_cursorIndexOfZipUrl));
    }
    if (_cursorIndexOfDisplayName != -1) {
      _item.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
    }
    if (_cursorIndexOfContentDir != -1) {
      _item.setContentDir(_cursor.getString(_cursorIndexOfContentDir));
    }
    if (_cursorIndexOfContentType != -1) {
      _item.setContentType(_cursor.getString(_cursorIndexOfContentType));
    }
    if (_cursorIndexOfFileName != -1) {
      _item.setFileName(_cursor.getString(_cursorIndexOfFileName));
    }
    // The stored integer becomes a boolean: 0 gives false, 1 or any other nonzero value gives
    // true, matching the 1/0 written by the adapters.
    if (_cursorIndexOfBookmarked != -1) {
      final boolean _tmp_1;
      final int _tmp_2;
      _tmp_2 = _cursor.getInt(_cursorIndexOfBookmarked);
      _tmp_1 = _tmp_2 != 0;
      _item.setIsBookmarked(_tmp_1);
    }
    if (_cursorIndexOfDownloaded != -1) {
      final boolean _tmp_3;
      final int _tmp_4;
      _tmp_4 = _cursor.getInt(_cursorIndexOfDownloaded);
      _tmp_3 = _tmp_4 != 0;
      _item.setIsDownloaded(_tmp_3);
    }
    if (_cursorIndexOfPageType != -1) {
      _item.setPageType(_cursor.getString(_cursorIndexOfPageType));
    }
    if (_cursorIndexOfUrl != -1) {
      _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
    }
    if (_cursorIndexOfKey != -1) {
      _item.setKey(_cursor.getString(_cursorIndexOfKey));
    }
    // isFromZip and isEncrypted below are decoded with the same nonzero test.
    if (_cursorIndexOfFromZip != -1) {
      final boolean _tmp_5;
      final int _tmp_6;
      _tmp_6 = _cursor.getInt(_cursorIndexOfFromZip);
      _tmp_5 = _tmp_6 != 0;
      _item.setIsFromZip(_tmp_5);
    }
    if (_cursorIndexOfEncrypted != -1) {
      final boolean _tmp_7;
      final int _tmp_8;
      _tmp_8 = _cursor.getInt(_cursorIndexOfEncrypted);
      _tmp_7 = _tmp_8 != 0;
      _item.setIsEncrypted(_tmp_7);
    }
    if (_cursorIndexOfLastModified != -1) {
      // lastModified is read as a long, which matches the bindLong at index 23 in both adapters.
      _item.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
    }
    return _item;
  }
}
