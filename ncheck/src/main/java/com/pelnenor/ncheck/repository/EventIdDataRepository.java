/*
 * Reads EventIdData rows, each tied to an Eventlog, by event, peripheral, sub-type or a customer's
 * time range, often returning only their dataId values.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.EventIdData;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.view.IdDataSubType;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EventIdDataRepository extends JpaRepository<EventIdData, Long>, JpaSpecificationExecutor<EventIdData> {

    /**
     * Both bounds are exclusive, and the argument order is before, then after; an event timed
     * exactly at either bound is left out.
     */
    @Query("SELECT e.dataId FROM EventIdData e INNER JOIN e.eventlog INNER JOIN e.eventlog.person WHERE e.eventlog.person.customer=?1  AND e.eventlog.eventTime < ?2 AND e.eventlog.eventTime > ?3")
    List<Long> findEventIdDataBetween(final Customer customer, final Date before, final Date after);

    @Query("SELECT e.dataId FROM EventIdData e WHERE e.eventlog.eventId IN :IDS ")
    List<Long> findEventIdDataByEventId(@Param("IDS") final List<Long> eventlogs);

    EventIdData findByDataIdAndEventlog(final Long dataId, final Eventlog eventlog);

    List<EventIdData> findByEventlogAndPeripheralAndIdDataSubType(final Eventlog eventlog, final Peripheral peripheral, final IdDataSubType idDataSubType);

    List<EventIdData> findByEventlogAndEventIdReference(final Eventlog eventlog, final Long eventIdReference);

    /**
     * Filters on the eventlog id directly, so the caller needs only the id, not a loaded Eventlog.
     */
    @Query("SELECT e FROM EventIdData e WHERE e.eventlog.eventId = :eventlogId ")
    List<EventIdData> findByEventlogId(@Param("eventlogId") final Long eventLogId);

    /**
     * Fetch-joins the peripheral and its device so both load in this one query; the LEFT joins
     * keep rows with no peripheral, and after is exclusive.
     */
    @Query("SELECT e FROM EventIdData e LEFT JOIN FETCH e.peripheral p LEFT JOIN FETCH p.device WHERE "
            + " e.eventlog.eventTime >:after AND e.eventlog.person.customer =:customer ")
    List<EventIdData> getEventlogIdData(@Param("after") final Date after, @Param("customer") final Customer customer);

}
