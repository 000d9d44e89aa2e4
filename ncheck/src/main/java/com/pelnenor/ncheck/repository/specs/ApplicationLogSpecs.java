/*
 * Assembles an ApplicationLog search from optional filters on message, logger, level and a
 * creation-time window. filter starts from a base spec and ANDs one lambda for each filter that is
 * present. Null or empty strings, null dates and level ALL each leave their filter out.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.ApplicationLog;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;

public class ApplicationLogSpecs {

    public static Specification<ApplicationLog> filter(final String message, final String logger, ApplicationLog.Level loggingLevel, final Date from, final Date to) {


        if (loggingLevel == null) {
            loggingLevel = ApplicationLog.Level.ALL;
        }

        // Gives a non-null spec for the later and() calls to chain on; on its own it keeps only
        // rows whose id is above 0.
        Specification<ApplicationLog> specs = Specification.where(
                       (Specification<ApplicationLog> & Serializable)
                                (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.greaterThan(root.get("id"), 0L));

        // Both sides are upper-cased with Locale.ROOT for a case-insensitive LIKE, but no % is
        // added, so any wildcards must be in the caller's text: 'disk%' matches 'Disk full', while
        // 'disk' matches only a message equal to DISK in any case.
        if (message != null && !message.isEmpty()) {
            specs = specs.and((Specification<ApplicationLog> & Serializable)
                    (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.like(criteriaBuilder.upper(root.get("message")),
                            message.toUpperCase(Locale.ROOT)));
        }
        if (loggingLevel != ApplicationLog.Level.ALL) {
            // The copy is needed because loggingLevel is reassigned above, and a lambda can
            // capture only effectively final locals.
            final ApplicationLog.Level finalLoggingLevel = loggingLevel;
            specs = specs.and((Specification<ApplicationLog> & Serializable)
                    (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder
                            .equal(root.get("level"), finalLoggingLevel));
        }
        if (logger != null && !logger.isEmpty()) {
            specs = specs.and((Specification<ApplicationLog> & Serializable)
                    (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.like(criteriaBuilder.upper(root.get("logger")),
                            logger.toUpperCase(Locale.ROOT)));
        }
        if (from != null) {
            specs = specs.and((Specification<ApplicationLog> & Serializable)
                    (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.greaterThanOrEqualTo(root.get("createdAt"), from));
        }
        // from is inclusive and to is exclusive, so consecutive windows such as [day1, day2) and
        // [day2, day3) never share a row.
        if (to != null) {
            specs = specs.and((Specification<ApplicationLog> & Serializable)
                    (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.lessThan(root.get("createdAt"), to));
        }

        return specs;
    }
}
