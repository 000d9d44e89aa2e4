/*
 * Reads a customer's tasks with a deleted flag, and supports search, paging and sync.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Task;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface TaskRepository extends JpaRepository<Task, Long> {

    /**
     * Only tasks with isDeleted false match, and the first hit is returned when names repeat.
     */
    @Transactional(readOnly = true)
    Task findFirstByNameAndCustomerAndIsDeletedFalse(String name, Customer customer);

    @Transactional(readOnly = true)
    Task findByTaskIdAndCustomer(long id, Customer customer);

    Long countByCustomerAndIsDeleted(Customer customer, boolean isDeleted);

    List<Task> findByCustomerAndIsDeleted(Customer customer, boolean isDeleted);

    /**
     * Containing wraps both strings in wildcards and AllIgnoreCase applies to every string
     * criterion, so both name and description must contain their text.
     */
    @Transactional(readOnly = true)
    Page<Task> findByCustomerAndIsDeletedAndNameContainingAndDescriptionContainingAllIgnoreCase(Customer customer, boolean isDeleted, String name, String description, Pageable pageable);

    /**
     * The key is used as a raw LIKE pattern against the lowercased name and description. The
     * caller must therefore lowercase it and add wildcards, for example "%pump%".
     */
    @Transactional(readOnly = true)
    @Query("SELECT a FROM Task a WHERE a.customer=?1 AND a.isDeleted = false AND (lower(a.name) LIKE ?2 OR lower(a.description) LIKE ?2)")
    Page<Task> searchTask(Customer customer, String key, Pageable page);

    /**
     * Uses the same sync rule as for rosters. Tasks both created and deleted after the checkpoint
     * are omitted, while earlier tasks deleted later are returned.
     */
    @Transactional(readOnly = true)
    @Query("SELECT t FROM Task t WHERE t.customer = ?1 AND t.modifiedAt > ?2 AND NOT(t.createdAt >= ?2 AND t.isDeleted = TRUE)")
    Set<Task> findByCustomerAndModifiedAtAfter(Customer customer, Date modifiedAt);

    /**
     * Returns null when the customer has no tasks.
     */
    @Transactional(readOnly = true)
    @Query("SELECT MAX(t.modifiedAt) FROM Task t WHERE t.customer = ?1")
    Date findLastUpdatedTime(Customer customer);

    @Transactional(readOnly = true)
    Task findBySystemIdAndCustomer(String systemId, Customer customer);

    Task findBySystemIdAndCustomerAndIsDeleted(String systemId, Customer customer, boolean isDeleted);
}
