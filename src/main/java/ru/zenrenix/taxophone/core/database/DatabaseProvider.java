package ru.zenrenix.taxophone.core.database;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase;

/**
 * Holds the single Room database of the app (tables News and HistoryAddresses, schema version 2).
 * The database is opened on first use with the application context.
 */
public class DatabaseProvider {
    /**
     * Room opens the file by this name. Changing it starts an empty database and leaves the old
     * file unused on disk.
     */
    private static final String DATABASE_NAME = "app_database";

    private static DatabaseProvider instance;

    private AppDatabase database;

    private DatabaseProvider() {
    }

    public static DatabaseProvider getInstance() {
        if (instance == null) {
            synchronized (DatabaseProvider.class) {
                if (instance == null) {
                    instance = new DatabaseProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Version 1 stores are upgraded by AppDatabase.MIGRATION_1_2. News reads in NewsLocalStore are
     * synchronous, so queries are allowed on the calling thread.
     */
    public synchronized AppDatabase getDatabase() {
        // The database is built once, under this method's lock, so concurrent first callers share
        // the same instance.
        if (database == null) {
            database = Room.databaseBuilder(TaxophoneApplication.instance(), AppDatabase.class, DATABASE_NAME)
                    .addMigrations(AppDatabase.MIGRATION_1_2)
                    .allowMainThreadQueries()
                    .build();
        }
        return database;
    }
}
