/*
 * Stores one user's login data in user_information: a hashed password, a hashed secret answer and
 * the id of a secret question. setUserInfo replaces the table's contents with a single row. The
 * check methods hash their input with Utils.toSHA1 and compare it with the first row's stored
 * value. open and close also open and close an owned QuestionsDataSource, which getSecretQuestion
 * uses to turn the stored id into text.
 */
package com.torvevo.diarylite.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.torvevo.diarylite.sqlite.model.UserInfo;
import com.torvevo.diarylite.utils.Utils;

public class UserDataSource {

	private SQLiteDatabase database;
	private DiarySQLiteHelper dbHelper;
	private QuestionsDataSource questionsDataSource;
	private String[] allColumns = { "_id",
			"secret_question",
			"secret_answer",
			"password" };

	public UserDataSource(Context context) {
		dbHelper = new DiarySQLiteHelper(context);
		questionsDataSource = new QuestionsDataSource(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		questionsDataSource.open();
	}

	public void close() {
		dbHelper.close();
		questionsDataSource.close();
	}

	/**
	 * Reads the current row before deleting all rows, so an existing secret question and answer
	 * survive; afterward exactly one row holds the new password.
	 */
	public void setUserInfo(UserInfo info) {
		
		System.out.println("Resetting user information");
		
		Cursor c = database.query("user_information", allColumns,
				null, null, null, null, null);
		
		UserInfo existingInfo = null;

		if (c.getCount() == 0) {
			
		} else {
			c.moveToFirst();
			existingInfo = cursorToUserInfo(c);
		}
		
		c.close();
		
		database.delete("user_information", null, null);

		String hashedPassword = "", hashedSecretAnswer = "";
		try {
			hashedPassword = Utils.toSHA1(info.password);
			// The answer is hashed only on first setup, because an existing row's answer is
			// already hashed and is copied unchanged.
			if(existingInfo == null)
				hashedSecretAnswer = Utils.toSHA1(info.secretAnswer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keep the existing secret question and answer when a user row already exists
		ContentValues values = new ContentValues();
		if(existingInfo == null) {
			values.put("secret_question", info.secretQuestionID);
			values.put("secret_answer", hashedSecretAnswer);
		}
		else {
			values.put("secret_question", existingInfo.secretQuestionID );
			values.put("secret_answer", existingInfo.secretAnswer);
		}
		values.put("password", hashedPassword);

		database.insert("user_information", null, values);

	}
	
	/**
	 * Returns false when no user row exists or hashing throws; otherwise compares the input's hash
	 * with the stored one.
	 */
	public boolean isPasswordValid(String password) {
		
		Cursor c = database.query("user_information", allColumns,
				null, null, null, null, null);

		UserInfo info = null;

		if (c.getCount() == 0) {
			c.close();
			return false;
		} else {
			c.moveToFirst();
			info = cursorToUserInfo(c);
		}
		c.close();

		try {
			return Utils.toSHA1(password).equals(info.password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Works like isPasswordValid, but against the stored secret answer.
	 */
	public boolean isSecretAnswerValid(String answer) {
		Cursor c = database.query("user_information", allColumns,
				null, null, null, null, null);

		UserInfo info = null;

		if (c.getCount() == 0) {
			c.close();
			return false;
		} else {
			c.moveToFirst();
			info = cursorToUserInfo(c);
		}
		c.close();

		try {
			return Utils.toSHA1(answer).equals(info.secretAnswer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Takes the question id from the first user row and looks up its text; it needs a user row and
	 * a matching question to exist.
	 */
	public String getSecretQuestion(Context context) {
		Cursor c = database.query("user_information", allColumns,
				null, null, null, null, null);

		UserInfo info = null;

		c.moveToFirst();
		info = cursorToUserInfo(c);
		c.close();

		return questionsDataSource.getQuestion(info.secretQuestionID).question;
	}

	/**
	 * Indexes follow the order of allColumns.
	 */
	private UserInfo cursorToUserInfo(Cursor cursor) {
		UserInfo info = new UserInfo();

		info.id = cursor.getLong(0);
		info.secretQuestionID = cursor.getLong(1);
		info.secretAnswer = cursor.getString(2);
		info.password = cursor.getString(3);

		return info;
	}
}
