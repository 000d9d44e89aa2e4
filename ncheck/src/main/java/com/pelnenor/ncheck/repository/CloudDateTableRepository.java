/*
 * Table keyed by Date values. Ascending and descending ordering give the earliest and latest
 * stored date, each null when empty.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.internal.CloudDateTable;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface CloudDateTableRepository extends JpaRepository<CloudDateTable, Date>, JpaSpecificationExecutor<CloudDateTable> {

    CloudDateTable findFirstByOrderByCloudDateAsc();

    CloudDateTable findFirstByOrderByCloudDateDesc();
}
