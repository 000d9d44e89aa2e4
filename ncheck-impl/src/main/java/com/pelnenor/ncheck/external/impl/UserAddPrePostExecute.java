/*
 * Implements both pre- and post-execution hooks. validate checks an external MySQL table for rows
 * matching the person's employee code, and postExecute adds the person to the customer's
 * "Patients" group. initialize sets the shared dataSource field once at startup from system
 * properties, and validate returns false whenever that field is null. Both hooks read their inputs
 * from the argument map under the keys "customer" and "person".
 */
package com.pelnenor.ncheck.external.impl;

import com.mysql.cj.jdbc.MysqlDataSource;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.external.PostExecutable;
import com.pelnenor.ncheck.external.PreExecutable;
import com.pelnenor.ncheck.service.UserGroupService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component("UserAddPrePostExecute")
public class UserAddPrePostExecute implements PostExecutable, PreExecutable {

	private static final String GROUP_CODE = "Patients";
	/**
	 * The employee code is used as a LIKE pattern, so any % or _ in it acts as a wildcard, and
	 * only rows whose ost_master_q3 is null are counted.
	 */
	private static final String QUERY = "SELECT COUNT(*) FROM cms_ostmaster co WHERE ost_master_part_id LIKE ? AND ost_master_q3 IS NULL";
	private static final Logger LOGGER = LogManager.getLogger(UserAddPrePostExecute.class);

	@Autowired
	private UserGroupService userGroupService;

	private DataSource dataSource;

	@PostConstruct
	private void initialize() {
		String dburl = System.getProperty("external.database.url");
		String dbuser = System.getProperty("external.database.username");
		String dbpass = System.getProperty("external.database.password");

		// If any of the three properties is absent, dataSource stays null and validate returns
		// false for every call.
		if (dburl != null && dbuser != null && dbpass != null) {
			MysqlDataSource mysql = new MysqlDataSource();
			mysql.setUser(dbuser);
			mysql.setPassword(dbpass);
			mysql.setURL(dburl);
			dataSource = mysql;

			try {
				// This startup probe only logs its outcome, and dataSource stays assigned even
				// when the probe fails.
				try (Connection connection = dataSource.getConnection()) {
					if (connection != null && !connection.isClosed()) {
						connection.prepareStatement("SELECT 1").close();
						LOGGER.info("Connection successful");
					} else {
						LOGGER.error("No connection! to external DB");
					}
				}
			} catch (SQLException e){
				LOGGER.error("No connection! to external DB", e);
			}
		} else {
			LOGGER.error("Database parameters not avilable {} {}", dburl, dbuser);
		}
	}

	@Override
	public Object postExecute(Map<String, Object> arguments) {
		Customer customer = (Customer) arguments.get("customer");
		Person person = (Person) arguments.get("person");
		// When no group matches, the person is still returned, with only a warning logged.
		UserGroup ug = userGroupService.getUserGroup(customer, GROUP_CODE);
		if (ug != null) {
			userGroupService.addMembership(customer, ug, person);
			LOGGER.info("User added to the group {} {}", person.getEmployeeCode(), ug.getGroupCode());
		} else {
			LOGGER.warn("Usergroup not found : " + GROUP_CODE);
		}
		return person;
	}

	@Override
	public Boolean validate(Map<String, Object> arguments) {
		JdbcTemplate jdbcTemplate;
		Person person = (Person) arguments.get("person");
		if (dataSource != null && person != null) {
			jdbcTemplate = new JdbcTemplate(dataSource);
			// For example, two matching rows give a count of 2 and validate returns true, while
			// zero rows give false.
			Integer count = jdbcTemplate.queryForObject(QUERY, new Object[] { person.getEmployeeCode() }, Integer.class);
			return count != null && count > 0;
		}
		return false;
	}

}
