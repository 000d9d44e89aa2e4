/*
 * Declares the visit and appointment operations scoped by Customer: visits and their appointments,
 * visit jobs scheduled through rosters, visitor passes assigned to persons, enroll and unenroll
 * lists, statistics, and scheduling of appointment notifications. The interface depends on the
 * nested type VisitServiceImpl.EnrollUnEnrollList, so callers of getEnrollUnenrollVisitors also
 * couple to that implementation class. Many names are overloaded, so the parameter list rather
 * than the name decides which lookup runs.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.view.AppointmentStatistics;
import com.pelnenor.ncheck.bo.view.visit.VisitScheduleView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.service.bean.VisitServiceImpl;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.PageRequest;

public interface VisitService  {

    /**
     * Paged lookup for one person between from and to; the overload below takes a single Date and
     * returns a plain list.
     */
    PageData<Visit> getVisits(Person person, Date from, Date to, Customer customer, PageRequest pageRequest);

    Visit getVisitByCode(String code, Customer customer);

    Visit getVisit(Long id, Customer customer);

    List<Visit> getVisits(Date date, Customer customer);

    List<VisitAppointment> getVisitAppointments(Date date, Customer customer);

    Visit updateVisit(Visit visit);

    void deleteVisit(Visit visit);

    /**
     * Removes visits in bulk for a Person within a Customer, as opposed to deleteVisit for one
     * entity.
     */
    void deleteVisits(Customer customer, Person person);

    void deleteVisitAppointment(VisitAppointment visitAppointment);


    /**
     * publicJobs and kioskJobs are Boolean wrappers and so accept null, unlike the primitive
     * includeAppointments and filterBookingRange flags.
     */
    List<VisitScheduleView> getVisitJobs(Customer customer, Date startTime, Date endTime, Person host, Roster roster,
                                 String term, Boolean publicJobs, Boolean kioskJobs, PhysicalLocation jobLocation,
                                 boolean includeAppointments, boolean filterBookingRange);

    /**
     * getVisitorPass has three overloads: a PageData page for the Customer, a list for one Person,
     * or a single pass found by its pass code.
     */
    PageData<VisitorPass> getVisitorPass(Customer customer, PageRequest pageRequest);

    List<VisitorPass> getVisitorPass(Person person, Customer customer);

    VisitorPass getVisitorPass(String passCode, Customer customer);

    VisitorPass assignPass(Person person, VisitorPass pass);

    void removePasses(Person person);

    VisitorPass createPass(VisitorPass pass, Customer customer);

    void deletePass(VisitorPass pass);

    /**
     * This overload filters by search term and job type code and returns pages of VisitJob entities, not the
     * schedule views above.
     */
    PageData<VisitJob> getVisitJobs(String searchTerm, String jobTypeCode, Customer customer, PageRequest pageRequest);

    String getVisitJobConfig(VisitJob visitJob);

    VisitJob getVisitJob(Long id, Customer customer);

    /**
     * Same lookup as above, but by job name instead of id.
     */
    VisitJob getVisitJob(final String jobName, Customer customer);

    /**
     * slotTime and slotOccupancy are Long wrappers and so accept null, while the job and the
     * location are passed as entities.
     */
    RosterItem updateRosterItemParameters(RosterItem rosterItem, VisitJob job, PhysicalLocation physicalLocation,
                                          Long slotTime, Long slotOccupancy);

    boolean isAttendant(RosterItem rosterItem, Person person);

    /**
     * Filter query over job, parent visit, visitor, roster item, roster, attendant, date range,
     * appointment id and request status, all within one Customer.
     */
    List<VisitAppointment> getVisitAppointments(VisitJob visitJob, Visit parentVisit, Person visitor, RosterItem rosterItem, Roster roster, Person attendant,
                                                Date from, Date to, Long appointmentId, VisitAppointment.RequestStatus requestStatus, Customer customer);

    /**
     * Despite the plural name, this and the next overload return a single VisitAppointment, by id
     * here and by systemId below.
     */
    VisitAppointment getVisitAppointments(Long id, Customer customer);

    VisitAppointment getVisitAppointments(String systemId, Customer customer);

    List<VisitAppointment> getAppointments(Visit visit, Customer customer);

    VisitAppointment updateAppointment(VisitAppointment appointment);

    void updateAppointmentCustomData(VisitAppointment appointment, String customData);

    VisitServiceImpl.EnrollUnEnrollList getEnrollUnenrollVisitors(Customer customer, Date on);


    /**
     * Takes the persons to enroll and to unenroll as two separate collections;
     * resetEnrollUnenrollStatus below takes only the Customer.
     */
    void updateEnrollUnenrollStatus(Customer customer, Collection<Person> enrollList, Collection<Person> unenrollList);

    void resetEnrollUnenrollStatus(Customer customer);

    /**
     * slotIndex is a primitive int identifying a slot of the roster item on the given day.
     */
    List<VisitAppointment> getApprovedVisitAppointments(RosterItem rosterItem, Customer customer, int slotIndex, Date day);

    CustomData updateCustomData(VisitJob visitJob, String customData);

    AppointmentStatistics getAppointmentStatistics(Customer customer, Date date);

    List<VisitAppointment> getCurrentAppointments(Customer customer, Person person, Date date);

    Long getAppointmentCountOn(Customer customer, Date date);

    /**
     * Returns the Date at which a notification for the appointment should be sent, derived from
     * the event type and the send-time strategy.
     */
    Date generateScheduleNotificationTime(VisitAppointment appointment, RosterNotificationConfiguration.EventType eventType, RosterNotificationConfiguration.SendTimeStrategy sendTimeStrategy);

    /**
     * Schedules one notification with explicit template data, recipients and send time; the
     * overload below takes a list of roster notification configurations instead.
     */
    void scheduleSendAppointmentNotification(VisitAppointment appointment, NotificationMessage.NotificationType type, TemplateData templateData, List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients, Date sendNotificationTime);

    void scheduleSendAppointmentNotification(VisitAppointment appointment, List<RosterNotificationConfiguration> rosterNotificationConfigurations);

}
