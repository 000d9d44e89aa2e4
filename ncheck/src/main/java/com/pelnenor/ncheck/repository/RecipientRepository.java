/*
 * Spring Data JPA repository for notification recipients. One query picks pending deliveries of a
 * priority; the other removes every recipient of a message.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.Recipient;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface RecipientRepository extends JpaRepository<Recipient, Long> {
	
	/**
	 * Keeps recipients whose sent flag matches, whose retryAttempts are at most the limit, and
	 * whose message has no sendAt or a sendAt not after the date. It also keeps recipients whose
	 * message is not canceled, a null counting as not canceled. For example, with a limit of 3, a
	 * recipient at 3 attempts is returned and one at 4 is not.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT r FROM Recipient r WHERE r.notificationMessage.messagePriority =?1 " +
			"AND r.sent=?2 AND r.retryAttempts <= ?3 AND (r.notificationMessage.sendAt IS NULL OR r.notificationMessage.sendAt <= ?4) " +
			"AND (r.notificationMessage.canceled IS NULL OR r.notificationMessage.canceled = FALSE)")
	List<Recipient> findMessagesForSending(NotificationMessage.MessagePriority messagePriorty, boolean sent, int maxRetryAttempts, Date sendAt);
	
	/**
	 * Returns how many recipients were deleted.
	 */
	@Transactional
	Long deleteByNotificationMessage(NotificationMessage tmpNotificationMessage);
	

}
