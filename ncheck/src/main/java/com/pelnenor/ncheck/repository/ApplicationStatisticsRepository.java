/*
 * Aggregates stored application statistics into one SystemStatView for each statistics type.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.ApplicationStatistics;
import com.pelnenor.ncheck.bo.view.SystemStatView;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ApplicationStatisticsRepository extends JpaRepository<ApplicationStatistics, Long> {

    /**
     * Rows strictly newer than date_after are grouped by type, and their counts are summed while
     * their averages are averaged without weighting. For example, rows (count 2, avg 10) and
     * (count 8, avg 20) yield sum 10 and avg 15.
     */
    @Query("SELECT new com.pelnenor.ncheck.bo.view.SystemStatView(s.statisticsType, SUM(s.count), AVG(s.averageTime)) "
        + "FROM ApplicationStatistics s "
        + "WHERE s.createdAt > :date_after "
        + " GROUP BY  s.statisticsType")
    List<SystemStatView> getSystemEventStatistics(@Param("date_after") Date date_after);

}
