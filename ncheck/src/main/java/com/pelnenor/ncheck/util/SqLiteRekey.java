package com.pelnenor.ncheck.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Do encryption, decryption and password change operations on a relational
 * SQLite DB.<br>
 * <br>
 * Command example usage:<br>
 * <br/>
 * <br/>
 * <code>java -classpath .;sqlite-jdbc.jar SqLiteRekey "jdbc:sqlite:ncdb.encrypted.db**3000" "" "test"</code>
 * <br>
 * <br>
 * Above example will encrypt the specified DB. <br>
 * <br>
 * Change the SQLite dependency according to your needs.
 */
public class SqLiteRekey {

	Connection dbCon;

	/**
	 * 
	 * @param args The args string list must contain exactly 3 parameters.<br/>
	 * First parameter will be the connection string of the SqLite Db (please see the class example). <br/>
	 * Second parameter will be the current password of the db or empty string is unencrypted db. <br/>
	 * Third parameter stands as a new password value, provide empty string to decrypt db.
	 */
	public static void main(String[] args) {
		try {
			SqLiteRekey cryptObj = new SqLiteRekey();
			cryptObj.ProcessRequest(args);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure ends the process with a nonzero status so a calling script can detect
			// it.
			System.exit(-1);
		}
	}

	/**
	 * Expects at least three arguments: connection string, current key and new key. Each helper
	 * closes the connection in its finally block, so a fresh connect is needed before the second
	 * step. The reopened connection carries the new key, and checkReadable proves the file opens
	 * with it.
	 */
	public void ProcessRequest(String[] args) throws SQLException {
		connect(args[0]);
		changePassword(args[1], args[2]);
		connect(args[0] + (args[0].contains("?") ? "&" : "?") + "key=" + args[2]);
		checkReadable();
	}

	/**
	 * 
	 * @param connStr Connection string to the DB:<br/><br/>
	 * Old style jdbc:sqlite:&lt;DB FILEPATH&gt; <br/>
	 * @throws SQLException
	 */
	public void connect(String connStr) throws SQLException {
		dbCon = DriverManager.getConnection(connStr);
	}

	public void checkReadable() throws SQLException {
		Statement stat = dbCon.createStatement();
		{
			try {
				stat.execute("CREATE TABLE IF NOT EXISTS encryptinit (" +
						"	id integer PRIMARY KEY," +
						"	name text NOT NULL" +
						");");
				ResultSet resultSet = stat.executeQuery("SELECT COUNT(*) as nb FROM sqlite_master");
				resultSet.next();
			} finally {
				stat.close();
				dbCon.close();
			}
		}
	}

	public void cryptDataBase(String pass) throws SQLException {
		Statement stat = dbCon.createStatement();
		{
			try {
				stat.execute("PRAGMA rekey='" + quote(pass) + "'");
			} finally {
				stat.close();
				dbCon.close();
			}
		}
	}

	public void changePassword(final String pass, String newPass) throws SQLException {
		Statement stat = dbCon.createStatement();
		{
			try {
				// The current key must be applied before rekey, which rewrites the file under the
				// new key; an empty new key decrypts.
				stat.execute("PRAGMA key='" + quote(pass) + "'");
				stat.execute("PRAGMA rekey='" + quote(newPass) + "'");
			} finally {
				stat.close();
				dbCon.close();
			}
		}
	}

	public void decryptDataBase(String pass) throws SQLException {
		Statement stat = dbCon.createStatement();
		{
			try {
				stat.execute("PRAGMA key='" + quote(pass) + "'");
				stat.execute("PRAGMA rekey=''");
			} finally {
				stat.close();
				dbCon.close();
			}
		}
	}

	// PRAGMA values cannot be bound as parameters, so single quotes are escaped SQL-style
	private static String quote(String value) {
		// Doubles single quotes, so it's becomes it''s inside the quoted value; null passes
		// through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
