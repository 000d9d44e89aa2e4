/*
 * Declares operations over ApplicationLog records: a filtered, paged query by level, logger,
 * message and date range, a deletion bounded by a date that returns a long, a lookup of error logs
 * from a start date, and an error notification keyed by a date.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.ApplicationLog;
import com.pelnenor.ncheck.bo.PageData;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;

public interface ApplicationLogService {
    public PageData<ApplicationLog> getAllLogs(ApplicationLog.Level level, String logger, String message,
                                               Date startDate, Date endDate, PageRequest pageRequest);

    public long deleteLogsBefore(Date before);

    List<ApplicationLog> getErrorLogsAfter(ApplicationLog.Level level, Date startDate);

    void notifyErrors(Date errorsAfter);
}
