/*
 * Builds and opens the SQLite database behind AppDatabase at schema version 2, with a News table
 * and a HistoryAddresses table that has a unique index on Hash. createOpenHelper hands the
 * configured helper factory a delegate whose callbacks create, drop, open and check those tables.
 * After a migration, validateMigration reads the live schema and throws if either table's columns
 * or index differ from what is expected. Each DAO is built on first request and then reused. The
 * invalidation tracker watches both tables so DAO queries can learn of changes.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.zenrenix.taxophone.address.action.store.AddressDao;
import ru.zenrenix.taxophone.address.action.store.AddressHistoryDaoImpl;
import ru.zenrenix.taxophone.news.dao.NewsDao;
import ru.zenrenix.taxophone.news.dao.NewsDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Written once under the instance lock and read without it; volatile lets threads that skip the
   * lock see the finished DAO.
   */
  private volatile NewsDao _newsDao;

  private volatile AddressDao _addressDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 here must equal the newest migration target. The first hash string is the same
    // value createAllTables stores in room_master_table, and it is compared on open to detect a
    // schema mismatch.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT)");
        // Inserting a second row with the same non-null Hash fails, while SQLite lets several rows
        // hold a null Hash.
        _db.execSQL("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        // Holds a single row under a fixed id whose hash is checked on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"57e544b1e00c4f2e53338bc910ca61a8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the data tables are dropped; createAllTables rewrites room_master_table with INSERT
        // OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `News`");
        _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // A null callback list means none were registered; otherwise each runs in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is set up, so the tracker and the callbacks see
        // an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each entry gives name, SQLite type, NOT NULL flag and primary-key position: 1 marks id
        // as the only key column, and 0 marks a non-key column.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(7);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0));
        _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0));
        _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0));
        _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0));
        _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0));
        _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(_db, "News");
        // The comparison covers columns, foreign keys and indices; a mismatch stops opening and
        // prints both descriptions.
        if (! _infoNews.equals(_existingNews)) {
          throw new IllegalStateException("Migration didn't properly handle News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<String, TableInfo.Column>(11);
        _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0));
        _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0));
        _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0));
        _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<TableInfo.Index>(1);
        // Must match the unique Hash index made in createAllTables, or a migrated database fails
        // this check.
        _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
        final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final TableInfo _existingHistoryAddresses = TableInfo.read(_db, "HistoryAddresses");
        if (! _infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
      }
    }, "57e544b1e00c4f2e53338bc910ca61a8", "444f9ad2ce9f5722871686debb8b9dbb");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must cover the tables the DAOs query, or changes to a missing table reach no
    // observer.
    return new InvalidationTracker(this, "News", "HistoryAddresses");
  }

  @Override
  public NewsDao newsDao() {
    if (_newsDao != null) {
      return _newsDao;
    } else {
      // The second null test stops two threads that both saw null from each building a DAO.
      synchronized (this) {
        if(_newsDao == null) {
          _newsDao = new NewsDaoImpl(this);
        }
        return _newsDao;
      }
    }
  }

  @Override
  public AddressDao getAddressDao() {
    if (_addressDao != null) {
      return _addressDao;
    } else {
      synchronized (this) {
        if(_addressDao == null) {
          _addressDao = new AddressHistoryDaoImpl(this);
        }
        return _addressDao;
      }
    }
  }

  /**
   * Deletes every row of both tables in one transaction, then checkpoints and compacts the file
   * when no outer transaction is open.
   */
  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `News`");
      _db.execSQL("DELETE FROM `HistoryAddresses`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so a caller's open transaction makes this step
      // skip.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
