/*
 * Persists application log entries, supports specification queries, and removes old entries in
 * bulk.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.ApplicationLog;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ApplicationLogRepository extends JpaRepository<ApplicationLog, Long>,
	JpaSpecificationExecutor<ApplicationLog> {

	/**
	 * Native SQL runs outside the persistence context, so ApplicationLog entities already loaded
	 * are not updated. The returned int is the number of deleted rows, and rows created exactly at
	 * date are kept.
	 */
	@Modifying
	@Query(value = "DELETE FROM applicationlog where created_at < ?1 AND id >0", nativeQuery = true)
	int deleteByCreatedAtBefore(Date date);

	/**
	 * The After comparison is strict, so entries stamped exactly at date are excluded.
	 */
	List<ApplicationLog> findByLevelAndCreatedAtAfter(ApplicationLog.Level level, Date date);

}
