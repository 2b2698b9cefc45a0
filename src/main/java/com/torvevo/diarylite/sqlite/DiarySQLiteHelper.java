/*
 * Defines the schema of the diary SQLite database as column-name constants and SQL statements, and
 * builds or upgrades that database when Android's helper opens it. The tables hold entries,
 * photos, tasks, secret questions, user information, locations and moods. On the first open,
 * onCreate creates every table, inserts five secret questions and inserts one sample entry. When a
 * file at version 1 is opened, onUpgrade adds the weather column and the location and moods
 * tables. The data source classes build their queries from the public constants here, so a renamed
 * column must be changed only in this class.
 */
package com.torvevo.diarylite.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DiarySQLiteHelper extends SQLiteOpenHelper {

    /**
     * database name
     */
    private static final String DATABASE_NAME = "diary.db";
    /**
     * Version of the database
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Commun column
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Entry table
     */
    public static final String TABLE_ENTRY = "entry";
    /**
     * date_time holds epoch milliseconds, is_private holds 1 or 0, and location holds the _id of a
     * location row. The data sources read these columns by position in this order, so adding or
     * reordering columns means changing their cursor indices too.
     */
    public static final String ENTRY_COLUMN_TITLE = "title";
    public static final String ENTRY_COLUMN_TEXT = "text";
    public static final String ENTRY_COLUMN_DATE_TIME = "date_time";
    public static final String ENTRY_COLUMN_IS_PRIVATE = "is_private";
    public static final String ENTRY_COLUMN_LOCATION = "location";
    public static final String ENTRY_COLUMN_WEATHER = "weather";
    /**
     * Photo Table
     */
    public static final String TABLE_PHOTO = "photo";
    /**
     * entry_id holds the owning entry's _id with no foreign key declared, so nothing in SQLite
     * deletes photo rows when their entry is deleted; EntriesDataSource deletes them first.
     */
    public static final String PHOTO_COLUMN_ENTRY_ID = "entry_id";
    public static final String PHOTO_COLUMN_URI = "uri";
    /**
     * Task Table
     */
    public static final String TABLE_TASK = "task";
    /**
     * priority is stored as text, and reminder_date is the only nullable task column, so a task
     * without a reminder can leave it empty.
     */
    public static final String TASK_COLUMN_TITLE = "title";
    public static final String TASK_COLUMN_DESCRIPTION = "description";
    public static final String TASK_COLUMN_DATE_TIME = "date_time";
    public static final String TASK_COLUMN_PRIORITY = "priority";
    public static final String TASK_COLUMN_HAS_REMINDER = "has_reminder";
    public static final String TASK_COLUMN_REMINDER_DATE = "reminder_date";
    /**
     * Secret question table
     */
    public static final String TABLE_SECRET_QUESTION = "secret_question";
    /**
     * On a fresh table, autoincrement gives the five seeded questions the ids 1 to 5 in the order
     * onCreate inserts them.
     */
    public static final String QUESTION_COLUMN_QUESTION = "question";
    /**
     * User information table
     */
    public static final String TABLE_USER_INFORMATION = "user_information";
    /**
     * secret_question is an integer column here, while the table of the same name holds the
     * question text.
     */
    public static final String USER_COLUMN_SECRET_ANSWER = "secret_answer";
    public static final String USER_COLUMN_SECRET_QUESTION = "secret_question";
    public static final String USER_COLUMN_PASSWORD = "password";
    /**
     * Location table
     */
    public static final String TABLE_LOCATION = "location";
    /**
     * Coordinates are stored as real and required, while address may be null when no address is
     * known.
     */
    public static final String LOCATION_COLUMN_LATITUDE = "latitude";
    public static final String LOCATION_COLUMN_LONGITUDE = "longitude";
    public static final String LOCATION_COLUMN_ADDRESS = "address";
    /**
     * Mood table
     */
    public static final String TABLE_MOODS = "moods";
    /**
     * Each mood of an entry is one row, so an entry with three moods has three rows sharing its
     * entry_id. MoodsDataSource reads mood_id as column index 2, which relies on this column
     * order.
     */
    public static final String MOODS_COLUMN_ENTRY_ID= "entry_id";
    public static final String MOODS_COLUMN_MOOD_ID= "mood_id";

    /**
     * Database creation sql statement
     */
    /**
     * Statement to create Entries table
     */
    private static final String CREATE_ENTRY_TABLE = "create table "
            + TABLE_ENTRY + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + ENTRY_COLUMN_TITLE
            + " text not null, " + ENTRY_COLUMN_TEXT
            + " text not null, " + ENTRY_COLUMN_DATE_TIME
            + " integer not null, " + ENTRY_COLUMN_IS_PRIVATE
            + " integer not null, " + ENTRY_COLUMN_LOCATION
            + " integer, " + ENTRY_COLUMN_WEATHER
            + " integer" + ");";
    /**
     * Statement to create photo talbe
     */
    private static final String CREATE_PHOTO_TABLE = "create table "
            + TABLE_PHOTO + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + PHOTO_COLUMN_ENTRY_ID
            + " integer not null, " + PHOTO_COLUMN_URI
            + " text not null"
            + ");";
    /**
     * Statement to create task table
     */
    private static final String CREATE_TASK_TABLE = "create table "
            + TABLE_TASK + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + TASK_COLUMN_TITLE
            + " text not null, " + TASK_COLUMN_DESCRIPTION
            + " text not null, " + TASK_COLUMN_DATE_TIME
            + " integer not null, " + TASK_COLUMN_PRIORITY
            + " text not null, " + TASK_COLUMN_HAS_REMINDER
            + " integer not null, " + TASK_COLUMN_REMINDER_DATE
            + " integer" + ");";
    /**
     * Statement to create secret question table
     */
    private static final String CREATE_SECRET_QUESTION_TABLE = "create table "
            + TABLE_SECRET_QUESTION + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + QUESTION_COLUMN_QUESTION
            + " text not null" + ");";
    /**
     * Statement to insert secret questions in the database
     */
    private static final String INSERT_QUESTION_FRIEND = "insert into " +
            TABLE_SECRET_QUESTION + "(" + QUESTION_COLUMN_QUESTION + ") " +
            "values('What is the name of your favorite childhood friend?');";
    /**
     * Each seed statement inserts one row and is run only from onCreate, so existing databases
     * never get these questions a second time.
     */
    private static final String INSERT_QUESTION_JOB = "insert into " +
            TABLE_SECRET_QUESTION + "(" + QUESTION_COLUMN_QUESTION + ") " +
            "values('In what city or town was your first job?');";
    private static final String INSERT_QUESTION_LOVE = "insert into " +
            TABLE_SECRET_QUESTION + "(" + QUESTION_COLUMN_QUESTION + ") " +
            "values('When did you meet the love of your life?');";
    private static final String INSERT_QUESTION_SCHOOL = "insert into " +
            TABLE_SECRET_QUESTION + "(" + QUESTION_COLUMN_QUESTION + ") " +
            "values('What school did you attend for sixth grade?');";
    private static final String INSERT_QUESTION_STREET = "insert into " +
            TABLE_SECRET_QUESTION + "(" + QUESTION_COLUMN_QUESTION + ") " +
            "values('What street did you live on in third grade?');";
    /**
     * Statement to create user information table
     */
    private static final String CREATE_USER_INFORMATION_TABLE = "create table "
            + TABLE_USER_INFORMATION + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + USER_COLUMN_SECRET_QUESTION
            + " integer not null, " + USER_COLUMN_SECRET_ANSWER
            + " text not null, " + USER_COLUMN_PASSWORD
            + " text not null" + ");";
    /**
     * Statement to create location table
     */
    private static final String CREATE_LOCATION_TABLE = "create table "
            + TABLE_LOCATION + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + LOCATION_COLUMN_LATITUDE
            + " real not null, " + LOCATION_COLUMN_LONGITUDE
            + " real not null, " + LOCATION_COLUMN_ADDRESS
            + " text" + ");";
    /**
     * Statement to create moods table
     */
    private static final String CREATE_MOODS_TABLE = "create table "
            + TABLE_MOODS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + MOODS_COLUMN_ENTRY_ID
            + " integer not null, " + MOODS_COLUMN_MOOD_ID
            + " integer not null" + ");";
    /**
     * Statement insert default entry into the database
     */
    private static final String INSERT_DEFAULT_ENTRY = "insert into " +
            TABLE_ENTRY + "(" + ENTRY_COLUMN_TITLE + "," + ENTRY_COLUMN_TEXT +
            "," + ENTRY_COLUMN_DATE_TIME + "," + ENTRY_COLUMN_IS_PRIVATE + ")" +
            " values('Welcome to Crony Diary Lite','This a sample Entry'," + System.currentTimeMillis() + ",0);";

    /**
     * Passing DATABASE_VERSION makes the framework compare it with the version stored in the file
     * and call onCreate or onUpgrade before the first database is returned.
     */
    public DiarySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        //Create the different tables
        database.execSQL(CREATE_ENTRY_TABLE);
        // The question inserts must come after CREATE_SECRET_QUESTION_TABLE, and the sample entry
        // must come after the entry table, or execSQL would fail on a missing table.
        database.execSQL(CREATE_PHOTO_TABLE);
        database.execSQL(CREATE_TASK_TABLE);
        database.execSQL(CREATE_SECRET_QUESTION_TABLE);
        database.execSQL(INSERT_QUESTION_FRIEND);
        database.execSQL(INSERT_QUESTION_JOB);
        database.execSQL(INSERT_QUESTION_LOVE);
        database.execSQL(INSERT_QUESTION_SCHOOL);
        database.execSQL(INSERT_QUESTION_STREET);
        database.execSQL(CREATE_USER_INFORMATION_TABLE);
        database.execSQL(CREATE_LOCATION_TABLE);
        database.execSQL(CREATE_MOODS_TABLE);
        //Fill the database with the default entry
        database.execSQL(INSERT_DEFAULT_ENTRY);
    }

    /**
     * Runs only when the stored version is below DATABASE_VERSION, for example a file at version 1
     * opened with version 2.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DiarySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion);
        // Case 1 has no break, so it runs its three statements and then falls into default. Any
        // later case added below it would also run for a version 1 file, which lets upgrades add
        // up step by step.
        switch (oldVersion) {
            case 1:
                // Rows already in the entry table get null in the new weather column.
                db.execSQL(ALTER_V2_TABLE_ENTRY_ADD_WEATHER);
                db.execSQL(CREATE_LOCATION_TABLE);
                db.execSQL(CREATE_MOODS_TABLE);
            default:
                break;
        }
    }
    /**
     * Because this is a compile-time constant, its place below onUpgrade does not matter to the
     * code that uses it.
     */
    private static final String ALTER_V2_TABLE_ENTRY_ADD_WEATHER="ALTER TABLE entry ADD COLUMN weather integer;";

}
