package com.torvevo.diarylite.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvevo.diarylite.sqlite.model.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle database operations for Photo table
 */
public class PhotosDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DiarySQLiteHelper dbHelper;
    /**
     * The order must match the indices read in cursorToPhoto. getAllPhotos uses "select *", which
     * must give the same order.
     */
    private String[] allColumns = {DiarySQLiteHelper.COLUMN_ID,
            DiarySQLiteHelper.PHOTO_COLUMN_ENTRY_ID, DiarySQLiteHelper.PHOTO_COLUMN_URI};

    /**
     * Public constuctor
     *
     * @param context
     */
    public PhotosDataSource(Context context) {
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
     * Insert a photo to the db
     *
     * @param photo
     * @return Photo
     */
    public Photo addPhoto(Photo photo) {
        ContentValues values = new ContentValues();
        values.put(DiarySQLiteHelper.PHOTO_COLUMN_ENTRY_ID, photo.entry_id);
        values.put(DiarySQLiteHelper.PHOTO_COLUMN_URI, photo.uri);

        // The stored row is read back by its new id, so the returned Photo carries that id.
        long insertId = database.insert(DiarySQLiteHelper.TABLE_PHOTO, null,
                values);
        Cursor cursor = database.query(DiarySQLiteHelper.TABLE_PHOTO,
                allColumns, DiarySQLiteHelper.COLUMN_ID + " = "
                        + insertId, null, null, null, null);
        cursor.moveToFirst();
        Photo newPhoto = cursorToPhoto(cursor);
        cursor.close();
        return newPhoto;
    }

    /**
     * Delete a photo from db
     *
     * @param photo
     */
    public void deletePhoto(Photo photo) {
        // Deletes one photo by its own _id. A plain long argument selects the overload below,
        // which deletes by entry id instead.
        long id = photo.id;
        System.out.println("Photo deleted with id: " + id);
        database.delete(DiarySQLiteHelper.TABLE_PHOTO,
                DiarySQLiteHelper.COLUMN_ID + " = " + id, null);
    }

    /**
     * Delete a photo using entry id
     *
     * @param entryId
     */
    public void deletePhoto(long entryId) {
        // Removes every photo of the entry. Editing and deleting an entry both rely on this.
        Log.d(getClass().getName(), "Photo deleted with entry_id: " + entryId);
        database.delete(DiarySQLiteHelper.TABLE_PHOTO,
                DiarySQLiteHelper.PHOTO_COLUMN_ENTRY_ID + " = " + entryId, null);
    }

    /**
     * Get all photos of the given entry from the db
     *
     * @return List of photos
     */
    public List<Photo> getAllPhotos(long entryId) {
        // Returns an empty list when the entry has no photos.
        List<Photo> photos = new ArrayList<Photo>();

        // 1. build the query
        Cursor cursor =
                database.rawQuery("select * from " + DiarySQLiteHelper.TABLE_PHOTO + " where " +
                        DiarySQLiteHelper.PHOTO_COLUMN_ENTRY_ID + " = ?", new String[]{entryId + ""});
        // 2. go over each row, build the photo and add it to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Photo photo = cursorToPhoto(cursor);
            photos.add(photo);
            cursor.moveToNext();
        }
        cursor.close();
        return photos;
    }

    /**
     * Transform Cursor to Photo object
     *
     * @param cursor
     * @return Photo
     */
    private Photo cursorToPhoto(Cursor cursor) {
        Photo photo = new Photo();
        photo.id = cursor.getLong(0);
        photo.entry_id = cursor.getLong(1);
        photo.uri = cursor.getString(2);
        return photo;
    }
}
