/*
 * Opens the app's SQLite database through SQLiteOpenHelper and provides static single-query
 * helpers over three tables: Cat (categories), Pos (positions with latitude, longitude and a
 * category id) and Entry (dated texts tied to a position id). Count and lookup helpers run one
 * query, read the first row and close the cursor. Update and insert helpers write one
 * ContentValues row. onCreate creates the tables and seeds sample rows in a language chosen from
 * the device locale, and onUpgrade rebuilds everything the same way. Each helper takes the open
 * database from its caller.
 */
package de.nornera.gpsdiary;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class GpsDiaryDbHelper extends SQLiteOpenHelper
{
    /**
     * A static copy of the context given to the most recently constructed helper.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public GpsDiaryDbHelper(Context context)
    {
        // The database is named GpsDiaryDB at version 1. Raising the version makes
        // SQLiteOpenHelper call onUpgrade, which drops and reseeds all tables.
        super(context, "GpsDiaryDB", null, 1);
        appContext = context;
    }

    static int countCategories(SQLiteDatabase database)
    {
        String sql = "SELECT COUNT(*) AS Cnt FROM Cat ";
        Cursor c   = database.rawQuery(sql, null);
        // COUNT(*) always returns exactly one row, so moveToFirst finds it even for an empty
        // table, and the result is then 0.
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    static int countPositionsInCategory(SQLiteDatabase database, long categoryId)
    {
        String sql = "SELECT COUNT(*) AS Cnt FROM Pos WHERE Pos.CatId = " + categoryId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    static int countEntriesInCategory(SQLiteDatabase database, long categoryId)
    {
        // Joins each entry to its position and counts those whose position belongs to the
        // category; entries without a matching position are not counted.
        String sql = "SELECT COUNT(*) AS Cnt FROM Entry, Pos WHERE Pos.CatId = " + categoryId
                + " AND   Entry.PosId = Pos._id";
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    static int countEntries(SQLiteDatabase database)
    {
        // Counts every Entry row with no join. EntriesPage compares this total with the size of
        // its filtered cursor.
        String sql = "SELECT COUNT(*) AS Cnt FROM Entry;";
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    static int countPositions(SQLiteDatabase database)
    {
        // EntriesPage needs a non-zero result here before it opens the new-entry screen.
        String sql = "SELECT COUNT(*) AS Cnt FROM Pos;";
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    static int countEntriesAtPosition(SQLiteDatabase database, long positionId)
    {
        String sql = "SELECT COUNT(*) AS Cnt FROM Entry WHERE Entry.PosId = " + positionId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    static long updateCategoryName(SQLiteDatabase database, long categoryId, String categoryName)
    {
        ContentValues values = new ContentValues();
        values.put("CatName", categoryName);

        try
        {
            // update throws on a constraint violation, for example renaming to a CatName that
            // another category already has, since the column is UNIQUE. That case returns -1. The
            // method returns 0 even when no row has this id.
            database.update("Cat", values, "_id=" + categoryId, null);
        }
        catch (Exception e)
        {
            return -1;
        }
        return 0;
    }

    static void updateEntryText(SQLiteDatabase database, long entryId, String entryText)
    {
        ContentValues values = new ContentValues();
        values.put("EntryText", entryText);

        // Unlike the category and position updates, a failure here is not caught and reaches the
        // caller.
        database.update("Entry", values, "_id=" + entryId, null);
    }

    static long updatePosition(SQLiteDatabase database, long posId, String posName, long catId)
    {
        ContentValues values = new ContentValues();
        values.put("PosName", posName);
        values.put("CatId"  , catId);

        try
        {
            // PosName is UNIQUE, so taking another position's name throws and returns -1; success
            // returns 0.
            database.update("Pos", values, "_id=" + posId, null);
        }
        catch (Exception e)
        {
            return -1;
        }
        return 0;
    }

    static long insertCategory(SQLiteDatabase database, String categoryName)
    {
        ContentValues values = new ContentValues();
        values.put("CatName", categoryName);
        // insert returns the new row id, or -1 without throwing when it fails, for example on a
        // duplicate CatName.
        return database.insert("Cat", null, values);
    }

    static void insertEntry(SQLiteDatabase database, long posId, String date, String entryText)
    {
        ContentValues values = new ContentValues();
        values.put("PosId"    , posId);
        // Date should be text in yyyy-MM-dd'T'HH:mm:ss form, the pattern EntriesPage parses and
        // sorts on.
        values.put("Date"     , date);
        values.put("EntryText", entryText);

        database.insert("Entry", null, values);
    }

    static long insertPosition(SQLiteDatabase database, long catId, double latitude, double longitude,
            String posName)
    {
        ContentValues values = new ContentValues();
        values.put("CatId"  , catId);
        values.put("Lat"    , latitude);
        values.put("Lng"    , longitude);
        values.put("PosName", posName);

        // Returns the new _id, or -1 if the insert fails, for example on a duplicate PosName.
        return database.insert("Pos", null, values);
    }

    static String getCategoryName(SQLiteDatabase database, long categoryId)
    {
        String sql = "SELECT CatName FROM Cat WHERE  _id = " + categoryId;
        Cursor c   = database.rawQuery(sql, null);
        // Expects a category with this id, since the value is read straight after moveToFirst. The
        // same holds for the other single-row getters below.
        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    static GpsCoordinate getPositionLatLng(SQLiteDatabase database, long positionId)
    {
        String sql = "SELECT Lat, Lng FROM Pos WHERE  _id = " + positionId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        // Both coordinates come from one query, in the column order Lat then Lng.
        GpsCoordinate result = new GpsCoordinate(c.getDouble(0), c.getDouble(1));
        c.close();
        return result;
    }

    static String getEntryText(SQLiteDatabase database, long entryId)
    {
        String sql = "SELECT EntryText FROM Entry WHERE  _id = " + entryId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    static String getEntryDate(SQLiteDatabase database, long entryId)
    {
        String sql = "SELECT Date FROM Entry WHERE  _id = " + entryId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    static long getEntryPositionId(SQLiteDatabase database, long entryId)
    {
        String sql = "SELECT PosId FROM Entry WHERE  _id = " + entryId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        // Lets the entries page go from an entry to its position for the map and share actions.
        long result = c.getLong(0);
        c.close();
        return result;
    }

    // Returns the name of the category the given position belongs to.

    static String getPositionCategoryName(SQLiteDatabase database, long positionId)
    {
        // The inner select finds the position's CatId and the outer select finds that category's
        // name, all in one query.
        String sql = "SELECT CatName FROM Cat WHERE  _id = (SELECT CatId FROM Pos " +
                "WHERE _id = " + positionId + ")";
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    static double getPositionLat(SQLiteDatabase database, long positionId)
    {
        // Reads one coordinate per query; getPositionLatLng reads both at once.
        String sql = "SELECT Lat FROM Pos WHERE  _id = " + positionId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        double result = c.getDouble(0);
        c.close();
        return result;
    }

    static double getPositionLng(SQLiteDatabase database, long positionId)
    {
        String sql = "SELECT Lng FROM Pos WHERE  _id = " + positionId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        double result = c.getDouble(0);
        c.close();
        return result;
    }

    static String getPositionName(SQLiteDatabase database, long positionId)
    {
        String sql = "SELECT PosName FROM Pos WHERE  _id = " + positionId;
        Cursor c   = database.rawQuery(sql, null);
        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        //  Initialize database with example categories, locations and entries.

        database.execSQL("DROP   TABLE IF EXISTS Cat");

        // Seed rows give explicit ids so their references line up: positions point at categories 1
        // and 4, and entries point at positions 1 and 2.
        database.execSQL("CREATE TABLE Cat (_id     INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " CatName TEXT    UNIQUE NOT NULL)");

        // The seed language comes from the device locale when the database is created. de, es and
        // fr get their own names and any other language gets English; a later locale change does
        // not rename the rows.
        if (Locale.getDefault().getLanguage().equals("de"))
        {
            database.execSQL("INSERT INTO Cat VALUES ( 1, 'Zuhause'         )");
            database.execSQL("INSERT INTO Cat VALUES ( 2, 'Gipfel'          )");
            database.execSQL("INSERT INTO Cat VALUES ( 3, 'Restaurant'      )");
            database.execSQL("INSERT INTO Cat VALUES ( 4, 'Sehensw\u00fcrdigkeit')");
        }
        else if (Locale.getDefault().getLanguage().equals("es"))
        {
            database.execSQL("INSERT INTO Cat VALUES ( 1, 'Casa'            )");
            database.execSQL("INSERT INTO Cat VALUES ( 2, 'Cima'            )");
            database.execSQL("INSERT INTO Cat VALUES ( 3, 'Restaurante'     )");
            database.execSQL("INSERT INTO Cat VALUES ( 4, 'Atracci\u00f3n'       )");
        }
        else if (Locale.getDefault().getLanguage().equals("fr"))
        {
            database.execSQL("INSERT INTO Cat VALUES ( 1, 'Chez-moi'        )");
            database.execSQL("INSERT INTO Cat VALUES ( 2, 'Sommet'          )");
            database.execSQL("INSERT INTO Cat VALUES ( 3, 'Restaurant'      )");
            database.execSQL("INSERT INTO Cat VALUES ( 4, 'Curiosit\u00e9s'      )");
        }
        else
        {
            database.execSQL("INSERT INTO Cat VALUES ( 1, 'Home'            )");
            database.execSQL("INSERT INTO Cat VALUES ( 2, 'Summit'          )");
            database.execSQL("INSERT INTO Cat VALUES ( 3, 'Restaurant'      )");
            database.execSQL("INSERT INTO Cat VALUES ( 4, 'Sight'           )");
        }

        // Each table is dropped before it is created, so onCreate also works as a full reset when
        // onUpgrade calls it.
        database.execSQL("DROP   TABLE IF EXISTS Pos");

        // PosName is UNIQUE, which makes insertPosition and updatePosition return -1 on a repeated
        // name.
        database.execSQL("CREATE TABLE Pos (_id     INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " CatId   INTEGER NOT NULL, Lat     REAL    NOT NULL, Lng     REAL    NOT NULL," +
                " PosName TEXT    UNIQUE NOT NULL)");

        if (Locale.getDefault().getLanguage().equals("de"))
        {
            database.execSQL("INSERT INTO Pos VALUES ( 1,  1, 47.123456, 8.654321, 'Robins Zuhause'    )");
            database.execSQL("INSERT INTO Pos VALUES ( 2,  4, 71.171028, 25.783167, 'Nordkap'           )");
        }
        else if (Locale.getDefault().getLanguage().equals("es"))
        {
            database.execSQL("INSERT INTO Pos VALUES ( 1,  1, 47.123456, 8.654321, 'Casa de Robin'     )");
            database.execSQL("INSERT INTO Pos VALUES ( 2,  4, 71.171028, 25.783167, 'Cabo Norte'        )");
        }
        else if (Locale.getDefault().getLanguage().equals("fr"))
        {
            database.execSQL("INSERT INTO Pos VALUES ( 1,  1, 47.123456, 8.654321, 'Chez-soi de Robin' )");
            database.execSQL("INSERT INTO Pos VALUES ( 2,  4, 71.171028, 25.783167, 'Cap Nord'          )");
        }
        else
        {
            database.execSQL("INSERT INTO Pos VALUES ( 1,  1, 47.123456, 8.654321, 'Robins Home'       )");
            database.execSQL("INSERT INTO Pos VALUES ( 2,  4, 71.171028, 25.783167, 'North Cape'        )");
        }

        database.execSQL("DROP   TABLE IF EXISTS Entry");

        // Date is TEXT. The seed rows use the yyyy-MM-dd'T'HH:mm:ss form that EntriesPage parses,
        // and its fixed width makes ORDER BY Date sort by time.
        database.execSQL("CREATE TABLE Entry (_id       INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " PosId     INTEGER NOT NULL, Date      TEXT    NOT NULL, EntryText TEXT    NOT NULL)");

        if (Locale.getDefault().getLanguage().equals("de"))
        {
            database.execSQL("INSERT INTO Entry VALUES ( 1,  1, '2007-09-17T12:00:00', 'Robins Geburtstag'    )");
            database.execSQL("INSERT INTO Entry VALUES ( 2,  2, '2014-06-14T15:45:00', 'Robin war hier'       )");
        }
        else if (Locale.getDefault().getLanguage().equals("es"))
        {
            database.execSQL("INSERT INTO Entry VALUES ( 1,  1, '2007-09-17T12:00:00', 'Cumplea\u00f1os de Robin'  )");
            database.execSQL("INSERT INTO Entry VALUES ( 2,  2, '2014-06-14T15:45:00', 'Robin estaba aqu\u00ed'    )");
        }
        else if (Locale.getDefault().getLanguage().equals("fr"))
        {
            database.execSQL("INSERT INTO Entry VALUES ( 1,  1, '2007-09-17T12:00:00', 'Anniversaire de Robin')");
            database.execSQL("INSERT INTO Entry VALUES ( 2,  2, '2014-06-14T15:45:00', 'Robin a \u00e9t\u00e9 ici'      )");
        }
        else
        {
            database.execSQL("INSERT INTO Entry VALUES ( 1,  1, '2007-09-17T12:00:00', 'Robins Birthday'      )");
            database.execSQL("INSERT INTO Entry VALUES ( 2,  2, '2014-06-14T15:45:00', 'Robin was here'       )");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Drop all tables and create them anew:

        onCreate(database);
    }
}
