/*
 * Provides CRUD and specification queries over BooleanTable, whose Boolean primary key limits it
 * to one row for each value.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.internal.BooleanTable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface BooleanTableRepository extends JpaRepository<BooleanTable, Boolean>, JpaSpecificationExecutor<BooleanTable> {

}
