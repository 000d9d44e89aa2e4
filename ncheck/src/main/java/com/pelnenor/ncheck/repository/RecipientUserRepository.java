/*
 * Spring Data JPA repository for recipient users. They are read or deleted per report schedule, or
 * deleted per person, with each call in a read-write transaction.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RecipientUser;
import com.pelnenor.ncheck.bo.ReportSchedule;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface RecipientUserRepository extends JpaRepository<RecipientUser, Long>{
    
    @Transactional
    public void deleteByReportSchedule(ReportSchedule reportSchedule);
    
    @Transactional
    public Set<RecipientUser> findByReportSchedule(ReportSchedule reportSchedule);

    @Transactional
    public void deleteByPerson(Person person);

}
