/*
 * Holds one user_information row; read back, password and secretAnswer hold the stored hashes.
 */
package com.torvevo.diarylite.sqlite.model;

public class UserInfo {

	public long id;
	public long secretQuestionID;
	public String secretAnswer;
	public String password;

}
