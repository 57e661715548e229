/*
 * Declares the database's two DAO accessors and the single schema step from version 1 to 2.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import ru.zenrenix.taxophone.address.action.store.AddressDao;
import ru.zenrenix.taxophone.news.dao.NewsDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NewsDao newsDao();

    public abstract AddressDao getAddressDao();

    /**
     * Adds a nullable Name text column, which validateMigration later expects on HistoryAddresses
     * at version 2.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT");
        }
    };
}
