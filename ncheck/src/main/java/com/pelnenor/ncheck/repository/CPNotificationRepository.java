/*
 * Holds control panel notifications for each OAuth2 user, with read and deleted flags. The finders
 * combine those flags with an optional notification type and return the newest first.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface CPNotificationRepository extends JpaRepository<ControlPanelNotification, Long>, JpaSpecificationExecutor<ControlPanelNotification> {

    /**
     * Requiring the owner as well as the id means a user can only fetch their own notification.
     */
    ControlPanelNotification findByOauth2UserAndNotificationId(OAuth2User oauth2User, long notificationId);

    /**
     * Exact matches on both flags; passing false/false yields the unread notifications that are
     * still visible.
     */
    List<ControlPanelNotification> findByOauth2UserAndReadAndDeletedOrderByCreatedAtDesc(OAuth2User oauth2User, boolean read, boolean deleted);

    List<ControlPanelNotification> findByOauth2UserAndReadAndDeletedAndNotificationTypeOrderByCreatedAtDesc(OAuth2User oauth2User, boolean read, boolean deleted, ControlPanelNotification.NotificationType notificationType);

    /**
     * Returns the user's non-deleted notifications, both read and unread, in no set order.
     */
    List<ControlPanelNotification> findByOauth2UserAndDeletedFalse(OAuth2User oauth2User);

    /**
     * Counts with the same flag semantics as the finder above, without loading any rows.
     */
    long countByOauth2UserAndReadAndDeleted(OAuth2User oauth2User, boolean read, boolean deleted);

    List<ControlPanelNotification> findByOauth2UserAndDeletedOrderByCreatedAtDesc(OAuth2User oauth2User, boolean deleted);

    List<ControlPanelNotification> findByOauth2UserAndDeletedAndNotificationTypeOrderByCreatedAtDesc(OAuth2User oauth2User, boolean deleted, ControlPanelNotification.NotificationType notificationType);

    /**
     * Removes all of the user's notifications, including those only flagged as deleted.
     */
    void deleteByOauth2User(OAuth2User oauth2User);

}
