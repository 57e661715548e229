package ru.zenrenix.taxophone.address.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging2.Logger;

/**
 * Singleton helper whose schema is never created by SQLite. The database is a prebuilt file copied
 * from the raw resource into the app files directory. Queries open that file directly by path.
 */
public class AddressDatabase extends SQLiteOpenHelper
{
    private static AddressDatabase _instance;
    private File _databaseFile;
    private SQLiteDatabase _database;
 
    private AddressDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        
        // The copy runs in the constructor, so the first getInstance call prepares the file before
        // any query can open it.
        prepareDatabase();
    }
    
    /**
     * Left empty because tables and data come with the bundled file, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {}
   
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {}
    
    /**
     * @return Признак, требуется ли копировать файл база данных из raw-ресурсов
     */
    private boolean isCopyNeeded(File databaseFile) throws IOException
    {
        // The file is copied again when it is missing or its size differs from the resource. A
        // file of the same size with different content is kept.
        return !databaseFile.exists() || !hasSameSize(databaseFile);        
    }
    
    /**
     * Признак, что файл и raw-ресурс адресной книги имеют одинаковое количество байт
     */
    private boolean hasSameSize(File file) throws IOException
    {
    	final InputStream rawInputStream =
    			TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        
        // available() on the raw resource stream is taken as the full resource length in bytes.
        return file.length() == rawInputStream.available();
    }
    
    /**
     * Извлекает базу данных адресной книги из raw-ресурса и копирует в папку приложения
     */
    private void copyFromRaw() throws IOException
    {
        final InputStream rawInputStream =
            TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        
        String outFileName = _databaseFile.getAbsolutePath();        
        
        OutputStream outputStream = new FileOutputStream(outFileName);
        
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop. Each chunk is at most 1024 bytes.
        while((length = rawInputStream.read(buffer)) > 0)
            outputStream.write(buffer, 0, length);
            
        outputStream.flush();
        outputStream.close();
        
        rawInputStream.close();
    }
    
    /**
     * Подготовить файл базы данных адресной книги в папке приложения,
     * при необходимости скопировав его из raw-ресурса
     */
    private void prepareDatabase()
    {
        try
        {
            _databaseFile = new File(TaxophoneApplication.instance().getFilesDir(), "addresses.db");
            
            // Errors are only logged. _databaseFile is assigned first, so query still tries to
            // open whatever file is at that path.
            if (isCopyNeeded(_databaseFile))
                copyFromRaw();
        }
        catch (Exception ex)
        {
        	Logger.getInstance().logException(ex);
            Logger.getInstance().debug(AddressDatabase.class, "не удается скопировать базу данных");
        }
    }
  
    
    /**
     * Вернуть единственный экземпляр AddressDatabase
     * @return AddressDatabase
     */
    public static AddressDatabase getInstance(Context context)
    {
        // Created on the first call only; later calls return the same instance and ignore their
        // context.
        if (_instance == null)
            _instance = new AddressDatabase(context, null, null, 1);
        
        return _instance;
    }
    
    /**
     * Выполнить запрос к БД и вернуть набор записей
     */
    public Cursor query(String sql, String[] args)
    {
        Logger.getInstance().debug(AddressDatabase.class, "Запрос к базе данных: " + sql);
        
        if (args != null)
            Logger.getInstance().debug(AddressDatabase.class, "Параметры: " + Arrays.toString(args));
        
        TaxophoneApplication.instance().getFilesDir();
        // One connection is opened on first use and shared by later calls. The caller owns the
        // returned cursor and must close it.
        if (_database == null || !_database.isOpen())
            _database = SQLiteDatabase.openDatabase(_databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        return _database.rawQuery(sql, args);
    }
}
