/*
 * Runs SQLite VACUUM when a CompactSqliteDB flag file exists in the flags directory, using the
 * spring.datasource.url system property as the connection URL. If the URL is absent, empty or not
 * SQLite, the method returns and the flag is left in place.
 */
package com.pelnenor.ncheck.util.database;

import com.pelnenor.ncheck.util.FileUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteDataSource;

public class CompactUtil {

	private static final String TAG = CompactUtil.class.getSimpleName();

	private CompactUtil(){
	}

	public static void compactSQLiteDB() {
		Path compactFlag = FileUtil.FLAGS_DIRECTORY.resolve("CompactSqliteDB");
		if (Files.exists(compactFlag)) {
			String dataSourceUrl = System.getProperty("spring.datasource.url");
			if (dataSourceUrl == null || dataSourceUrl.isEmpty() || !dataSourceUrl.contains("jdbc:sqlite:")) {
				return;
			}
			LoggerUtil.log(TAG, "Compacting database");
			SQLiteDataSource ds = new SQLiteDataSource();
			ds.setUrl(dataSourceUrl);
			JdbcTemplate template = new JdbcTemplate(ds);
			try {
				template.execute("VACUUM");
				// The flag is deleted only after VACUUM succeeds, so a failed compaction keeps the
				// flag and is retried on the next call.
				boolean deleteFile = Files.deleteIfExists(compactFlag);
				LoggerUtil.log(TAG, "Deleting the compactFileFlag: " + deleteFile);
			} catch (Exception ex) {
				LoggerUtil.logError(TAG, "Error occurred while compacting database", ex);
			}
		}
	}
}
