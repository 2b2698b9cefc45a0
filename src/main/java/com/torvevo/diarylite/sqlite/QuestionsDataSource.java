/*
 * Reads rows of the secret_question table into SecretQuestion objects. open must be called before
 * either query method, because database stays null until then, and close releases the helper. Both
 * queries build objects through cursorToQuestion, which reads values by column position.
 */
package com.torvevo.diarylite.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.torvevo.diarylite.sqlite.model.SecretQuestion;

import java.util.ArrayList;

public class QuestionsDataSource {

	private SQLiteDatabase database;
	private DiarySQLiteHelper dbHelper;
	/**
	 * The order matters: cursorToQuestion reads index 0 as the id and index 1 as the question
	 * text.
	 */
	private String[] allColumns = { "_id",
			"question" };

	public QuestionsDataSource(Context context) {
		dbHelper = new DiarySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns every question in the order the cursor yields them; an empty table gives an empty
	 * list, not null.
	 */
	public ArrayList<SecretQuestion> getQuestions() {
		ArrayList<SecretQuestion> listOfQuestions = new ArrayList<SecretQuestion>();

		Cursor cursor = database.query("secret_question",
				allColumns, null, null, null, null, null);

		// On an empty cursor isAfterLast is already true after moveToFirst, so the loop body never
		// runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SecretQuestion question = cursorToQuestion(cursor);
			listOfQuestions.add(question);
			cursor.moveToNext();
		}
		cursor.close();

		return listOfQuestions;
	}

	/**
	 * Returns null when no row has this id, so callers must check before reading fields.
	 */
	public SecretQuestion getQuestion(long questionID) {
		SecretQuestion question = new SecretQuestion();

		// Because this selects *, cursorToQuestion only maps correctly while _id and question are
		// the table's first two columns; the id is bound as text, so 7 becomes "7".
		String selectQuery = "select * from secret_question where _id = ?";
		String[] selectionArgs = { questionID + "" };

		Cursor cursor = database.rawQuery(selectQuery, selectionArgs);

		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			question = cursorToQuestion(cursor);
			cursor.close();
		}

		return question;
	}

	private SecretQuestion cursorToQuestion(Cursor cursor) {
		SecretQuestion question = new SecretQuestion();

		question.id = cursor.getLong(0);
		question.question = cursor.getString(1);

		return question;
	}

}
