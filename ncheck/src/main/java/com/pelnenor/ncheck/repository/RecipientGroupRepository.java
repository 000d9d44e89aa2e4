/*
 * Spring Data JPA repository that reads or deletes the recipient groups of a report schedule, each
 * call in a read-write transaction.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.RecipientGroup;
import com.pelnenor.ncheck.bo.ReportSchedule;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface RecipientGroupRepository extends JpaRepository<RecipientGroup,Long>{
	
	/**
	 * The derived delete loads the matching groups and removes them one by one.
	 */
	@Transactional
	public void deleteByReportSchedule(ReportSchedule reportSchedule);

	@Transactional
	public Set<RecipientGroup> findByReportSchedule(ReportSchedule reportSchedule);
}
