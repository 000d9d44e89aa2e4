/*
 * Copies nCheck data from a relational database into a JSON backup archive written through
 * JsonBackup. exportDataFromV4 reads the JDBC URL from the spring.datasource.url system property
 * and reads the VERSION setting of the SQLite database. When that setting begins with 1., 2., 3.
 * or 4., it runs exportV4DB, which maps the legacy user, usergroup, identificationrecord, task,
 * schedule and eventlog tables onto the current business objects, and then renames the source
 * file. exportV5DB writes one customer's rows from the current schema on MySQL, SQL Server or
 * SQLite, and records its progress in the customerjob table. In both exporters later sections link
 * to objects found in lists read earlier (customer, people, groups, tasks, rosters), so the order
 * of the queries matters.
 */
package com.pelnenor.ncheck.util.database;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.mysql.cj.jdbc.Driver;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileData;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Holiday;
import com.pelnenor.ncheck.bo.LeaveAndMission;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.oauth2.PersonRole;
import com.pelnenor.ncheck.bo.setting.CustomerSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.AuthenticationDataStatus;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.JsonBackup;
import com.pelnenor.ncheck.util.StringUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import com.pelnenor.ncheck.util.logging.NCheckApplicationEvent;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.sqlite.JDBC;
import org.sqlite.SQLiteDataSource;

/**
 * Has only static methods and no instance fields. Each export builds its own data source,
 * JdbcTemplate and JsonBackup, so calls share only the system properties they read.
 */
public class ExportUtilV4 {
	/**
	 * Log tag passed to every LoggerUtil call, taken from the simple class name.
	 */
	private static final String TAG = ExportUtilV4.class.getSimpleName();

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ExportUtilV4() {

	}

	/**
	 * Closes the archive on an error path. Any exception from close is logged rather than
	 * rethrown, so the caller still returns false for the first failure and not for this one.
	 */
	private static void closeBackup(JsonBackup backup) {
		try {
			backup.close();
		} catch (Exception e) {
			LoggerUtil.logError(TAG, "Error occurred while closing backup", e);
		}
	}

	/**
	 * Opens a short-lived connection through DriverManager, not through the template used later,
	 * and returns the settings value stored under VERSION. Returns null when the connection, the
	 * query or the read fails, and exportDataFromV4 treats null as "nothing to export".
	 */
	private static String getDBVersion(String dataSourceUrl) {

		// Stays null unless the value is read without an exception.
		String version = null;

		// Splitting on "?" and keeping element 0 drops the URL's query part before connecting; for
		// example "jdbc:sqlite:ncheck.db?journal_mode=WAL" becomes "jdbc:sqlite:ncheck.db".
		// Try-with-resources closes the result set, the statement and the connection in reverse
		// order, even when the query fails.
		try (Connection connection = DriverManager.getConnection(dataSourceUrl.split("\\?")[0]);

				Statement statement = connection.createStatement();

				ResultSet resultSet = statement.executeQuery("SELECT settingsValue FROM settings WHERE SettingsKey = 'VERSION'")) {

			if (resultSet != null) {

				// The version is returned as raw text; exportDataFromV4 only tests its leading
				// characters, such as "4.".
				version = resultSet.getString("settingsValue");
			}
		} catch (Exception e) {
			// Every failure, including a database with no settings table, ends here, is logged at
			// normal level and leaves the version null.
			LoggerUtil.log(TAG, "V4 Database not available!");

		}

		return version;

	}

	/**
	 * Reads the legacy SQLite file at v4DBPath and writes each section to a new archive at
	 * zipPath. The order is customer, logins, groups, people, memberships, authentication data,
	 * file data, tasks, rosters, roster items and event pairs. The optional callback gets 10 after
	 * the customer, rising by 10 per section to 90, then 100 once the archive is closed. Returns
	 * true only at the end of that sequence and false when the customer is null or any step
	 * throws.
	 */
	private static boolean exportV4DB(final String v4DBPath, final String zipPath,
			NCheckApplicationEvent.NCheckApplicationEventProgressCallback callback) {
		LoggerUtil.log(TAG, "exporting data from " + v4DBPath);
		SQLiteDataSource ds = new SQLiteDataSource();
		// Builds a plain jdbc:sqlite URL from the file path; exportDataFromV4 passes the path with
		// its URL prefix and query part already removed.
		ds.setUrl("jdbc:sqlite:" + v4DBPath);
		JdbcTemplate template = new JdbcTemplate(ds);

		// Created outside the try so the catch block can still close it.
		JsonBackup backup = new JsonBackup();
		try {
			// Opens the archive; every following setData, startArray, appendArray and endArray
			// call writes into it, in the order the calls are made.
			backup.create(zipPath);
			// The CASE wraps the lookup so the query always returns exactly one row: the
			// PASSWD_CONFIGURED value when that setting exists, otherwise null.
			String nonEmptyPassword = template
					.queryForObject(
							"SELECT CASE WHEN EXISTS(SELECT settingsvalue from settings WHERE settingskey='PASSWD_CONFIGURED') THEN (SELECT settingsvalue from settings WHERE settingskey='PASSWD_CONFIGURED') ELSE null END ",
							String.class);
			// Treats user 1 as the administrator. The left join on identificationrecord with
			// identificationtype 5 brings in the stored password bytes, which are null when the
			// user has no such record. The login name must be present and non-empty.
			OAuth2User adminUser = template.queryForObject(
					"SELECT u.userid as Id, u.loginname username , ir.identificationvalue as bytepassword FROM user u LEFT JOIN "
							+ "identificationrecord ir on u.userid=ir.userid and ir.identificationtype=5 where u.userid=1 AND "
							+ "u.loginname IS NOT NULL AND u.loginname<>'' order by u.userid",
					(rs, rowNum) -> {

						// BeanPropertyRowMapper fills the OAuth2User properties whose names match
						// the column aliases; the password bytes are read by hand below.
						OAuth2User u = new BeanPropertyRowMapper<>(OAuth2User.class).mapRow(rs, rowNum);
						byte bPassword[] = rs.getBytes("bytepassword");

						// StringUtil.encodeToString turns the stored bytes into the text password.
						// When there is no type 5 record the password stays unset.
						if (bPassword != null)

							u.setPassword(StringUtil.encodeToString(rs.getBytes("bytepassword")));
						return u;

					});

			// a stored "false" flag means no admin password was configured
			if (adminUser != null && nonEmptyPassword != null
					&& String.valueOf(false).equalsIgnoreCase(nonEmptyPassword))
				adminUser.setPassword(null);

			// Takes customer 1 joined to user 1. name is firstname, a space and lastname, with a
			// null lastname treated as ''. For example "Ana" and null give "Ana " (with the
			// trailing space). company comes from the customer's NAME column.
			Customer customer = template.queryForObject(
					" SELECT c.customerid, \n" + "       u.firstname \n" + "       || ' ' \n"
							+ "       || CASE \n" + "            WHEN u.lastname IS NULL THEN '' \n"
							+ "            ELSE u.lastname \n" + "          END AS name, \n"
							+ "       c.NAME AS company \n" + "FROM   customer c \n"
							+ "       INNER JOIN USER u \n" + "               ON c.customerid = u.customerid \n"
							+ "                  AND u.userid = 1 \n" + "WHERE  c.customerid = 1  ",
					(rs, rowNum) -> {
						Customer c = new BeanPropertyRowMapper<>(Customer.class).mapRow(rs, rowNum);
						// The lambda reads adminUser from above, which is why the admin query runs
						// first. Without an admin row a placeholder login named "admin", with no
						// id or password, is attached so that the exported customer has an admin
						// object.
						if (adminUser == null) {
							OAuth2User emptyAdmin = new OAuth2User();
							emptyAdmin.setUsername("admin");
							c.setAdmin(emptyAdmin);
						} else
							c.setAdmin(adminUser);
						// The legacy tables give no customer email, so an empty string is written
						// instead of null.
						c.setEmail("");
						return c;
					});

			// Stops before any further section is written, because every later record refers to
			// this customer object.
			if (customer == null) {
				LoggerUtil.log(TAG, "Error occurred while exporting customer data");
				return false;
			}
			// Customer section written first; every later object carries this same Customer
			// instance.
			backup.setData(customer);

			LoggerUtil.log(TAG, "Customer exported");
			// Progress values are plain numbers from 10 to 100; the callback is optional and each
			// report is skipped when it is null.
			if (callback != null)
				callback.progress(10);

			// Same join as the admin query but for every user with a non-empty login name, user 1
			// included, ordered by userid. Each login gets the exported customer attached.
			List<OAuth2User> logins = template.query(
					"SELECT u.userid as Id, u.loginname username , ir.identificationvalue as bytepassword FROM user u LEFT JOIN "
							+ "identificationrecord ir on u.userid=ir.userid and "
							+ "ir.identificationtype=5 where u.loginname IS NOT NULL AND u.loginname<>'' order by u.userid",
					(rs, rowNum) -> {
						OAuth2User u = new BeanPropertyRowMapper<>(OAuth2User.class).mapRow(rs, rowNum);
						byte bPassword[] = rs.getBytes("bytepassword");

						if (bPassword != null)
							u.setPassword(StringUtil.encodeToString(rs.getBytes("bytepassword")));
						u.setCustomer(customer);
						return u;
					});

			backup.setData(logins);
			LoggerUtil.log(TAG, "Oauth2users exported");

			if (callback != null)
				callback.progress(20);
			// Groups keep their legacy usergroupid as groupId, which the membership mapping below
			// matches against. The legacy name becomes the group code, and a null description
			// becomes an empty string.
			List<UserGroup> userGroups = template
					.query("SELECT usergroupid, name as GroupCode, description FROM USERGROUP ", (rs, rowNum) -> {
						UserGroup ug = new UserGroup();
						ug.setGroupId(rs.getLong("usergroupid"));
						ug.setGroupCode(rs.getString("GroupCode"));
						ug.setDescription(rs.getString("description") != null ? rs.getString("description") : "");
						ug.setCustomer(customer);
						return ug;
					});
			backup.setData(userGroups);
			LoggerUtil.log(TAG, "User groups exported");

			if (callback != null)
				callback.progress(30);

			// User 1 is left out because it was exported as the administrator. Rows whose computed
			// employee code matches '%_DELETED%' are skipped. personid and oauth2userid are both
			// the legacy userid, so a person and its login share one number.
			List<Person> people = template.query("SELECT u.userid as personid, firstname, lastname, email,"
					+ " CASE WHEN u.stringfield1 IS NULL OR u.stringfield1='' THEN u.loginname ELSE u.stringfield1 END as employeecode, u.userid as oauth2userid, u.loginname "
					+ "username , ir.identificationvalue as bytepassword, photo FROM user u LEFT JOIN "
					+ "identificationrecord ir on u.userid=ir.userid and ir.identificationtype=5 WHERE u.userid != 1 AND employeecode NOT LIKE '%_DELETED%' order by u.userid",
					(rs, rowNum) -> {
						// BeanPropertyRowMapper fills matching properties such as personId,
						// firstName, lastName and email from the aliases; the login and the other
						// fields are set by hand below.
						Person p = new BeanPropertyRowMapper<>(Person.class).mapRow(rs, rowNum);
						byte bPassword[] = rs.getBytes("bytepassword");
						String loginName = rs.getString("username");
						// A login is attached only when the user has a login name. Its id is the
						// same legacy userid, and its password comes from the type 5 record when
						// there is one.
						if (loginName != null) {
							OAuth2User u = new OAuth2User();
							u.setUsername(loginName);
							u.setId(rs.getLong("oauth2userid"));
							if (bPassword != null)
								u.setPassword(StringUtil.encodeToString(rs.getBytes("bytepassword")));
							p.setUser(u);
						}
						// A null last name is replaced by '', so every exported person has a
						// non-null last name.
						if (p.getLastName() == null)
							p.setLastName("");
						p.setCustomer(customer);
						// Uses the employee code computed in the SQL, which falls back to the login
						// name when the code field is empty.
						p.setEmployeeCode(rs.getString("employeecode"));
						// The legacy photo column is exported unchanged as the thumbnail bytes; a
						// null photo gives a null thumbnail.
						p.setThumbnail(rs.getBytes("photo"));

						return p;
					});

			backup.setData(people);
			LoggerUtil.log(TAG, "People exported");

			if (callback != null)
				callback.progress(40);

			// Each row links one user to one group through UserToUserGroup. The inner joins drop
			// links whose group or user row is missing, and user 1 is excluded here as it is from
			// people.
			List<UserGroupMembership> members = template.query(
					"SELECT a.UserToUserGroupId userGroupMembershipId, a.UserGroupId assignedGroupId, a.Userid PersonId, "
							+ "b.name as groupcode, c.firstname, c.lastname, c.stringfield1 as employeecode  "
							+ " from UserToUserGroup a INNER JOIN UserGroup b ON a.UserGroupId=b.UserGroupId"
							+ " INNER JOIN User c on a.userid=c.userid WHERE c.userid != 1",
					(rs, rowNum) -> {
						UserGroupMembership ugm = new UserGroupMembership();
						// The group and the person are found by legacy id in the lists exported
						// above. A row with no match in either list still produces a membership,
						// with that field unset. Each lookup scans the whole list, so the cost is
						// rows times list size.
						Long groupId = rs.getLong("assignedGroupId");
						userGroups.stream().filter(ug -> ug.getGroupId().equals(groupId)).findAny()
								.ifPresent(ugm::setAssignedGroup);
						Long personId = rs.getLong("personid");
						people.stream().filter(p -> p.getPersonId().equals(personId)).findAny()
								.ifPresent(ugm::setMember);
						// The legacy link has no start date, so each membership starts at the
						// moment of export.
						ugm.setStartDate(new Date());
						ugm.setCustomer(customer);
						return ugm;
					});
			backup.setData(members);
			LoggerUtil.log(TAG, "Memberships exported");

			if (callback != null)
				callback.progress(50);

			// Only identification types 1, 2 and 3 become authentication data; type 5 rows hold
			// passwords and were used in the login queries. Person links use the same legacy
			// userid as the people list.
			List<AuthenticationData> authData = template.query(
					"SELECT a.identificationrecordid dataid, a.identificationtype modality, b.userid as personid, "
							+ " b.firstname, b.lastname, b.stringfield1 as employeecode "
							+ " FROM  identificationrecord a INNER JOIN user b on a.userid=b.userid WHERE a.identificationtype in(1,2,3)",
					(rs, rowNum) -> {
						AuthenticationData ad = new AuthenticationData();
						ad.setDataId(rs.getLong("dataid"));
						int modality = rs.getInt("modality");
						// Maps the numeric type to a modality: 1 is finger, 2 is face, 3 is iris.
						// The default branch also gives face, but the query already limits rows to
						// those three values.
						switch (modality) {
						case 1:
							ad.setModality(BiometricType.finger);
							break;
						case 2:
							ad.setModality(BiometricType.face);
							break;
						case 3:
							ad.setModality(BiometricType.iris);
							break;
						default:
							ad.setModality(BiometricType.face);

						}
						// rs.getLong returns 0 for a SQL null, so the > 0 test skips the lookup
						// for rows without a user.
						Long personId = rs.getLong("personid");
						if (personId != null && personId > 0) {
							people.stream().filter(p -> p.getPersonId().equals(personId)).findAny()
									.ifPresent(ad::setPerson);
						}
						return ad;
					});
			backup.setData(authData);
			LoggerUtil.log(TAG, "Auth data exported");

			if (callback != null)
				callback.progress(60);
			// The file data is written as one JSON array across several pages: startArray opens
			// it, each page is appended, and endArray closes it. This method holds at most two
			// pages of blobs at a time instead of every record.
			backup.startArray(FileData.class);
			int i = 0;
			List<FileData> fileDataP;
			List<FileData> fileDataQ;
			// Pages through the records 20 rows at a time, for example offsets 0, 20, 40. The
			// template query and the image query share the same offset. The loop ends when both
			// pages are empty.
			do {
				// Template bytes from identificationvalue become AUTHENTICATION_TEMPLATE entries.
				// SQLite reads "LIMIT ?, 20" as offset then count, so the bound value i is the
				// offset.
				fileDataP = template.query(
						"SELECT identificationrecordid dataid, identificationvalue data FROM  identificationrecord"
								+ " WHERE identificationtype in(1,2,3) AND identificationvalue IS NOT NULL LIMIT ? , 20",
						new Object[] { i }, (rs, rowNum) -> {
							FileData f = new FileData();
							f.setCustomer(customer);
							f.setDataId(String.valueOf(rs.getLong("dataid")));
							f.setData(rs.getBytes("data"));
							f.setFileDataDirectory(FileDataDirectory.AUTHENTICATION_TEMPLATE);
							return f;
						});
				// Image bytes become AUTHENTICATION_IMAGE entries. dataId is the
				// identificationrecordid in both queries, so a record with both a template and an
				// image yields two entries with the same dataId in different directories.
				fileDataQ = template.query(
						"SELECT identificationrecordid dataid, image AS data FROM  identificationrecord"
								+ " WHERE identificationtype in(1,2,3) AND image IS NOT NULL LIMIT ? , 20",
						new Object[] { i }, (rs, rowNum) -> {
							FileData f = new FileData();
							f.setCustomer(customer);
							f.setDataId(String.valueOf(rs.getLong("dataid")));
							f.setData(rs.getBytes("data"));
							f.setFileDataDirectory(FileDataDirectory.AUTHENTICATION_IMAGE);
							return f;
						});

				// Both pages are appended on every pass, even an empty one, so templates and
				// images end up interleaved in one array.
				backup.appendArray(fileDataP);
				backup.appendArray(fileDataQ);
				// Example: with 45 template rows and 30 image rows, the offsets 0, 20 and 40
				// return 20/20, 20/10 and 5/0 rows. The pass at offset 60 returns 0/0 and ends the
				// loop after four passes.
				i += 20;
			} while (!fileDataP.isEmpty() || !fileDataQ.isEmpty());
			backup.endArray();

			LoggerUtil.log(TAG, "File data exported");
			if (callback != null)
				callback.progress(70);

			// Column aliases match Task properties so BeanPropertyRowMapper can fill them. The end
			// time wraps past midnight: a start of 79200 s (22:00) plus a span of 28800 s gives
			// 108000 % 86400 = 21600 s (06:00). The task whose description is 'Default' is left
			// out, and the name duplicates the description.
			List<Task> tasks = template
					.query("SELECT taskid, description as name, description, startseconds as starttimeseconds, "
							+ "(spanseconds+startseconds)%86400 as endtimeseconds, worktimeseconds workhours, restrictin as restrictcheckin, restrictedinstartseconds checkinstart, "
							+ "restrictedinendseconds as checkinend, restrictout as restrictcheckout, restrictedoutstartseconds as checkoutstart, restrictedoutendseconds as checkoutend, "
							+ "  enableot as limitot, otstartseconds otstart, otendseconds otend FROM TASK WHERE description<> 'Default'",
							(rs, rowNum) -> {
								Task t = new BeanPropertyRowMapper<>(Task.class).mapRow(rs, rowNum);
								t.setCustomer(customer);
								return t;
							});

			backup.setData(tasks);
			LoggerUtil.log(TAG, "Tasks exported");

			if (callback != null)
				callback.progress(80);

			// Every legacy schedule becomes a WEEKLY roster. Its start and end text is parsed with
			// YMD_HMSS_FORMAT2 and passed through DateUtil.getUTCTime. The rostertype column
			// selected in the SQL is not read, since the type is set directly.
			List<Roster> rosters = template.query(
					"SELECT scheduleid as rosterid, schedulename as rostername, startdate, enddate, 'WEEKLY' as rostertype, repetition from schedule;",
					(rs, rowNum) -> {
						Roster r = new Roster();

						try {
							r.setStartDate(DateUtil.getUTCTime(DateUtil.parseDate(
									DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("startdate"))));
							r.setEndDate(DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
									rs.getString("enddate"))));
						} catch (ParseException e1) {
							LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
						}

						r.setRosterId(rs.getLong("rosterid"));
						r.setRosterName(rs.getString("rostername"));
						r.setRosterType(RosterType.WEEKLY);
						r.setRepetition(rs.getInt("repetition"));
						r.setCustomer(customer);
						return r;
					});
			backup.setData(rosters);
			LoggerUtil.log(TAG, "Rosters exported");

			if (callback != null)
				callback.progress(90);

			// The inner joins keep only schedule items that have both a schedule and a task; the
			// group and user joins are left joins, so those columns may be null. The legacy shift
			// column holds the task id.
			List<RosterItem> rosterItems = template
					.query("SELECT si.scheduleitemid as rosteritemid, si.cyclenumber, si.daynumber,  s.scheduleid as rosterid, "
							+ "s.schedulename as rostername, t.taskid, t.description, ug.usergroupid, ug.name as groupcode, u.userid as personid, "
							+ "u.firstname, u.lastname,u.stringfield1 as employeecode "
							+ " from scheduleitem si INNER JOIN Schedule s ON si.scheduleid=s.scheduleid INNER JOIN task t ON "
							+ "si.shift=t.taskid LEFT JOIN UserGroup ug ON si.usergroupid=ug.UserGroupId "
							+ "LEFT JOIN User u on si.userid=u.userid", (rs, rowNum) -> {
								RosterItem ri = new RosterItem();
								ri.setRosterItemId(rs.getLong("rosteritemid"));
								ri.setDayNumber(rs.getInt("daynumber"));
								Long taskId = rs.getLong("taskid");
								// Task and roster are linked by matching legacy ids in the lists
								// built above. A task that was filtered out, such as 'Default',
								// leaves the item with no task.
								tasks.stream().filter(t -> t.getTaskId().equals(taskId)).findAny()
										.ifPresent(ri::setTask);

								Long rosterId = rs.getLong("rosterid");
								rosters.stream().filter(r -> r.getRosterId().equals(rosterId)).findAny()
										.ifPresent(ri::setRoster);
								Long userGroupId = rs.getLong("usergroupid");
								if (userGroupId != null && userGroupId > 0) {
								}
								Long personId = rs.getLong("personid");
								if (personId != null && personId > 0) {
								}
								ri.setCustomer(customer);
								return ri;
							});

			backup.setData(rosterItems);
			LoggerUtil.log(TAG, "Roster items exported");

			// Wraps the pairing query below in COUNT(*) and is used only for the log line. The
			// innermost select takes check-in events (eventid 1) of customer 1 that are not
			// deleted. It follows nextindex to the matching check-out row, then joins both rows
			// again to fetch their details.
			String getEventLogCount = "SELECT COUNT(*) FROM ( SELECT BASE.*, CIN.timestamp AS checkintime, CIN.lat AS checkinlatitude, CIN.lon AS checkinlongitude, CIN.address AS checkinaddress, CIN.description AS checkindescription, CIN.taskstart, CIN.taskspanseconds, CIN.worktimeseconds, CIN.otsartseconds, ( CIN.otendseconds - CIN.otsartseconds ) as otspanseconds FROM ( SELECT EVENT.eventlogid AS checkinid, COUT.eventlogid AS checkoutid, EVENT.taskid, EVENT.userid FROM ( SELECT eventlogid, nextindex, userid, T.taskid FROM ( SELECT CIN.eventlogid, CIN.nextindex, CIN.taskid, P.userid FROM eventlog CIN INNER JOIN user P ON CIN.userid = P.userid WHERE CIN.eventid = 1 AND P.customerid = 1 And CIN.isdeleted = 0 ) AS EVENT LEFT JOIN task AS T ON EVENT.taskid = T.taskid ) AS EVENT LEFT JOIN eventlog COUT ON EVENT.nextindex = COUT.eventlogid ) AS BASE LEFT JOIN eventlog CIN ON BASE.checkinid = CIN.eventlogid ) AS BASE LEFT JOIN eventlog COUT ON BASE.checkoutid = COUT.eventlogid";

			// queryForObject with Long.class reads the single count value as a Long.
			Long eventlogCount = template.queryForObject(getEventLogCount, Long.class);

			LoggerUtil.log(TAG, "Total event count: " + eventlogCount);

			// pairs each check-in event with its check-out event
			String pairEventsQuery = "SELECT BASE.*, COUT.timestamp AS checkouttime, COUT.lat AS checkoutlatitude, COUT.lon AS checkoutlongitude, COUT.address AS checkoutaddress, COUT.description AS checkoutdescription FROM ( SELECT BASE.*, CIN.timestamp AS checkintime, CIN.lat AS checkinlatitude, CIN.lon AS checkinlongitude, CIN.address AS checkinaddress, CIN.description AS checkindescription, CIN.taskstart, CIN.taskspanseconds, CIN.worktimeseconds, CIN.otsartseconds, ( CIN.otendseconds - CIN.otsartseconds ) as otspanseconds FROM ( SELECT EVENT.eventlogid AS checkinid, COUT.eventlogid AS checkoutid, EVENT.taskid, EVENT.userid FROM ( SELECT eventlogid, nextindex, userid, T.taskid FROM ( SELECT CIN.eventlogid, CIN.nextindex, CIN.taskid, P.userid FROM eventlog CIN INNER JOIN user P ON CIN.userid = P.userid WHERE CIN.eventid = 1 AND P.customerid = 1 And CIN.isdeleted = 0 ) AS EVENT LEFT JOIN task AS T ON EVENT.taskid = T.taskid ) AS EVENT LEFT JOIN eventlog COUT ON EVENT.nextindex = COUT.eventlogid ) AS BASE LEFT JOIN eventlog CIN ON BASE.checkinid = CIN.eventlogid ) AS BASE LEFT JOIN eventlog COUT ON BASE.checkoutid = COUT.eventlogid";

			// One EventlogPairView per check-in. Because of the left joins, a check-in with no
			// check-out still yields a row, with the check-out columns null.
			List<EventlogPairView> eventlogPairViews = template.query(pairEventsQuery, (rs, rowNum) -> {
				EventlogPairView epv = new EventlogPairView();
				try {
					// The legacy timestamps are stored as text in YMD_HMSS_FORMAT2 and parsed with
					// DateUtil.parseDate.
					Date dIn = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
							rs.getString("checkintime"));
					Date dOut = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
							rs.getString("checkouttime"));
					TimeZone tzUTC = TimeZone.getTimeZone("UTC");
					// The formatter uses the same pattern but in UTC. Formatting a date and
					// parsing it back with the same formatter gives the same instant, cut to the
					// precision of the pattern.
					SimpleDateFormat df = new SimpleDateFormat(DateUtil.DateFormat.YMD_HMSS_FORMAT2.getFormat());
					df.setTimeZone(tzUTC);
					// A missing time, such as the check-out of an unpaired check-in, stays null
					// and is not formatted.
					String dstrUTCIn = dIn == null ? null : df.format(dIn);
					String dstrUTCOut = dOut == null ? null : df.format(dOut);
					Date dInUTC = (dstrUTCIn == null) ? null : df.parse(dstrUTCIn);
					Date dOutUTC = (dstrUTCOut == null) ? null : df.parse(dstrUTCOut);
					epv.setCheckinTime(dInUTC);
					epv.setCheckoutTime(dOutUTC);
					// The shift start comes from the check-in row's taskstart text and is
					// converted with DateUtil.getUTCTime, like the roster dates.
					epv.setShiftStart(DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
							rs.getString("taskstart"))));
					// timezone offsets are stored in seconds
					epv.setCheckinTimezone(TimeZone.getDefault().getRawOffset() / 1000L);
					// Both offsets come from the JVM's default zone, not from the database.
					// getRawOffset ignores daylight saving, so a raw offset of 12,600,000 ms is
					// stored as 12600 s whatever the date of the event.
					epv.setCheckoutTimezone(TimeZone.getDefault().getRawOffset() / 1000L);

				} catch (ParseException e1) {
					LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
				}
				epv.setCheckinLatitude(rs.getString("checkinlatitude"));
				epv.setCheckinLongitude(rs.getString("checkinlongitude"));
				epv.setCheckinAddress(rs.getString("checkinaddress"));
				epv.setCheckinDescription(rs.getString("checkindescription"));
				epv.setCheckoutLatitude(rs.getString("checkoutlatitude"));
				epv.setCheckoutLongitude(rs.getString("checkoutlongitude"));
				epv.setCheckoutAddress(rs.getString("checkoutaddress"));
				epv.setCheckoutDescription(rs.getString("checkoutdescription"));
				// The shift span, the work time and the overtime span come straight from the
				// check-in row. The overtime span is computed in SQL as otendseconds minus
				// otsartseconds.
				epv.setShiftSpanSeconds(rs.getLong("taskspanseconds"));
				epv.setWorkHours(rs.getLong("worktimeseconds"));
				epv.setOtSpanSeconds(rs.getLong("otspanseconds"));

				// The task name is taken from the exported task list. A pair whose task is not in
				// that list, such as the 'Default' task, gets no name.
				Long taskId = rs.getLong("taskid");
				if (taskId != null) {
					Optional<Task> result = tasks.stream().filter(t -> t.getTaskId().equals(taskId)).findAny();
					if (result.isPresent()) {
						epv.setTaskName(result.get().getName());
					}
				}

				// The employee code comes from the exported person with the same userid, so it
				// matches the code in the people section, including the login-name fallback. The
				// administrator user 1 is not in that list, so its pairs get no code.
				Long personId = rs.getLong("userid");
				if (personId != null) {
					Person person = people.stream().filter(t -> t.getPersonId().equals(personId)).findAny().orElse(null);
					if (person != null)
						epv.setEmployeeCode(person.getEmployeeCode());

				}

				return epv;
			});
			backup.setData(eventlogPairViews);

			LoggerUtil.log(TAG, "Event logs exported");

			// Closed before the final report, so the callback reaches 100 only after the archive
			// is complete.
			backup.close();
			if (callback != null)
				callback.progress(100);
			return true;

		} catch (Exception e) {
			LoggerUtil.logError(TAG, "Error occurred while exporting data", e);
			closeBackup(backup);
			return false;
		}
	}

	/**
	 * Runs only when spring.datasource.url is an SQLite URL whose database reports a VERSION
	 * beginning with 1., 2., 3. or 4. Otherwise it returns without doing anything. The archive is
	 * written next to the database with the extension replaced by .backup, and after a successful
	 * export the database file is renamed to the same base name with a _v4.db suffix.
	 */
	public static void exportDataFromV4(NCheckApplicationEvent.NCheckApplicationEventProgressCallback progressCallback) {
		String dataSourceUrl = System.getProperty("spring.datasource.url");
		// contains, not startsWith, is tested here, so a URL with the SQLite prefix anywhere
		// inside it passes this check.
		if (dataSourceUrl != null && !dataSourceUrl.isEmpty() && dataSourceUrl.contains("jdbc:sqlite:")) {
			String dbVersion = getDBVersion(dataSourceUrl);

			// The version is tested by prefix only; for example "4.2" passes and "5.0" or a null
			// version skips the export.
			if (dbVersion != null && (dbVersion.startsWith("1.") || dbVersion.startsWith("2.")
					|| dbVersion.startsWith("3.") || dbVersion.startsWith("4."))) {
				boolean exported = false;
				String oldDb;
				// The file: form is tested first because "jdbc:sqlite:" is also a prefix of it and
				// would leave "file:" at the front of the path.
				if (dataSourceUrl.startsWith("jdbc:sqlite:file:")) {
					// The regex splits on the prefix or on "?":
					// "jdbc:sqlite:file:/data/ncheck.db?mode=rw" gives "", "/data/ncheck.db" and
					// "mode=rw", so element 1 is the file path.
					oldDb = dataSourceUrl.split("jdbc:sqlite:file:|\\?")[1];
				} else if (dataSourceUrl.startsWith("jdbc:sqlite:")) {
					oldDb = dataSourceUrl.split("jdbc:sqlite:|\\?")[1];
				} else {
					// Reached when the URL contains but does not start with jdbc:sqlite:, in which
					// case no path can be taken from it.
					LoggerUtil.log(TAG, "Error occurred while exporting version 4 data");
					return;
				}
				// FilenameUtils.removeExtension drops only the last extension, so /data/ncheck.db
				// gives the archive path /data/ncheck.backup.
				exported = exportV4DB(oldDb, FilenameUtils.removeExtension(oldDb).concat(".backup"),
						progressCallback);

				if (exported) {
					File oldFile = new File(oldDb);
					// Uses the absolute path, so /data/ncheck.db becomes /data/ncheck_v4.db.
					// renameTo reports failure by returning false instead of throwing, and that
					// case is only logged.
					File newFile = new File(FilenameUtils.removeExtension(oldFile.getAbsolutePath()).concat("_v4.db"));
					boolean rename = oldFile.renameTo(newFile);
					if (!rename)
						LoggerUtil.log(TAG, "Failed to rename file");

				} else
					LoggerUtil.log(TAG, "Error occurred while exporting version 4 data");

			}
		}

	}

	/**
	 * Exports the data of the given customer from the current schema to zipPath. It adds a BACKUP
	 * row to customerjob under jobId, then raises its progress step by step: 1 to 12, 13 only when
	 * includeEvents is true, 14, and finally 17 with status COMPLETED. When from is non-empty,
	 * only check-ins whose event time is later than it are exported. Returns true after the
	 * archive is closed, otherwise false.
	 */
	public static boolean exportV5DB(final String zipPath, Customer customer, boolean includeEvents, String from,
			String jobId) {
		LoggerUtil.log(TAG, "exporting data from v5");
		// This property must be set: the contains calls below are made on it directly.
		String dataSourceUrl = System.getProperty("spring.datasource.url");
		SimpleDriverDataSource ds = new SimpleDriverDataSource();
		// The driver is chosen by a substring of the URL. MySQL and SQL Server also take the
		// username and password properties; any other URL is opened with the SQLite driver and no
		// credentials.
		if (dataSourceUrl.contains("jdbc:mysql:")) {
			try {
				ds.setDriver(new Driver());
				ds.setUsername(System.getProperty("spring.datasource.username"));
				ds.setPassword(System.getProperty("spring.datasource.password"));
			} catch (SQLException e) {
				LoggerUtil.logError(TAG, "Error occurred while setting jdbc driver", e);
			}
		} else if (dataSourceUrl.contains("jdbc:sqlserver:")) {
			ds.setDriver(new SQLServerDriver());
			ds.setUsername(System.getProperty("spring.datasource.username"));
			ds.setPassword(System.getProperty("spring.datasource.password"));
		} else {
			ds.setDriver(new JDBC());
		}
		ds.setUrl(dataSourceUrl);
		JdbcTemplate template = new JdbcTemplate(ds);

		// Runs before the try block, so the job row exists even if the export fails. The catch
		// block does not touch customerjob, so a failed job keeps status IN_PROGRESS and its last
		// progress value.
		template.update(
				"INSERT INTO customerjob (customer_id,customer_job_type,job_id,status,progress) values (?,'BACKUP',?,'IN_PROGRESS',0)",
				customer.getCustomerId(), jobId);

		JsonBackup backup = new JsonBackup();
		try {

			backup.create(zipPath);

			// Finds the admin login by the username of the customer passed in, so
			// customer.getAdmin() must be non-null. The stored password text is copied as is.
			OAuth2User adminUser = template.queryForObject(
					"SELECT id,username,password from oauth2user where username = ? ",
					new Object[] { customer.getAdmin().getUsername() }, (rs, rowNum) -> {

						OAuth2User u = new BeanPropertyRowMapper<>(OAuth2User.class).mapRow(rs, rowNum);
						u.setUsername(rs.getString("username"));
						u.setPassword(rs.getString("password"));
						return u;

					});

			// Loads the full customer record by id. Unlike the legacy path, the address, phone and
			// email columns are all copied by hand after the bean mapping.
			Customer customerData = template.queryForObject(
					"SELECT name,company,address1,address2,city,country,state_province_region,zip_or_postal_code,phone_no,mobileno,email from customer where customer_id = ?",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						Customer c = new BeanPropertyRowMapper<>(Customer.class).mapRow(rs, rowNum);
						// The same placeholder rule as the legacy export: without an admin row, an
						// "admin" login with no id or password is attached.
						if (adminUser == null) {
							OAuth2User emptyAdmin = new OAuth2User();
							emptyAdmin.setUsername("admin");
							c.setAdmin(emptyAdmin);
						} else
							c.setAdmin(adminUser);
						c.setName(rs.getString("name"));
						c.setCompany(rs.getString("company"));
						c.setAddress1(rs.getString("address1"));
						c.setAddress2(rs.getString("address2"));
						c.setCity(rs.getString("city"));
						c.setCountry(rs.getString("country"));
						c.setStateProvinceRegion(rs.getString("state_province_region"));
						c.setZipOrPostalCode(rs.getString("zip_or_postal_code"));
						c.setPhoneNo(rs.getString("phone_no"));
						c.setMobileno(rs.getString("mobileno"));
						c.setEmail(rs.getString("email"));
						return c;
					});

			if (customerData == null) {
				LoggerUtil.log(TAG, "Error occurred while exporting customer data");
				return false;
			}
			backup.setData(customerData);
			// Progress values here are step counters from 1 to 14 and then 17, not percentages.
			template.update("UPDATE customerjob SET progress = 1 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Customer exported");

			// Reads every login of this customer with its id. The list keeps those ids because the
			// people mapping below matches logins by them.
			List<OAuth2User> logins = template.query(
					"SELECT id,username,password FROM oauth2user WHERE customer_id = ?",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						OAuth2User u = new BeanPropertyRowMapper<>(OAuth2User.class).mapRow(rs, rowNum);
						u.setId(rs.getLong("id"));
						u.setUsername(rs.getString("username"));
						u.setPassword(rs.getString("password"));
						return u;
					});
			// exported copies drop their database ids
			List<OAuth2User> loginData = new ArrayList<>();
			for (OAuth2User oAuth2User : logins) {
				// The id is cleared only on the clone, so logins keeps the database ids needed for
				// the lookup in the people mapper.
				OAuth2User oAuth2UserClone = (OAuth2User) oAuth2User.clone();
				oAuth2UserClone.setId(null);
				loginData.add(oAuth2UserClone);
			}
			backup.setData(loginData);
			template.update("UPDATE customerjob SET progress = 2 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Oauth2users exported");

			// Only groups with no deleted_date and belonging to this customer are exported.
			List<UserGroup> userGroups = template.query(
					"SELECT group_id,deleted_date,description,group_code FROM usergroup"
							+ " WHERE deleted_date IS NULL AND customer_id = ?",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						UserGroup ug = new UserGroup();
						ug.setGroupId(rs.getLong("group_id"));
						ug.setGroupCode(rs.getString("group_code"));
						ug.setDescription(rs.getString("description") != null ? rs.getString("description") : "");
						ug.setDeletedDate(rs.getDate("deleted_date"));
						try {
							// The value parsed from the text form replaces the getDate value set
							// on the line above.
							ug.setDeletedDate(DateUtil.getUTCTime(DateUtil.parseDate(
									DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("deleted_date"))));
						} catch (ParseException e1) {
							LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
						}
						ug.setCustomer(customerData);
						return ug;
					});
			// Exported copies lose their ids, while userGroups keeps them for matching
			// memberships, roster items and restricted locations below.
			List<UserGroup> userGroupData = new ArrayList<>();
			for (UserGroup userGroup : userGroups) {
				UserGroup userGroupClone = (UserGroup) userGroup.clone();
				userGroupClone.setGroupId(null);
				userGroupData.add(userGroupClone);
			}
			backup.setData(userGroupData);

			template.update("UPDATE customerjob SET progress = 3 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "User groups exported");

			// Only non-deleted persons of this customer. BeanPropertyRowMapper fills what it can,
			// and the explicit setters below set each column by its database name.
			List<Person> people = template.query(
					"SELECT person_id,address1,address2,bar_code,is_blocked,card_number,"
							+ "city,country,email,employee_code,first_name,last_name,is_deleted,person_role,primary_telephone,rfid,state_province_region,system_id,use_password,zip_or_postal_code,user_id "
							+ "FROM person WHERE is_deleted = 0 AND customer_id = ? ",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						Person p = new BeanPropertyRowMapper<>(Person.class).mapRow(rs, rowNum);
						Long oAuth2UserId = rs.getLong("user_id");
						// The login is matched by user_id against the uncloned logins list, which
						// still has ids. The attached copy has no id, matching the copy exported
						// in the logins section.
						Optional<OAuth2User> loginResult = logins.stream().filter(l -> l.getId().equals(oAuth2UserId))
								.findAny();
						if (loginResult.isPresent()) {
							try {
								OAuth2User loginClone = (OAuth2User) loginResult.get().clone();
								loginClone.setId(null);
								p.setUser(loginClone);
							} catch (CloneNotSupportedException e1) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
							}
						}
						p.setPersonId(rs.getLong("person_id"));
						p.setFirstName(rs.getString("first_name"));
						p.setLastName(rs.getString("last_name"));
						p.setEmployeeCode(rs.getString("employee_code"));
						p.setAddress1(rs.getString("address1"));
						p.setAddress2(rs.getString("address2"));
						p.setPrimaryTelephone(rs.getString("primary_telephone"));
						p.setStateProvinceRegion(rs.getString("state_province_region"));
						p.setCountry(rs.getString("country"));
						p.setCity(rs.getString("city"));
						p.setZipOrPostalCode(rs.getString("zip_or_postal_code"));
						p.setBlocked(rs.getBoolean("is_blocked"));
						p.setSystemId(rs.getString("system_id"));
						p.setDeleted(rs.getBoolean("is_deleted"));
						p.setBarCode(rs.getString("bar_code"));
						p.setCardNumber(rs.getString("card_number"));
						p.setEmail(rs.getString("email"));
						// The stored role text must be a PersonRole constant name. Unknown text
						// makes valueOf throw, which ends the whole export through the outer
						// catch.
						p.setPersonRole(PersonRole.valueOf(rs.getString("person_role")));
						p.setRfid(rs.getString("rfid"));
						p.setUsePassword(rs.getBoolean("use_password"));
						p.setCustomer(customerData);
						return p;
					});
			// Ids are cleared on copies only; people keeps its ids for the membership,
			// authentication, roster item, leave and location lookups.
			List<Person> peopleData = new ArrayList<>();
			for (Person person : people) {
				Person personClone = (Person) person.clone();
				personClone.setPersonId(null);
				peopleData.add(personClone);
			}
			backup.setData(peopleData);

			template.update("UPDATE customerjob SET progress = 4 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "People exported");

			// Only memberships with no end date are exported, so each one is still active.
			List<UserGroupMembership> members = template.query(
					"SELECT user_group_membership_id,start_date,end_date,assigned_group_id,member "
							+ "FROM user_group_membership WHERE end_date IS NULL AND customer_id = ?",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						UserGroupMembership ugm = new UserGroupMembership();
						ugm.setUserGroupMembershipId(rs.getLong("user_group_membership_id"));
						// The group and the member are found in the lists that still hold database
						// ids, then attached as id-less clones.
						Long groupId = rs.getLong("assigned_group_id");
						Optional<UserGroup> userGroupResult = userGroups.stream()
								.filter(ug -> ug.getGroupId().equals(groupId)).findAny();
						if (userGroupResult.isPresent()) {

							try {
								UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
								userGroupClone.setGroupId(null);
								ugm.setAssignedGroup(userGroupClone);
							} catch (CloneNotSupportedException e1) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
							}
						}
						// The member column holds the person's id, which is matched against
						// people.
						Long personId = rs.getLong("member");
						Optional<Person> personResult = people.stream().filter(p -> p.getPersonId().equals(personId))
								.findAny();
						if (personResult.isPresent()) {
							try {
								Person personClone = (Person) personResult.get().clone();
								personClone.setPersonId(null);
								ugm.setMember(personClone);
							} catch (CloneNotSupportedException e1) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
							}
						}
						// The end date is parsed too, although the query keeps only rows where it
						// is null.
						try {
							ugm.setStartDate(DateUtil.getUTCTime(DateUtil.parseDate(
									DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("start_date"))));
							ugm.setEndDate(DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
									rs.getString("end_date"))));
						} catch (ParseException e1) {
							LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
						}
						ugm.setCustomer(customerData);
						return ugm;
					});

			// The membership id is cleared on the copy that is written; the mapped list is not
			// used again.
			List<UserGroupMembership> memberData = new ArrayList<>();
			for (UserGroupMembership userGroupMembership : members) {
				UserGroupMembership userGroupMembershipClone = (UserGroupMembership) userGroupMembership.clone();
				userGroupMembershipClone.setUserGroupMembershipId(null);
				memberData.add(userGroupMembershipClone);
			}
			backup.setData(memberData);

			template.update("UPDATE customerjob SET progress = 5 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Memberships exported");

			// Joins to person so that only authentication data of this customer's persons is
			// exported. Modality and status are stored as enum names and read with valueOf, so
			// unknown text fails the export.
			List<AuthenticationData> authData = template.query("SELECT data_id,modality,status,str_data,"
					+ "a.system_id,a.person_id FROM authenticationdata a INNER JOIN person p ON "
					+ "a.person_id = p.person_id WHERE p.customer_id = ?", new Object[] { customer.getCustomerId() },
					(rs, rowNum) -> {
						AuthenticationData ad = new AuthenticationData();
						ad.setDataId(rs.getLong("data_id"));
						ad.setModality(BiometricType.valueOf(rs.getString("modality")));
						ad.setStatus(AuthenticationDataStatus.valueOf(rs.getString("status")));
						ad.setSystemId(rs.getString("system_id"));
						ad.setStrData(rs.getString("str_data"));
						// 0 from getLong (a SQL null) skips the lookup. A person that was filtered
						// out as deleted also leaves the record with no person.
						Long personId = rs.getLong("person_id");
						if (personId != null && personId > 0) {
							Optional<Person> personResult = people.stream()
									.filter(p -> p.getPersonId().equals(personId)).findAny();
							if (personResult.isPresent()) {
								try {
									Person personClone = (Person) personResult.get().clone();
									personClone.setPersonId(null);
									ad.setPerson(personClone);
								} catch (CloneNotSupportedException e1) {
									LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
								}
							}
						}
						return ad;
					});
			backup.setData(authData);

			LoggerUtil.log(TAG, "Auth data exported");

			// Streams the file blobs page by page, as in the legacy export. SQL Server needs ORDER
			// BY with OFFSET ... FETCH NEXT, while MySQL and SQLite take "LIMIT offset, count".
			// Both forms bind the customer id and then the offset.
			backup.startArray(FileData.class);
			int i = 0;
			List<FileData> fileDataP;
			do {
				fileDataP = template.query("SELECT id,data,data_id,file_data_directory FROM filedata"
						+ (dataSourceUrl.contains("jdbc:sqlserver:")
								? " WHERE customer_id = ? ORDER BY id OFFSET ? ROWS FETCH NEXT 20 ROWS ONLY"
								: " WHERE customer_id = ? LIMIT ? , 20"),
						new Object[] { customer.getCustomerId(), i },
						(rs, rowNum) -> {
							FileData f = new FileData();
							f.setId(rs.getLong("id"));
							f.setDataId(String.valueOf(rs.getLong("data_id")));
							f.setData(rs.getBytes("data"));
							// The stored directory text must name a FileDataDirectory constant, or
							// valueOf throws and the export fails.
							f.setFileDataDirectory(FileDataDirectory.valueOf(rs.getString("file_data_directory")));
							f.setCustomer(customerData);
							return f;
						});
				backup.appendArray(fileDataP);
				// Example: 41 rows give pages of 20, 20 and 1 at offsets 0, 20 and 40. The empty
				// page at offset 60 ends the loop.
				i += 20;
			} while (!fileDataP.isEmpty());
			backup.endArray();

			template.update("UPDATE customerjob SET progress = 6 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "File data exported");

			// Each column is aliased to the camelCase Task property it fills, so
			// BeanPropertyRowMapper maps the row. Deleted tasks are left out.
			List<Task> tasks = template
					.query("SELECT task_id As taskId,checkin_end AS checkinEnd,checkin_start AS checkinStart,checkout_end as checkoutEnd,checkout_start AS checkoutStart,description,end_time_seconds AS endTimeSeconds,is_deleted AS isDeleted,limitot AS limitOT,"
							+ "\nmaxot AS maxOT,name,ot_end AS otEnd,ot_start AS otStart,red_line AS redLine,redline_enabled AS redlineEnabled,restrict_checkin AS restrictCheckin,restrict_checkout AS restrictCheckout,"
							+ "\nrestrictot AS restrictOT,start_time_seconds AS startTimeSeconds,system_id AS systemId,work_hours AS workHours FROM task WHERE is_deleted = 0 AND customer_id  = ? "
							+ "", new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
								Task t = new BeanPropertyRowMapper<>(Task.class).mapRow(rs, rowNum);
								t.setCustomer(customerData);
								return t;
							});
			List<Task> taskData = new ArrayList<>();
			for (Task task : tasks) {
				Task taskClone = (Task) task.clone();
				taskClone.setTaskId(null);
				taskData.add(taskClone);
			}
			backup.setData(taskData);

			template.update("UPDATE customerjob SET progress = 7 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Tasks exported");

			// SELECT * is read by column name, so only the columns named in the mapper matter.
			List<Roster> rosters = template.query(
					"SELECT * FROM roster WHERE deleted_date IS NULL AND customer_id = ? ",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						Roster r = new Roster();
						r.setRosterId(rs.getLong("roster_id"));
						r.setRosterName(rs.getString("roster_name"));
						// The roster type is stored as an enum name and read with valueOf.
						r.setRosterType(RosterType.valueOf(rs.getString("roster_type")));
						r.setRepetition(rs.getInt("repetition"));
						try {
							r.setStartDate(DateUtil.getUTCTime(DateUtil.parseDate(
									DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("start_date"))));
							r.setEndDate(DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
									rs.getString("end_date"))));
						} catch (ParseException e1) {
							LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
						}

						// Set to null explicitly; the query keeps only rows with no deleted_date.
						r.setDeletedDate(null);
						r.setSystemId(rs.getString("system_id"));
						r.setCustomer(customerData);
						return r;
					});
			List<Roster> rosterData = new ArrayList<>();
			for (Roster roster : rosters) {
				Roster rosterClone = (Roster) roster.clone();
				rosterClone.setRosterId(null);
				rosterData.add(rosterClone);
			}
			backup.setData(rosterData);

			template.update("UPDATE customerjob SET progress = 8 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Rosters exported");

			// Each item is linked to an id-less clone of its task, roster, assigned group and
			// assigned user, found by id in the lists above.
			List<RosterItem> rosterItems = template.query(
					"SELECT * FROM roster_item WHERE deleted_date IS NULL AND customer_id = ? ",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						RosterItem ri = new RosterItem();
						ri.setRosterItemId(rs.getLong("roster_item_id"));
						ri.setDayNumber(rs.getInt("day_number"));
						Long taskId = rs.getLong("task_id");
						// A task that is deleted, and so not in the tasks list, leaves the item
						// with no task.
						Optional<Task> taskResult = tasks.stream().filter(t -> t.getTaskId().equals(taskId)).findAny();
						if (taskResult.isPresent()) {
							try {
								Task taskClone = (Task) taskResult.get().clone();
								taskClone.setTaskId(null);
								ri.setTask(taskClone);
							} catch (CloneNotSupportedException e1) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
							}
						}
						Long rosterId = rs.getLong("roster_id");
						Optional<Roster> rosterResult = rosters.stream().filter(r -> r.getRosterId().equals(rosterId))
								.findAny();
						if (rosterResult.isPresent()) {
							try {
								Roster rosterClone = (Roster) rosterResult.get().clone();
								rosterClone.setRosterId(null);
								ri.setRoster(rosterClone);
							} catch (CloneNotSupportedException e1) {
								LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
							}
						}

						// The matching group and person are cloned and set on the item.
						Long userGroupId = rs.getLong("assigned_group");
						if (userGroupId != null && userGroupId > 0) {
							Optional<UserGroup> userGroupResult = userGroups.stream()
									.filter(ug -> ug.getGroupId().equals(userGroupId)).findAny();
							if (userGroupResult.isPresent()) {
								try {
									UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
									userGroupClone.setGroupId(null);
									ri.setAssignedGroup(userGroupClone);
								} catch (CloneNotSupportedException e1) {
									LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
								}
							}
						}
						Long personId = rs.getLong("assigned_user");
						if (personId != null && personId > 0) {
							Optional<Person> personResult = people.stream()
									.filter(p -> p.getPersonId().equals(personId)).findAny();
							if (personResult.isPresent()) {
								try {
									Person personClone = (Person) personResult.get().clone();
									personClone.setPersonId(null);
									ri.setAssignedUser(personClone);
								} catch (CloneNotSupportedException e1) {
									LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
								}
							}
						}
						ri.setSystemId(rs.getString("system_id"));
						ri.setDeletedDate(null);
						ri.setCustomer(customerData);
						return ri;
					});

			// Here the ids are cleared on the mapped items themselves, not on clones; the new
			// ArrayList copies only the list. No later section looks roster items up by id.
			List<RosterItem> rosterItemData = new ArrayList<>(rosterItems);
			rosterItemData.stream().forEach(rosterItem -> {
				rosterItem.setRosterItemId(null);
			});
			backup.setData(rosterItemData);

			template.update("UPDATE customerjob SET progress = 9 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Roster items exported");

			// Only non-deleted holidays. The date is parsed from its text form, and a parse
			// failure leaves it unset.
			List<Holiday> holidays = template.query(
					"SELECT * FROM holiday WHERE is_deleted = 0 AND customer_id = ? ",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						Holiday h = new Holiday();
						h.setDescription(rs.getString("description"));
						try {
							h.setDate(DateUtil.getUTCTime(
									DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("date"))));
						} catch (ParseException e1) {
							LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
						}
						h.setDeleted(rs.getBoolean("is_deleted"));
						h.setCustomer(customerData);
						return h;
					});
			backup.setData(holidays);

			template.update("UPDATE customerjob SET progress = 10 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Holidays exported");

			// Only non-deleted leave and mission rows. Each is linked to an id-less clone of its
			// person when that person was exported.
			List<LeaveAndMission> leaves = template.query(
					"SELECT * FROM leave_and_mission WHERE is_deleted = 0 AND customer_id = ? ",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						LeaveAndMission l = new LeaveAndMission();
						try {
							l.setStartDate(DateUtil.getUTCTime(DateUtil.parseDate(
									DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("start_date"))));
							l.setEndDate(DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2,
									rs.getString("end_date"))));
						} catch (ParseException e1) {
							LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
						}
						Long personId = rs.getLong("person_id");
						if (personId != null && personId > 0) {
							Optional<Person> personResult = people.stream()
									.filter(p -> p.getPersonId().equals(personId)).findAny();
							if (personResult.isPresent()) {
								try {
									Person personClone = (Person) personResult.get().clone();
									personClone.setPersonId(null);
									l.setPerson(personClone);
								} catch (CloneNotSupportedException e1) {
									LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
								}
							}
						}
						l.setDeleted(rs.getBoolean("is_deleted"));
						l.setCustomer(customerData);
						return l;
					});
			backup.setData(leaves);

			template.update("UPDATE customerjob SET progress = 11 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Leaves exported");

			// All restricted locations of the customer, deleted or not. getDouble and getLong
			// return 0 for null coordinates or radius.
			List<RestrictedLocation> restrictedLocations = template.query(
					"SELECT * FROM restrictedlocation WHERE customer_id = ? ",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						RestrictedLocation rl = new RestrictedLocation();
						rl.setAddress(rs.getString("address"));
						rl.setAllowBypass(rs.getBoolean("allow_bypass"));
						rl.setDescription(rs.getString("description"));
						rl.setLatitude(rs.getDouble("latitude"));
						rl.setLongitude(rs.getDouble("longitude"));
						rl.setName(rs.getString("name"));
						rl.setRadius(rs.getLong("radius"));

						// The group and the user links follow the same rule as roster items:
						// id-less clones found in the lists above, skipped when the column is null
						// (0).
						Long userGroupId = rs.getLong("assigned_group_id");
						if (userGroupId != null && userGroupId > 0) {
							Optional<UserGroup> userGroupResult = userGroups.stream()
									.filter(ug -> ug.getGroupId().equals(userGroupId)).findAny();
							if (userGroupResult.isPresent()) {
								try {
									UserGroup userGroupClone = (UserGroup) userGroupResult.get().clone();
									userGroupClone.setGroupId(null);
									rl.setAssignedGroup(userGroupClone);
								} catch (CloneNotSupportedException e1) {
									LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
								}
							}
						}
						Long personId = rs.getLong("assigned_user_id");
						if (personId != null && personId > 0) {
							Optional<Person> personResult = people.stream()
									.filter(p -> p.getPersonId().equals(personId)).findAny();
							if (personResult.isPresent()) {
								try {
									Person personClone = (Person) personResult.get().clone();
									personClone.setPersonId(null);
									rl.setAssignedUser(personClone);
								} catch (CloneNotSupportedException e1) {
									LoggerUtil.logError(TAG, "Error occurred while cloning the object", e1);
								}
							}
						}
						rl.setCustomer(customerData);

						return rl;
					});
			backup.setData(restrictedLocations);
			template.update("UPDATE customerjob SET progress = 12 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Restricted locations exported");

			// Event pairs are written only on request, and progress step 13 happens only in this
			// branch.
			if (includeEvents) {

				// pairs each check-in event with its check-out event, optionally only after "from"
				String pairEventsQuery = "SELECT \n" + "  BASE.*, \n" + "  COUT.event_time AS checkout_time, \n"
						+ "  COUT.event_time_zone AS checkout_timezone, \n"
						+ "  COUT.latitude AS checkout_latitude, \n"
						+ "  COUT.longitude AS checkout_longitude, \n"
						+ "  COUT.address AS checkout_address, \n"
						+ "  COUT.description AS checkout_description \n" + "FROM \n" + "  (\n" + "    SELECT \n"
						+ "      BASE.*, \n" + "      CIN.event_time AS checkin_time, \n"
						+ "      CIN.event_time_zone AS checkin_timezone, \n"
						+ "      CIN.latitude AS checkin_latitude, \n"
						+ "      CIN.longitude AS checkin_longitude, \n"
						+ "      CIN.address AS checkin_address, \n"
						+ "      CIN.description AS checkin_description, \n" + "      CIN.shift_start, \n"
						+ "      CIN.shift_span_seconds, \n" + "      CIN.work_hours, \n"
						+ "      CIN.is_ot_enabled, \n" + "      CIN.ot_start, \n"
						+ "      CIN.ot_span_seconds, \n" + "      CIN.is_limitOT, \n" + "      CIN.maxOT \n"
						+ "    FROM \n" + "      (\n" + "        SELECT \n" + "          EVENT.event_id AS checkin_id, \n"
						+ "          COUT.event_id AS checkout_id, \n"
						+ "          EVENT.task_system_id, \n" + "          EVENT.task_name, \n"
						+ "          EVENT.person_system_id, \n" + "          EVENT.employee_code \n"
						+ "        FROM \n" + "          (\n" + "            SELECT \n"
						+ "              event_id, \n" + "              next_event, \n"
						+ "              person_system_id, \n" + "              employee_code, \n"
						+ "              T.system_id AS task_system_id, \n" + "              T.name AS task_name \n"
						+ "            FROM \n" + "              (\n" + "                SELECT \n"
						+ "                  CIN.event_id, \n" + "                  CIN.next_event, \n"
						+ "                  CIN.task_id, \n" + "                  P.system_id AS person_system_id, \n"
						+ "                  P.employee_code AS employee_code \n" + "                FROM \n"
						+ "                  eventlog CIN \n" + "                  INNER JOIN person P ON CIN.person_id = P.person_id \n"
						+ "                WHERE \n" + "                  CIN.event_type = 0 \n"
						+ "                  AND P.customer_id = ? \n"
						+ ((from != null && !from.isEmpty()) ? " AND CIN.event_time > ? " : " ")
						+ "              ) AS EVENT \n" + "              LEFT JOIN task AS T ON EVENT.task_id = T.task_id\n"
						+ "          ) AS EVENT \n"
						+ "          LEFT JOIN eventlog COUT ON EVENT.next_event = COUT.event_id\n" + "      ) AS BASE \n"
						+ "      LEFT JOIN eventlog CIN ON BASE.checkin_id = CIN.event_id\n" + "  ) AS BASE \n"
						+ "  LEFT JOIN eventlog COUT ON BASE.checkout_id = COUT.event_id\n";

				// The bind array must match the placeholders in the query text: the customer id
				// always, and from only when the event_time condition was added.
				List<EventlogPairView> eventlogPairViews = template.query(pairEventsQuery,
						(from != null && !from.isEmpty()) ? new Object[] { customer.getCustomerId(), from }
								: new Object[] { customer.getCustomerId() },
						(rs, rowNum) -> {
							EventlogPairView epv = new EventlogPairView();

							// The check-in and check-out event ids are kept as read. A check-in
							// with no check-out gives 0 from getLong.
							epv.setCheckinId(rs.getLong("checkin_id"));
							epv.setCheckoutId(rs.getLong("checkout_id"));
							epv.setTaskSystemId(rs.getString("task_system_id"));
							epv.setTaskName(rs.getString("task_name"));
							epv.setPersonSystemId(rs.getString("person_system_id"));
							epv.setEmployeeCode(rs.getString("employee_code"));
							// A parse failure skips the remaining date setters in this block. The
							// location and shift fields below are still filled.
							try {
								epv.setCheckinTime(DateUtil.getUTCTime(DateUtil.parseDate(
										DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("checkin_time"))));
								epv.setCheckoutTime(DateUtil.getUTCTime(DateUtil.parseDate(
										DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("checkout_time"))));
								epv.setShiftStart(DateUtil.getUTCTime(DateUtil.parseDate(
										DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("shift_start"))));
								epv.setOtStart(DateUtil.getUTCTime(DateUtil.parseDate(
										DateUtil.DateFormat.YMD_HMSS_FORMAT2, rs.getString("ot_start"))));
							} catch (ParseException e1) {
								LoggerUtil.logError(TAG, "error occurred while parsing dates", e1);
							}
							epv.setCheckinLatitude(rs.getString("checkin_latitude"));
							epv.setCheckinLongitude(rs.getString("checkin_longitude"));
							epv.setCheckinAddress(rs.getString("checkin_address"));
							epv.setCheckinDescription(rs.getString("checkin_description"));
							// Time zones here are read from each event's stored event_time_zone,
							// not from the JVM's default zone as in the legacy export.
							epv.setCheckinTimezone(rs.getLong("checkin_timezone"));
							epv.setCheckoutLatitude(rs.getString("checkout_latitude"));
							epv.setCheckoutLongitude(rs.getString("checkout_longitude"));
							epv.setCheckoutAddress(rs.getString("checkout_address"));
							epv.setCheckoutDescription(rs.getString("checkout_description"));
							epv.setCheckoutTimezone(rs.getLong("checkout_timezone"));
							epv.setShiftSpanSeconds(rs.getLong("shift_span_seconds"));
							epv.setWorkHours(rs.getLong("work_hours"));
							epv.setOtEnabled(rs.getBoolean("is_ot_enabled"));
							epv.setOtSpanSeconds(rs.getLong("ot_span_seconds"));
							// The column is aliased as is_limitOT in the SQL; it is read here in
							// lower case.
							epv.setLimitOT(rs.getBoolean("is_limitot"));
							epv.setMaxOT(rs.getLong("maxot"));

							return epv;
						});

				backup.setData(eventlogPairViews);

				template.update("UPDATE customerjob SET progress = 13 WHERE id > 0 AND job_id = ?;", jobId);

				LoggerUtil.log(TAG, "Event logs exported");
			}

			// Every setting of the customer. The key must name a SettingsKey constant, or valueOf
			// throws and the export fails.
			List<CustomerSettings> customerSettings = template.query(
					"SELECT * FROM customer_settings WHERE customer_id = ? ",
					new Object[] { customer.getCustomerId() }, (rs, rowNum) -> {
						CustomerSettings cs = new CustomerSettings();
						cs.setSettingsKey(SettingsKey.valueOf(rs.getString("settings_key")));
						cs.setSettingsValue(rs.getString("settings_value"));
						cs.setCustomer(customerData);

						return cs;
					});
			backup.setData(customerSettings);

			template.update("UPDATE customerjob SET progress = 14 WHERE id > 0 AND job_id = ?;", jobId);

			LoggerUtil.log(TAG, "Customer settings exported");
			// The archive is closed before the final job update, so COMPLETED is recorded only
			// once the archive is complete.
			backup.close();
			template.update("UPDATE customerjob SET progress = '17', status = 'COMPLETED' WHERE id > 0 AND job_id = ?;",
					jobId);

			LoggerUtil.log(TAG, "Backup complete");

			return true;

		} catch (Exception e) {
			// Logs the failure, closes the partly written archive and returns false. The
			// customerjob row is not updated, so it keeps its last progress value.
			LoggerUtil.logError(TAG, "Error occurred while exporting data", e);
			closeBackup(backup);
			return false;
		}
	}

	public static void importFromFile(File json) {

	}

}
