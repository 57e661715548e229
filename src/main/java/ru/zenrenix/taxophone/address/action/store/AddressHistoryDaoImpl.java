/*
 * Stores, reads and deletes saved address rows in the HistoryAddresses table on a Room database.
 * Each read runs a SELECT, looks up the column indexes once and copies every row into a new
 * HistoryAddress, turning the LastTripDate number back into a Date through DateUtils. Writes run
 * inside a transaction on the same database, through reusable insert, delete and update statements
 * built in the constructor. The Name column splits the rows into two lists: getHistory returns
 * rows where Name is NULL, and getFavorites returns rows where it is set.
 */
package ru.zenrenix.taxophone.address.action.store;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.utils.date.DateUtils;

/**
 * Every method runs synchronously on the calling thread. The three adapters and the shared update
 * statement prepare their SQL and reuse it across calls.
 */
public final class AddressHistoryDaoImpl implements AddressDao {
    /**
     * The database behind every query and transaction here; all writes begin and end their
     * transaction on it.
     */
    private final RoomDatabase db;
    /**
     * Used by insertAll. With OR REPLACE, a row that conflicts on a constraint such as the id is
     * replaced rather than rejected.
     */
    private final EntityInsertionAdapter insertOrReplaceAdapter;
    /**
     * Used by insert. With OR ABORT, a conflicting row makes the insert throw and leaves the table
     * unchanged.
     */
    private final EntityInsertionAdapter insertAdapter;
    /**
     * Used by delete; it matches rows on id only.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;
    /**
     * Backs update(). It is acquired and released around each call so the compiled statement can
     * be reused.
     */
    private final SharedSQLiteStatement updateStatement;

    public AddressHistoryDaoImpl(RoomDatabase __db) {
        this.db = __db;
        this.insertOrReplaceAdapter = new EntityInsertionAdapter<HistoryAddress>(__db) {
            @Override
            public String createQuery() {
                // The eleven placeholders follow the column list, and bind() must fill indexes 1
                // to 11 in that same order.
                return "INSERT OR REPLACE INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryAddress value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    // The id is narrowed to int before it is bound as a long, so ids beyond the
                    // int range would not survive.
                    statement.bindLong(1, value.getId().intValue());
                }
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getSubtitle());
                }
                if (value.getEntrance() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEntrance());
                }
                // Lat, Lon and Count are primitives, so they are always bound and never NULL.
                statement.bindDouble(5, value.getLat());
                statement.bindDouble(6, value.getLon());
                if (value.getObtainedFrom() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getObtainedFrom());
                }
                statement.bindLong(8, value.getCount());
                // LastTripDate is stored as a number from DateUtils.toTimestamp; a null result is
                // written as NULL.
                Long _tmp = DateUtils.toTimestamp(value.getLastTripDate());
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp.longValue());
                }
                if (value.getHash() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getHash());
                }
                if (value.getName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getName());
                }
            }
        };
        // The binding matches insertOrReplaceAdapter field for field, and only the conflict clause
        // differs, so any column change must be made in both.
        this.insertAdapter = new EntityInsertionAdapter<HistoryAddress>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryAddress value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId().intValue());
                }
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getSubtitle());
                }
                if (value.getEntrance() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEntrance());
                }
                statement.bindDouble(5, value.getLat());
                statement.bindDouble(6, value.getLon());
                if (value.getObtainedFrom() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getObtainedFrom());
                }
                statement.bindLong(8, value.getCount());
                Long _tmp = DateUtils.toTimestamp(value.getLastTripDate());
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp.longValue());
                }
                if (value.getHash() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getHash());
                }
                if (value.getName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getName());
                }
            }
        };
        // Only the id is bound, so the other fields of the passed object do not affect which row
        // is removed. In SQL, `id = NULL` is never true, so an object with a null id deletes
        // nothing.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<HistoryAddress>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `HistoryAddresses` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryAddress value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId().intValue());
                }
            }
        };
        // The placeholder order differs from the insert adapters: the ten data columns come first
        // and id is last, at index 11, for the WHERE clause.
        this.updateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE HistoryAddresses SET Title = ?, Subtitle = ?, Entrance = ?, Lat = ?, Lon = ?, ObtainedFrom = ?, Count = ?, LastTripDate = ?, Hash = ?, Name = ? WHERE id = ?";
            }
        };
    }

    @Override
    public List<HistoryAddress> getHistory() {
        // This query has no parameters, so the argument count is 0. Rows with Name IS NULL come
        // back here, and the rest go to getFavorites, so each row is in exactly one of the two
        // lists.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE Name IS NULL", 0);
        Cursor _cursor = this.db.query(_statement);
        try {
            // Column indexes are resolved once, before the loop. getColumnIndexOrThrow throws if
            // the table lacks a column, so renaming a column breaks this read at once.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
            int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
            int _cursorIndexOfEntrance = _cursor.getColumnIndexOrThrow("Entrance");
            int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("Lat");
            int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("Lon");
            int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
            int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
            int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("LastTripDate");
            int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
            int _cursorIndexOfStreet = _cursor.getColumnIndexOrThrow("Name");
            // The list is sized up front to the row count of the cursor; with no rows it stays
            // empty, never null.
            List<HistoryAddress> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                HistoryAddress _item = new HistoryAddress();
                // The id goes through isNull first because getInt has no way to return null.
                // String columns come back as null straight from getString.
                _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfId)));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setSubtitle(_cursor.getString(_cursorIndexOfSubtitle));
                _item.setEntrance(_cursor.getString(_cursorIndexOfEntrance));
                // Lat, Lon and Count are read into primitives with no null check.
                _item.setLat(_cursor.getDouble(_cursorIndexOfLatitude));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLongitude));
                _item.setObtainedFrom(_cursor.getString(_cursorIndexOfObtainedFrom));
                _item.setCount(_cursor.getInt(_cursorIndexOfCount));
                // LastTripDate is checked for NULL before getLong, so a missing date reaches
                // DateUtils.fromTimestamp as null instead of 0.
                _item.setLastTripDate(DateUtils.fromTimestamp(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfCreatedAt))));
                _item.setHash(_cursor.getString(_cursorIndexOfHash));
                _item.setName(_cursor.getString(_cursorIndexOfStreet));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public HistoryAddress findByName(String address) {
        // The argument is matched against the Hash column, not Name. With LIMIT 1 the method
        // returns at most one address, or null when nothing matches.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses where Hash = ? LIMIT 1", 1);
        // A null argument binds NULL. Since `Hash = NULL` never matches in SQL, the method then
        // returns null.
        if (address == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, address);
        }
        Cursor _cursor = this.db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
            int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
            int _cursorIndexOfEntrance = _cursor.getColumnIndexOrThrow("Entrance");
            int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("Lat");
            int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("Lon");
            int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
            int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
            int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("LastTripDate");
            int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
            int _cursorIndexOfStreet = _cursor.getColumnIndexOrThrow("Name");
            // This stays null unless moveToFirst finds a row.
            HistoryAddress _result = null;
            if (_cursor.moveToFirst()) {
                HistoryAddress _item = new HistoryAddress();
                _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfId)));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setSubtitle(_cursor.getString(_cursorIndexOfSubtitle));
                _item.setEntrance(_cursor.getString(_cursorIndexOfEntrance));
                _item.setLat(_cursor.getDouble(_cursorIndexOfLatitude));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLongitude));
                _item.setObtainedFrom(_cursor.getString(_cursorIndexOfObtainedFrom));
                _item.setCount(_cursor.getInt(_cursorIndexOfCount));
                _item.setLastTripDate(DateUtils.fromTimestamp(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfCreatedAt))));
                _item.setHash(_cursor.getString(_cursorIndexOfHash));
                _item.setName(_cursor.getString(_cursorIndexOfStreet));
                _result = _item;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public HistoryAddress findById(long id) {
        // There is no LIMIT here, and moveToFirst reads only the first row, so any duplicate ids
        // past the first are ignored.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE id = ?", 1);
        _statement.bindLong(1, id);
        Cursor _cursor = this.db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
            int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
            int _cursorIndexOfEntrance = _cursor.getColumnIndexOrThrow("Entrance");
            int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("Lat");
            int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("Lon");
            int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
            int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
            int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("LastTripDate");
            int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
            int _cursorIndexOfStreet = _cursor.getColumnIndexOrThrow("Name");
            HistoryAddress _result = null;
            if (_cursor.moveToFirst()) {
                HistoryAddress _item = new HistoryAddress();
                _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfId)));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setSubtitle(_cursor.getString(_cursorIndexOfSubtitle));
                _item.setEntrance(_cursor.getString(_cursorIndexOfEntrance));
                _item.setLat(_cursor.getDouble(_cursorIndexOfLatitude));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLongitude));
                _item.setObtainedFrom(_cursor.getString(_cursorIndexOfObtainedFrom));
                _item.setCount(_cursor.getInt(_cursorIndexOfCount));
                _item.setLastTripDate(DateUtils.fromTimestamp(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfCreatedAt))));
                _item.setHash(_cursor.getString(_cursorIndexOfHash));
                _item.setName(_cursor.getString(_cursorIndexOfStreet));
                _result = _item;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<HistoryAddress> getFavorites() {
        // This is the complement of getHistory: only rows whose Name is set.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL", 0);
        Cursor _cursor = this.db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
            int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("Subtitle");
            int _cursorIndexOfEntrance = _cursor.getColumnIndexOrThrow("Entrance");
            int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("Lat");
            int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("Lon");
            int _cursorIndexOfObtainedFrom = _cursor.getColumnIndexOrThrow("ObtainedFrom");
            int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("Count");
            int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("LastTripDate");
            int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("Hash");
            int _cursorIndexOfStreet = _cursor.getColumnIndexOrThrow("Name");
            List<HistoryAddress> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                HistoryAddress _item = new HistoryAddress();
                _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfId)));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setSubtitle(_cursor.getString(_cursorIndexOfSubtitle));
                _item.setEntrance(_cursor.getString(_cursorIndexOfEntrance));
                _item.setLat(_cursor.getDouble(_cursorIndexOfLatitude));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLongitude));
                _item.setObtainedFrom(_cursor.getString(_cursorIndexOfObtainedFrom));
                _item.setCount(_cursor.getInt(_cursorIndexOfCount));
                _item.setLastTripDate(DateUtils.fromTimestamp(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfCreatedAt))));
                _item.setHash(_cursor.getString(_cursorIndexOfHash));
                _item.setName(_cursor.getString(_cursorIndexOfStreet));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertAll(HistoryAddress... address) {
        // All the given addresses are written in one transaction, so either every row is stored or
        // none is. Rows that clash with an existing id replace it.
        this.db.beginTransaction();
        try {
            this.insertOrReplaceAdapter.insert(address);
            // This line marks the transaction to commit. If the insert throws, it is skipped, and
            // endTransaction rolls everything back.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void insert(HistoryAddress address) {
        // A single row goes in with OR ABORT. A conflict throws out of this method, and the
        // transaction rolls back because it was never marked successful.
        this.db.beginTransaction();
        try {
            this.insertAdapter.insert(address);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(String title, String subtitle, String entrance, double lat, double lon, String name, int count, Date createdAt, String hash, String street, int id) {
        // The statement is acquired before the transaction begins. It is released in finally,
        // after endTransaction, so it goes back for reuse even when binding or execution fails.
        SupportSQLiteStatement _stmt = this.updateStatement.acquire();
        this.db.beginTransaction();
        try {
            // The parameters bind to indexes 1 to 11 in the order of the UPDATE's SET list, not in
            // the order of this method's parameter list.
            if (title == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, title);
            }
            if (subtitle == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, subtitle);
            }
            if (entrance == null) {
                _stmt.bindNull(3);
            } else {
                _stmt.bindString(3, entrance);
            }
            _stmt.bindDouble(4, lat);
            _stmt.bindDouble(5, lon);
            // The parameter name is written to the ObtainedFrom column, at index 6.
            if (name == null) {
                _stmt.bindNull(6);
            } else {
                _stmt.bindString(6, name);
            }
            // count goes into Count. createdAt, just below, goes into LastTripDate through
            // DateUtils.toTimestamp, with null stored as NULL.
            _stmt.bindLong(7, count);
            Long _tmp = DateUtils.toTimestamp(createdAt);
            if (_tmp == null) {
                _stmt.bindNull(8);
            } else {
                _stmt.bindLong(8, _tmp.longValue());
            }
            if (hash == null) {
                _stmt.bindNull(9);
            } else {
                _stmt.bindString(9, hash);
            }
            // The parameter street is written to the Name column, at index 10. Setting it to null
            // moves the row from getFavorites to getHistory.
            if (street == null) {
                _stmt.bindNull(10);
            } else {
                _stmt.bindString(10, street);
            }
            // The id fills the WHERE clause. If no row has this id, nothing changes and no error
            // is raised, since the affected-row count from executeUpdateDelete is discarded.
            _stmt.bindLong(11, id);
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.updateStatement.release(_stmt);
        }
    }

    @Override
    public void delete(HistoryAddress address) {
        this.db.beginTransaction();
        try {
            // handle runs the DELETE with this address's id inside the transaction opened above,
            // and the next line commits it.
            this.deleteAdapter.handle(address);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }
}
