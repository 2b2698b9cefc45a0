package com.torvevo.diarylite.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.sqlite.model.Location;
import com.torvevo.diarylite.sqlite.model.Photo;
import com.torvevo.diarylite.utils.Utils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class to handle database operations for entry table.
 */
public class EntriesDataSource {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Each data source builds its own helper on the same diary.db file, so open and close have to
     * be called on every one of them. This class does that for its three children.
     */
    private DiarySQLiteHelper dbHelper;
    private PhotosDataSource photoDataSource;
    private LocationDataSource locationDataSource;
    private MoodsDataSource moodsDataSource;
    /**
     * The order must match the indices read in cursorToEntry (0 through 6).
     */
    private String[] allColumns = {DiarySQLiteHelper.COLUMN_ID,
            DiarySQLiteHelper.ENTRY_COLUMN_TITLE,
            DiarySQLiteHelper.ENTRY_COLUMN_TEXT,
            DiarySQLiteHelper.ENTRY_COLUMN_DATE_TIME,
            DiarySQLiteHelper.ENTRY_COLUMN_IS_PRIVATE,
            DiarySQLiteHelper.ENTRY_COLUMN_LOCATION,
            DiarySQLiteHelper.ENTRY_COLUMN_WEATHER};

    /**
     * Public constructor
     *
     * @param context
     */
    public EntriesDataSource(Context context) {
        dbHelper = new DiarySQLiteHelper(context);
        photoDataSource = new PhotosDataSource(context);
        locationDataSource = new LocationDataSource(context);
        moodsDataSource = new MoodsDataSource(context);
    }

    /**
     * Open connection with the DB
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        // The first call may create or upgrade the file. Every other method needs open() to have
        // been called first.
        database = dbHelper.getWritableDatabase();
        photoDataSource.open();
        locationDataSource.open();
        moodsDataSource.open();
    }

    /**
     * Close connection with the DB
     */
    public void close() {
        dbHelper.close();
        photoDataSource.close();
        locationDataSource.close();
        moodsDataSource.close();
    }

    /**
     * Insert Entry in the Database
     *
     * @param entry Entry
     * @return new Entry created
     */
    public Entry addEntry(Entry entry) {
        //Set location for this entry
        if (entry.location != null) {
            // The location row is stored first because the entry row keeps its id. addLocation
            // writes the new id into the same object.
            Location tempLoc = locationDataSource.addLocation(entry.location);
            entry.location.id = tempLoc.id;
        } else
            entry.location = new Location();
        /*
         * Insert new entry
         */
        ContentValues values = new ContentValues();
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_TITLE, entry.title);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_TEXT, entry.entry);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_DATE_TIME, entry.date);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_IS_PRIVATE, entry.isPrivate ? 1 : 0);
        // With no location, a blank Location was attached above, so entry.location is never null
        // here and its id is written as it stands.
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_LOCATION, entry.location.id);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_WEATHER, entry.weather);
        // insert returns -1 on failure. The photos and moods below would then be stored under
        // entry id -1.
        long insertId = database.insert(DiarySQLiteHelper.TABLE_ENTRY, null,
                values);
        entry.id = insertId;

        /*
         * Insert the url to the photos in the db
         */
        for (String url : entry.listPhotos) {
            // entry.listPhotos must not be null. An empty list adds no photo rows.
            Photo tempPhoto = new Photo();
            tempPhoto.entry_id = insertId;
            tempPhoto.uri = url;
            photoDataSource.addPhoto(tempPhoto);
        }
        /*
         *Insert the moods for this entry
         */
        if (entry.moods.size() != 0)
            moodsDataSource.addMoods(entry.id, entry.moods);

        // This in-memory count is kept in step with inserts and deletes. getAllEntries and
        // getListEntries reset it from a full read.
        Utils.currentEntriesNumber++;

        return entry;
    }

    /**
     * Edit an entry in the db
     *
     * @param entry
     * @return
     */
    public Entry editEntry(Entry entry) {
        // An id of 1 or more means an existing location row, which is updated; anything else is
        // inserted as a new row. A null location is replaced by a blank one so the entry can still
        // be written.
        if (entry.location != null) {
            if (entry.location.id >= 1) {
                //The current location has an id (it's not new)
                Location tempLoc = locationDataSource.editLocation(entry.location);
                entry.location.id = tempLoc.id;
            } else {
                //The current location is new and has to be inserted in the database
                Location tempLoc = locationDataSource.addLocation(entry.location);
                entry.location.id = tempLoc.id;
            }
        } else
            entry.location = new Location();

        ContentValues values = new ContentValues();
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_TITLE, entry.title);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_TEXT, entry.entry);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_DATE_TIME, entry.date);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_IS_PRIVATE, entry.isPrivate ? 1 : 0);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_LOCATION, entry.location.id);
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_WEATHER, entry.weather);
        String strFilter = DiarySQLiteHelper.COLUMN_ID + "=" + entry.id;
        // This returns the number of rows changed, which is 0 when entry.id matches no row. The
        // photos and moods are still rewritten in that case.
        int updatedRows = database.update(DiarySQLiteHelper.TABLE_ENTRY, values, strFilter, null);
        Log.e("e", "**" + updatedRows);
        // Delete all photos
        photoDataSource.deletePhoto(entry.id);

        /*
         * Insert the url to the photos in the db
         */
        for (String url : entry.listPhotos) {
            // All photo rows for this entry were deleted just above, so each edit re-inserts them
            // with new photo ids.
            Photo tempPhoto = new Photo();
            tempPhoto.entry_id = entry.id;
            tempPhoto.uri = url;
            photoDataSource.addPhoto(tempPhoto);
        }
        /*
         * Delete all previous moods for this entry
         * And reinsert the moods
         */
        moodsDataSource.editMoodsForEntry(entry);
        return entry;
    }

    /**
     * With a null where clause this clears the private flag on every entry.
     */
    public void changePrivateToPublic() {
        ContentValues values = new ContentValues();
        values.put(DiarySQLiteHelper.ENTRY_COLUMN_IS_PRIVATE, 0);
        database.update(DiarySQLiteHelper.TABLE_ENTRY, values, null, null);
    }

    /**
     * Removes the entry from the DB.
     *
     * @param entry
     */
    public void deleteEntry(Entry entry) {
        // Photos and moods are deleted before the entry because no cascade exists. The counter is
        // decremented even when no row matched.
        long id = entry.id;
        Log.d(getClass().getName(), "Entry deleted with id: " + id);
        /*
         * Delete all the photos
         */
        photoDataSource.deletePhoto(id);
        /*
         * Delete the moods
         */
        moodsDataSource.deleteMoodsForEntry(id);
        /*
         * Delete the entry
         */
        database.delete(DiarySQLiteHelper.TABLE_ENTRY,
                DiarySQLiteHelper.COLUMN_ID + " = " + id, null);
        Utils.currentEntriesNumber--;
    }

    /**
     * Get all the entries from the database
     *
     * @return Map Entry list
     */
    public Map<String, ArrayList<Entry>> getAllEntries() {
        // Each entry costs three more queries (photos, moods, location).
        ArrayList<Entry> listEntries = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Formats in the default locale and time zone, giving keys like "March 05, 2021". Entries
        // are grouped by calendar day.
        DateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");

        Cursor cursor = database.query(DiarySQLiteHelper.TABLE_ENTRY,
                allColumns, null, null, null, null, null);

        // On an empty table isAfterLast is already true, so the loop is skipped and an empty map
        // is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //Entry
            Entry entry = cursorToEntry(cursor);
            //Photos
            List<Photo> tempPhotos = photoDataSource.getAllPhotos(entry.id);
            for (Photo tempPhoto : tempPhotos) {
                entry.listPhotos.add(tempPhoto.uri);
            }
            //Moods
            ArrayList<Long> moods = moodsDataSource.getMoodsForEntry(entry.id);
            Log.e("moodsNbr", "***" + moods.size());
            for (Long tempMood : moods) {
                entry.moods.add(tempMood);
            }
            //Location
            entry.location = locationDataSource.getLocation(entry.location.id);

            // entry.location is null here when its id matches no location row.
            listEntries.add(entry);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        //Set the number of entries stored
        Utils.currentEntriesNumber = listEntries.size();

        //Create the map
        Map<String, ArrayList<Entry>> mapEntries = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Sections sort by the date that their "MMMM dd, yyyy" name stands for.
                return sdf.parse(lhs, new ParsePosition(0)).compareTo(sdf.parse(rhs, new ParsePosition(0)));
            }
        });

        // The query has no ORDER BY, so entries within one day keep whatever order SQLite returns.
        for (Entry ent : listEntries) {
            //Get date of the entry
            calendar.setTimeInMillis(ent.date);

            String nameSection = sdf.format(calendar.getTime());
            if (mapEntries.containsKey(nameSection)) {
                //Current date already exists in map
                mapEntries.get(nameSection).add(ent);
            } else {
                //Current date does not exists in map
                ArrayList<Entry> temp = new ArrayList<>();
                temp.add(ent);
                mapEntries.put(nameSection, temp);
            }
        }
        return mapEntries;
    }

    /**
     * Get all the entries from the database and store it in a list
     *
     * @return entry list
     */
    public ArrayList<Entry> getListEntries() {
        ArrayList<Entry> listEntries = new ArrayList<>();

        Cursor cursor = database.query(DiarySQLiteHelper.TABLE_ENTRY,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //Entry
            Entry entry = cursorToEntry(cursor);

            //Photos
            List<Photo> tempPhotos = photoDataSource.getAllPhotos(entry.id);
            for (Photo tempPhoto : tempPhotos) {
                entry.listPhotos.add(tempPhoto.uri);
            }
            //Moods
            ArrayList<Long> moods = moodsDataSource.getMoodsForEntry(entry.id);
            Log.e("moodsNbr", "***" + moods.size());
            for (Long tempMood : moods) {
                entry.moods.add(tempMood);
            }
            //Location
            entry.location = locationDataSource.getLocation(entry.location.id);

            listEntries.add(entry);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        Utils.currentEntriesNumber = listEntries.size();
        return listEntries;
    }

    /**
     * Get all the entries from the database and store it in a list if it is geolocated
     *
     * @return entry list
     */
    public ArrayList<Entry> getLocatedEntries() {
        // Unlike the other two readers, this one leaves Utils.currentEntriesNumber unchanged.
        ArrayList<Entry> listEntries = new ArrayList<>();

        Cursor cursor = database.query(DiarySQLiteHelper.TABLE_ENTRY,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //Entry
            Entry entry = cursorToEntry(cursor);
            //Photos
            List<Photo> tempPhotos = photoDataSource.getAllPhotos(entry.id);
            for (Photo tempPhoto : tempPhotos) {
                entry.listPhotos.add(tempPhoto.uri);
            }
            //Moods
            ArrayList<Long> moods = moodsDataSource.getMoodsForEntry(entry.id);
            for (Long tempMood : moods) {
                entry.moods.add(tempMood);
            }
            //Location
            entry.location = locationDataSource.getLocation(entry.location.id);

            //Add the entry the list if it has a location
            if (entry.location != null && entry.location.id >= 1) {
                // Only entries whose location id resolved to a stored row with an id of 1 or more
                // are kept.
                listEntries.add(entry);
            }

            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        return listEntries;
    }

    /**
     * Transform Cursor to Entry Object
     *
     * @param cursor
     * @return An entry
     */
    private Entry cursorToEntry(Cursor cursor) {
        // The indices follow allColumns. The location holds only an id until the caller loads the
        // full row.
        Entry entry = new Entry();
        entry.id = cursor.getLong(0);
        entry.title = cursor.getString(1);
        entry.entry = cursor.getString(2);
        entry.date = cursor.getLong(3);
        entry.isPrivate = (cursor.getInt(4) != 0);
        entry.location = new Location();
        entry.location.id = (cursor.getLong(5));
        entry.weather = cursor.getLong(6);
        return entry;
    }
}
