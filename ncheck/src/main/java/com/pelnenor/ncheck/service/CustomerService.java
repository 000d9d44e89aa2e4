/*
 * Declares the main customer contract. It covers Customer lookup by id, Reseller, email or code,
 * signup requests with verification email, thumbnails, per-person custom files, leave types,
 * matching-server consumer groups and instances, CustomerJob tracking, backup schedules, backup
 * and restore, audit log queries, and TemplateData with attachments. createCustomerJob receives
 * the jobId from the caller. That same Customer and jobId pair then addresses cancel checks,
 * progress and status updates, and the backupDB and restoreDB runs.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.AuditLog;
import com.pelnenor.ncheck.bo.BackupSchedule;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerJob;
import com.pelnenor.ncheck.bo.CustomerLeaveType;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.TemplateDataAttachment;
import com.pelnenor.ncheck.bo.TemplateDataObjectType;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public interface CustomerService {

    public Customer getOnPremiseCustomer();

    public Customer getCustomer(long AccountId);

    /**
     * Same lookup as the overload above, with a Reseller argument added.
     */
    public Customer getCustomer(long AccountId, Reseller reseller);

    public Customer findByEmail(String email);

    public Customer findByCode(String code);

    public PageData<Customer> getAllCustomers(PageRequest pageRequest);

    public List<Customer> getCustomersList();

    public Customer updateCustomer(Customer customer);

    public SignupCustomer getSignupCustomerByEmail(String email);

    public void deleteSignupCustomer(long id);

    public Page<SignupCustomer> getAllPendingSignupRequests(PageRequest pageRequest);

    public SignupCustomer getSignupCustomerById(long id);

    /**
     * Filtered variant of getAllPendingSignupRequests that takes separate name, company and email
     * search terms and returns a Spring Page rather than PageData.
     */
    Page<SignupCustomer> getPendingSignupRequestsByFilter(String nameSearchTerm, String companySearchTerm, String emailSearchTerm, PageRequest pageRequest);

    /**
     * Returns a boolean and takes the HttpServletRequest of the current call.
     */
    public boolean sendVerificationEmail(SignupCustomer customer, HttpServletRequest request);

    public SignupCustomer updateSignupCustomerEmail(SignupCustomer customer, String email);

    public byte[] getCustomerThumbnail(Customer customer);

    public void updateCustomerThumbnail(Customer customer, byte[] thumbnail);

    /**
     * Takes the person as a Long id and returns a boxed Boolean, whereas the get and delete
     * methods below take a Person object.
     */
    public Boolean uploadPersonCustomFile(Customer customer, Long personId, String fieldName, byte[] data);

    public byte[] getPersonCustomFile(Person person, String fieldName);

    public void deletePersonCustomFile(Person person, String fieldName);

    CustomerLeaveType updateLeaveType(Customer customer, CustomerLeaveType cltype);

    /**
     * Leave types can be fetched by Long id or by String name, and the list method below takes an
     * includeDeleted flag.
     */
    CustomerLeaveType getCustomerLeaveType(Customer customer, Long id);

    CustomerLeaveType getCustomerLeaveType(Customer customer, String leaveType);

    Boolean deleteCustomerLeaveType(CustomerLeaveType ltype);

    List<CustomerLeaveType> getCustomerLeaveTypes(Customer customer, boolean includeDeleted);

    public ConsumerGroup getConsumerGroup(Integer id);

    public ConsumerInstance getConsumerInstance(Integer id);

    /**
     * An EnumSet lets one call filter on several CustomerJobType values; this overload bounds
     * results by start and end time, and the next one pages instead.
     */
    public List<CustomerJob> getCustomerJobs(Customer customer, EnumSet<CustomerJob.CustomerJobType> customerJobType, Date startTime,
                                             Date endTime);

    public PageData<CustomerJob> getCustomerJobs(Customer customer, EnumSet<CustomerJob.CustomerJobType> customerJobType, PageRequest pageRequest);

    public CustomerJob getCustomerJob(Customer customer, String jobId);

    public CustomerJob createCustomerJob(Customer customer, CustomerJob.CustomerJobType jobType, String jobId);

    public void cancelCustomerJob(CustomerJob customerJob);

    public boolean isCustomerJobCanceled(Customer customer, String jobId);

    /**
     * Progress is set by Customer and jobId rather than through a CustomerJob object.
     */
    public void setCustomerJobProgress(Customer customer, String jobId, int progress);

    /**
     * Status, end time and remark are set together in a single call.
     */
    public void updateCustomerJobStatus(Customer customer, String jobId, CustomerJob.CustomerJobStatus status, Date endTime,
                                        String remark);

    public boolean hasPendingCustomerJobs(Customer customer, CustomerJob.CustomerJobType customerJobType);

    public List<BackupSchedule> getBackupSchedules(Customer customer);

    public BackupSchedule createBackupSchedule(BackupSchedule schedule);

    public BackupSchedule getBackupSchedule(Customer customer, Long id);

    public void deleteBackupSchedule(BackupSchedule backupSchedule);

    public void takeScheduledBackupAsync();

    public PageData<AuditLog> getAuditLogs(PageRequest pageRequest, Customer customer, String userName,
                                           AuditLog.AuditAction auditAction, Date startTime, Date endTime);

    /**
     * Several adjacent parameters share a type: three booleans, and Strings running from
     * destination through ftpLocation. Swapping any two of them still compiles, so callers must
     * keep this exact order.
     */
    public void backupDB(Customer customer, String destination, String password, boolean includeEvents,
                         boolean includeEventIdData, boolean includeProfileImages, String from, String jobId, String ftpHost,
                         String ftpUsername, String ftpPassword, String ftpLocation);

    /**
     * NCheckResponse<Void> carries an outcome but no payload value.
     */
    public NCheckResponse<Void> restoreDB(Customer customer, String source, String password, String jobId);

    public Page<Customer> getCustomers(Boolean useNServer, PageRequest pageRequest);

    public Page<Customer> getCustomers(ConsumerGroup consumerGroup, PageRequest pageRequest);

    public ConsumerGroup getConsumerGroupWithMinNoOfCustomers();

    /**
     * Returns every entry matching the templateName, object type and object id. The overload below fetches
     * one entry by id.
     */
    public List<TemplateData> getTemplateData(Customer customer, String templateName, TemplateDataObjectType objectType, long objectId);

    /**
     * Fetches a single TemplateData by id, in contrast to the list lookup above.
     */
    public TemplateData getTemplateData(Customer customer, long id);

    public TemplateData updateTemplateData(Customer customer, TemplateData templateData);

    public void deleteTemplateData(Customer customer, TemplateData templateData);

    /**
     * Attachment metadata and attachment bytes are fetched by separate methods, the bytes through
     * getTemplateDataAttachmentData by attachment id.
     */
    public List<TemplateDataAttachment> getTemplateDataAttachments(Customer customer, TemplateData templateData, String attachmentName);

    public TemplateDataAttachment getTemplateDataAttachment(Customer customer, long attachmentID);

    public byte[] getTemplateDataAttachmentData(Customer customer, long attachmentID);

    public void addTemplateDataAttachments(Customer customer, TemplateData templateData, List<TemplateDataAttachment> attachments);

    public void deleteTemplateDataAttachments(Customer customer, TemplateData templateData,
                                              List<TemplateDataAttachment> attachments);

    public Reseller getReseller(Customer customer);

    long getAppointmentLimit(Customer customer);
}
