/*
 * Holds one secret_question row, as filled by QuestionsDataSource.
 */
package com.torvevo.diarylite.sqlite.model;

public class SecretQuestion {

	public long id;
	public String question;

}
