/*
 * Implements the news DAO over a Room database with SQL against the News table. Inserts go through
 * one reusable insertion adapter and deletes through one shared prepared statement. Each query
 * acquires a pooled RoomSQLiteQuery, binds its arguments and copies every cursor row field by
 * field into a new NewsItem. The three list queries and findById repeat the same column-to-setter
 * mapping, so a schema change must be made in all four and in bind alike. Writes run in a
 * transaction that is marked successful only after the work finishes, so an exception rolls it
 * back.
 */
package ru.zenrenix.taxophone.news.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import ru.zenrenix.taxophone.news2.NewsItem;
import ru.zenrenix.taxophone.utils.date.DateUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDaoImpl extends NewsDao {
  // Every statement here runs on this database, and its transactions wrap each write.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NewsItem> __insertionAdapterOfNewsItem;

  // One compiled DELETE is reused across calls; deleteByTmKey acquires it and must release it
  // after each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByVtmKey;

  public NewsDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // This adapter is created once per DAO and reused by every insert call: createQuery supplies
    // the SQL and bind fills one row per entity.
    this.__insertionAdapterOfNewsItem = new EntityInsertionAdapter<NewsItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that a row clashing with a stored one on a primary or unique key is
        // deleted and replaced by the new row, so inserting a known item again overwrites it
        // instead of failing.
        return "INSERT OR REPLACE INTO `News`(`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`WasRead`,`VtmKey`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final NewsItem entity) {
        // Placeholders are 1-based and follow the column list above: priority goes to id, the
        // item's id to ItemId, title to Header, body to Body, date to CreateTime, the read flag to
        // WasRead and the link to VtmKey. Null fields are bound as SQL NULL instead of being
        // unboxed.
        if (entity.getPriority() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getPriority());
        }
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getBody() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBody());
        }
        // The date is stored as the Long that DateUtils.toTimestamp returns, or as NULL when that
        // is null.
        final Long _tmp = DateUtils.toTimestamp(entity.date);
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        // The flag is stored as an integer: 1 for read, 0 for unread.
        final int _tmp_1 = entity.isRead() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        if (entity.getLink() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLink());
        }
      }
    };
    this.__preparedStmtOfDeleteByVtmKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News WHERE VtmKey = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final NewsItem... entities) {
    // The adapter writes all given items inside this one transaction, so an exception on any item
    // leaves none of them written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNewsItem.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void replace(final List<NewsItem> existingList, final List<NewsItem> newList) {
    // The inherited loop runs in one transaction, and each insert it calls opens a nested one. The
    // whole list commits together, and an exception partway rolls back every item.
    __db.beginTransaction();
    try {
      super.replace(existingList, newList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByTmKey(final String vtmKey) {
    // The statement is acquired before the transaction and released in the finally block, so the
    // shared statement comes back even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVtmKey.acquire();
    __db.beginTransaction();
    try {
      // A null key binds NULL, and VtmKey = NULL is never true in SQL, so the delete then removes
      // no rows.
      if (vtmKey == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, vtmKey);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByVtmKey.release(_stmt);
    }
  }

  @Override
  public List<NewsItem> getByTmKey(final String vtmKey) {
    final String _sql = "SELECT * FROM News where VtmKey = ?";
    // This takes a pooled query object sized for one argument; it goes back to the pool in the
    // finally block after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in every query below, a null vtmKey binds NULL, which matches no row, so the result is an
    // empty list.
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by name once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is missing.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      // The list is sized by the row count, so it does not grow while rows are copied.
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        final Integer _tmpPriority;
        // The id column is read into priority and ItemId into the item's id, the reverse of the
        // mapping bind uses.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpPriority = null;
        } else {
          _tmpPriority = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setPriority(_tmpPriority);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId_1)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId_1);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.setBody(_tmpBody);
        Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        // A NULL CreateTime is passed to DateUtils.fromTimestamp as null, so the item's date
        // always comes from that converter.
        _item.date = DateUtils.fromTimestamp(_tmp);
        final boolean _tmpReadState;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadState);
        // Any non-zero WasRead counts as read, so 1 gives true and 0 gives false.
        _tmpReadState = _tmp_1 != 0;
        _item.setReadState(_tmpReadState);
        final String _tmpVtmKey;
        _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
        // The VtmKey column goes back into the item through setLink, the field that bind writes to
        // VtmKey.
        _item.setLink(_tmpVtmKey);
        _result.add(_item);
      }
      // When nothing matches, the result is an empty list, not null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<NewsItem> getByReadState(final String vtmKey, final boolean wasRead) {
    final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ?";
    // The column mapping is the same as in getByTmKey; only the WHERE clause and the second bound
    // argument differ.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    _argIndex = 2;
    // The boolean is bound as 1 or 0 to match how bind stores WasRead, so wasRead false selects
    // only rows holding 0.
    final int _tmp = wasRead ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        final Integer _tmpPriority;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpPriority = null;
        } else {
          _tmpPriority = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setPriority(_tmpPriority);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId_1)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId_1);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.setBody(_tmpBody);
        Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _item.date = DateUtils.fromTimestamp(_tmp_1);
        final boolean _tmpReadState;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReadState);
        _tmpReadState = _tmp_2 != 0;
        _item.setReadState(_tmpReadState);
        final String _tmpVtmKey;
        _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
        _item.setLink(_tmpVtmKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<NewsItem> getSortedByReadState(final String vtmKey,
      final boolean wasRead) {
    // Rows come newest CreateTime first, and rows with a NULL CreateTime sort last, because SQLite
    // orders NULL below every value.
    final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ? ORDER BY CreateTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    _argIndex = 2;
    final int _tmp = wasRead ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        final Integer _tmpPriority;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpPriority = null;
        } else {
          _tmpPriority = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setPriority(_tmpPriority);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId_1)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId_1);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.setBody(_tmpBody);
        Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _item.date = DateUtils.fromTimestamp(_tmp_1);
        final boolean _tmpReadState;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReadState);
        _tmpReadState = _tmp_2 != 0;
        _item.setReadState(_tmpReadState);
        final String _tmpVtmKey;
        _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
        _item.setLink(_tmpVtmKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public NewsItem findById(final Long id, final String vtmKey) {
    // LIMIT 1 keeps at most one row even when several rows share this ItemId and VtmKey.
    final String _sql = "SELECT * FROM News where ItemId = ? AND VtmKey = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id binds NULL, which never equals ItemId, so the lookup then returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfReadState = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final NewsItem _result;
      // Only the first row is read.
      if (_cursor.moveToFirst()) {
        _result = new NewsItem();
        final Integer _tmpPriority;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpPriority = null;
        } else {
          _tmpPriority = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setPriority(_tmpPriority);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId_1)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId_1);
        }
        _result.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _result.setBody(_tmpBody);
        Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _result.date = DateUtils.fromTimestamp(_tmp);
        final boolean _tmpReadState;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadState);
        _tmpReadState = _tmp_1 != 0;
        _result.setReadState(_tmpReadState);
        final String _tmpVtmKey;
        _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
        _result.setLink(_tmpVtmKey);
      } else {
        // When the query finds no row, the method returns null instead of throwing.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
