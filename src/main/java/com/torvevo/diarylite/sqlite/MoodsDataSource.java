package com.torvevo.diarylite.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvevo.diarylite.sqlite.model.Entry;

import java.util.ArrayList;

/**
 * Handles the moods link table. An entry may have many rows, and a mood repeated in the list is
 * stored as separate rows since there is no unique constraint.
 */
public class MoodsDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DiarySQLiteHelper dbHelper;

    /**
     * Public constuctor
     *
     * @param context
     */
    public MoodsDataSource(Context context) {
        dbHelper = new DiarySQLiteHelper(context);
    }

    /**
     * Open connection with the DB
     *
     * @throws SQLException Throws exception for DB errors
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
     * Add moods for this entry in the database
     *
     * @param entryId Entry's id
     * @param moods   List of moods (ids)
     */
    public void addMoods(long entryId, ArrayList<Long> moods) {
        // Each mood is its own insert with no surrounding transaction, so a failure part-way
        // leaves the earlier rows stored.
        for (Long mood : moods) {
            ContentValues values = new ContentValues();
            values.put(DiarySQLiteHelper.MOODS_COLUMN_ENTRY_ID, entryId);
            values.put(DiarySQLiteHelper.MOODS_COLUMN_MOOD_ID, mood);

            database.insert(DiarySQLiteHelper.TABLE_MOODS, null, values);
        }
    }

    /**
     * Edit the moods of the given entry
     *
     * @param entry
     */
    public void editMoodsForEntry(Entry entry) {
        //Delete the moods of the entry in the table
        database.delete(DiarySQLiteHelper.TABLE_MOODS, DiarySQLiteHelper.MOODS_COLUMN_ENTRY_ID
                + " = " + entry.id, null);
        //Replace the selected moods
        Log.e("MoodsDataSource", "Editing moods");
        // The old rows are removed just above. An empty list therefore leaves the entry with no
        // moods.
        addMoods(entry.id, entry.moods);
    }

    /**
     * Returns the list of mood items for the given entry
     *
     * @param entryId Entry's id
     * @return Resulting list
     */
    public ArrayList<Long> getMoodsForEntry(long entryId) {
        // Returns an empty list when the entry has no moods.
        ArrayList<Long> moods = new ArrayList<>();

        // 1. build the query
        Cursor cursor =
                database.rawQuery("select * from " + DiarySQLiteHelper.TABLE_MOODS + " where " +
                        DiarySQLiteHelper.MOODS_COLUMN_ENTRY_ID + " = ?", new String[]{entryId + ""});
        // 2. go over each row, build the mood and add it to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Long mood = cursorToMood(cursor);
            moods.add(mood);
            cursor.moveToNext();
        }
        cursor.close();
        return moods;
    }

    /**
     * Transforme a cursor into a mood item
     *
     * @param cursor
     * @return
     */
    private Long cursorToMood(Cursor cursor) {
        // Position 2 is mood_id under "select *" (_id, entry_id, mood_id).
        return cursor.getLong(2);
    }

    /**
     * Delete the moods associated to the given entry
     *
     * @param entryId entry's id
     */
    public void deleteMoodsForEntry(Long entryId) {
        // A null entryId becomes "entry_id = null" in the clause, which matches no row, so nothing
        // is deleted.
        database.delete(DiarySQLiteHelper.TABLE_MOODS, DiarySQLiteHelper.MOODS_COLUMN_ENTRY_ID
                + " = " + entryId, null);
    }
}
