/*
 * Repository for VisitScheduleConfig entities that adds nothing to the inherited JpaRepository
 * CRUD methods.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VisitScheduleConfigRepository extends JpaRepository<VisitScheduleConfig, Long> {
	
}
