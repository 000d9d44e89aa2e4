/*
 * Repository for UnIdentifiedIdData entities, with one JPQL projection that maps event-log ids to
 * the ids of their attached data rows.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.UnIdentifiedIdData;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UnidentifiedIdDataRepository extends JpaRepository<UnIdentifiedIdData, Long>, JpaSpecificationExecutor<UnIdentifiedIdData> {

	/**
	 * Returns bare dataId values rather than entities, matched on the eventId of each row's linked
	 * event log.
	 */
	@Query("SELECT U.dataId FROM UnIdentifiedIdData U WHERE U.unIdentifiedEventlog.eventId IN :IDS ")
	List<Long> findByUnidentifiedEventlogIds(@Param("IDS") List<Long> eventIds);
}
