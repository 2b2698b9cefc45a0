package com.torvevo.diarylite.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvevo.diarylite.sqlite.model.Location;

/**
 * Handle database operations for Location table
 */
public class LocationDataSource {

    // Database fields
    private SQLiteDatabase database;
    /**
     * This is its own helper on diary.db, separate from the one in EntriesDataSource.
     */
    private DiarySQLiteHelper dbHelper;

    /**
     * Public constuctor
     *
     * @param context
     */
    public LocationDataSource(Context context) {
        dbHelper = new DiarySQLiteHelper(context);
    }

    /**
     * Open connection with the DB
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close connection with the DB
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Add the location to the database
     *
     * @param location
     */
    public Location addLocation(Location location) {
        // The id is written into the object passed in, and that same object is returned. The id is
        // -1 if the insert fails.
        ContentValues values = new ContentValues();
        values.put(DiarySQLiteHelper.LOCATION_COLUMN_LATITUDE, location.latitude);
        values.put(DiarySQLiteHelper.LOCATION_COLUMN_LONGITUDE, location.longitude);
        values.put(DiarySQLiteHelper.LOCATION_COLUMN_ADDRESS, location.address);

        long insertId = database.insert(DiarySQLiteHelper.TABLE_LOCATION, null, values);
        location.id = insertId;
        return location;
    }

    /**
     * Edit the location from database
     *
     * @param location
     */
    public Location editLocation(Location location) {
        // An id of -1 marks a location that was never stored, so it is inserted instead. Any other
        // id is updated in place.
        if (location.id != -1) {

            ContentValues values = new ContentValues();
            values.put(DiarySQLiteHelper.LOCATION_COLUMN_LATITUDE, location.latitude);
            values.put(DiarySQLiteHelper.LOCATION_COLUMN_LONGITUDE, location.longitude);
            values.put(DiarySQLiteHelper.LOCATION_COLUMN_ADDRESS, location.address);
            String strFilter = DiarySQLiteHelper.COLUMN_ID + "=" + location.id;
            // A count of 0 means no row had that id. Nothing is inserted in that case.
            int updatedRows = database.update(DiarySQLiteHelper.TABLE_LOCATION, values, strFilter, null);
            Log.e("e", "**" + updatedRows);
        } else {
            //Insert the location in the mean time
            location = addLocation(location);
        }
        return location;
    }

    /**
     * Returns null when no row has this id; otherwise it returns a newly built Location. The id is
     * bound as a string argument.
     */
    public Location getLocation(long id) {
        Location location = new Location();

        // 1. build the query
        Cursor cursor =
                database.rawQuery("select * from " + DiarySQLiteHelper.TABLE_LOCATION + " where " +
                        DiarySQLiteHelper.COLUMN_ID + " = ?", new String[]{id + ""});
        // 2. read the matching row, if any
        if (cursor.getCount() == 0) {
            location = null;
        } else {
            cursor.moveToFirst();
            location = cursorToLocation(cursor);
        }
        cursor.close();
        return location;
    }

    /**
     * Transform Cursor to location object
     *
     * @param cursor
     * @return location
     */
    private Location cursorToLocation(Cursor cursor) {
        // The positions rely on "select *" returning the columns in creation order: _id, latitude,
        // longitude, address.
        Location location = new Location();
        location.id = cursor.getLong(0);
        location.latitude = cursor.getDouble(1);
        location.longitude = cursor.getDouble(2);
        location.address = cursor.getString(3);
        return location;
    }
}
