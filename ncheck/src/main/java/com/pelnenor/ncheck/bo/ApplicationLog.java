package com.pelnenor.ncheck.bo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This entity class contains one application log entry kept in the database. Rows are written by
 * the log4j2 JDBC appender (connections from JDBCAppenderConnectionFactory) into the applicationlog
 * table with the columns created_at, level, logger, message and throwable; the application only
 * reads and purges them. level holds the log4j level name.
 */
@Entity
@Table(name = "applicationlog")
public class ApplicationLog {

	/**
	 * The log4j levels from most to least severe. ALL is the widest level and, as a filter, means
	 * any level.
	 */
	public enum Level {
		OFF,
		FATAL,
		ERROR,
		WARN,
		INFO,
		DEBUG,
		TRACE,
		ALL
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created_at")
	private Date createdAt;

	@Enumerated(EnumType.STRING)
	@Column(name = "level", length = 10)
	private Level level;

	@Column(name = "logger")
	private String logger;

	@Column(name = "message", length = 65535)
	private String message;

	@Column(name = "throwable", length = 65535)
	private String throwable;

	public ApplicationLog() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public String getLogger() {
		return logger;
	}

	public void setLogger(String logger) {
		this.logger = logger;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getThrowable() {
		return throwable;
	}

	public void setThrowable(String throwable) {
		this.throwable = throwable;
	}
}
