/*
 * Reads and removes the attachments that belong to a notification message.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.notification.Attachment;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface AttachmentRepository extends JpaRepository<Attachment, Long> {

    @Transactional(readOnly = true)
    List<Attachment> findByNotificationMessage(NotificationMessage notificationMessage);

    /**
     * The derived delete loads the matching attachments and removes each one, so entity cascades
     * run. It returns how many were removed.
     */
    @Transactional
    Long deleteByNotificationMessage(NotificationMessage notificationMessage);

}
