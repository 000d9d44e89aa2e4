/*
 * Repository for ValidatedRecipient entities, looked up either by customer, message type and
 * contact string, or by system id.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.ValidatedRecipient;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ValidatedRecipientRepository extends JpaRepository<ValidatedRecipient, Long> {
	
	/**
	 * All three fields must match exactly. A single-entity return gives null when nothing matches,
	 * and Spring Data throws when more than one row matches.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT vr FROM ValidatedRecipient vr WHERE vr.customer =?1 AND vr.messageType = ?2 AND vr.recipient = ?3")
	ValidatedRecipient findValidatedRecipient(Customer customer, NotificationMessage.MessageType contactType, String contact);

	@Transactional
	ValidatedRecipient findBySystemId(String systemId);

}
