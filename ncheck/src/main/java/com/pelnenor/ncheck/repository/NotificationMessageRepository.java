/*
 * Spring Data JPA repository for NotificationMessage. It finds messages created before a given
 * date and messages tied to a notification type and object id.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.notification.NotificationMessage;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface NotificationMessageRepository extends JpaRepository<NotificationMessage, Long> {
    @Transactional(readOnly = true)
    List<NotificationMessage> findByCreatedAtBefore(Date twentyFourHoursAgoDate);

    /**
     * Matches on type and object id together, so the same id under another type is not returned.
     */
    List<NotificationMessage> findByNotificationTypeAndNotificationObjectId(NotificationMessage.NotificationType plannedLeaveRequest, Long leaveId);
}
