/*
 * Carries a report schedule between callers and the ReportSchedule entity in both directions. The
 * entity constructor turns stored counters (iterations, or an end-day offset) into a concrete
 * report end date, and flattens recipient links into people and user groups. getReportSchedule
 * goes the other way: it turns the start, end and scheduled dates into iteration counts and send
 * offsets on a new entity. The formulas on the two sides mirror each other for each group type, so
 * changing one side needs the matching change on the other.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RecipientGroup;
import com.pelnenor.ncheck.bo.RecipientUser;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.ReportType;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.ScheduleFrequency;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Lob;
import javax.validation.constraints.NotNull;

public class ReportScheduleView {

  private Long scheduleId;
  
  private Person person;

  private UserGroup group;

  private Task task;

  private Roster roster;

  private boolean isDefaultShift;
  
  private String emails;

  /**
   * Maps to the entity's FTP directory in both conversions.
   */
  private String url;

  private String localDirectory;
  
  private String ftpUsername;
  
  private String ftpPassword;

  @NotNull
  private Long timezone;

  /**
   * The defaults here hold only for views built with the no-arg constructor. The entity
   * constructor overwrites them with whatever the entity holds, null included.
   */
  @NotNull
  private WorkHourGroupType groupType = WorkHourGroupType.DAILY;

  private String sortJson;

  private ReportType reportType = ReportType.WORK_HOUR;
  
  private ReportSchedule.SendTimeType sendTimeType;
  
  private Set<Person> recipientUsers;
  
  private Set<UserGroup> recipientGroups;
  
  @NotNull
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
  private Date scheduledDate;

  /**
   * Read and written in the yyyy-MM-dd HH:mm:ss form. getReportSchedule cuts it back to the start
   * of its day before storing it.
   */
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
  private Date reportStartDate;

  /**
   * The entity does not store this date directly. getReportSchedule turns it into iterations or
   * reportEndDiff, and the entity constructor rebuilds it from those.
   */
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
  private Date reportEndDate;

  private Long frequencyInterval;

  @NotNull(message = "Frequency  is required.")
  private ScheduleFrequency scheduleFrequency = ScheduleFrequency.MONTHLY;

  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
  private Date endDate;

  @Lob
  private String columnConfig;
  
  
  public ReportScheduleView() {
  }
  
  /**
   * Copies the entity fields and rebuilds the report end date. For monthly, weekly and daily
   * grouping the schedule's iterations must be non-null; for any other group type reportEndDiff
   * must be non-null. Both are unboxed with intValue.
   */
  public ReportScheduleView(ReportSchedule reportSchedule) {
    this.scheduleId = reportSchedule.getScheduleId();
    this.person = reportSchedule.getPerson();
    this.group = reportSchedule.getGroup();
    this.task = reportSchedule.getTask();
    this.roster = reportSchedule.getRoster();
    this.isDefaultShift = reportSchedule.isDefaultShift();
    this.emails = reportSchedule.getEmails();
    this.url = reportSchedule.getFtpDirectory();
    this.localDirectory = reportSchedule.getLocalDirectory();
    this.ftpUsername = reportSchedule.getFtpUsername();
    this.ftpPassword = reportSchedule.getFtpPassword();
    this.timezone = reportSchedule.getTimezone();
    this.groupType = reportSchedule.getGroupType();
    this.sortJson = reportSchedule.getSortJson();
    this.reportType = reportSchedule.getReportType();
    this.sendTimeType = reportSchedule.getSendTimeType();
    this.scheduledDate = reportSchedule.getScheduledDate();
    this.reportStartDate = reportSchedule.getReportStartDate();
    if (reportSchedule.getGroupType() == WorkHourGroupType.MONTHLY) {
      // Monthly: the start plus iterations months, minus one day. A start of 1 January with 2
      // iterations ends on the last day of February.
      this.reportEndDate = DateUtil.addDays(
          DateUtil.addMonths(reportSchedule.getReportStartDate(), reportSchedule.getIterations().intValue()),
          -1);
    } else if (reportSchedule.getGroupType() == WorkHourGroupType.WEEKLY) {
      // Weekly: 7·iterations − 1 days after the start. With 2 iterations, a Monday start ends 13
      // days later, on the Sunday of the following week.
      this.reportEndDate = DateUtil.addDays(reportSchedule.getReportStartDate(),
          (reportSchedule.getIterations().intValue() * 7) - 1);
    } else if (reportSchedule.getGroupType() == WorkHourGroupType.DAILY) {
      // Daily: the start plus iterations days, with no minus one. getReportSchedule's daily branch
      // likewise uses the plain day difference as the iteration count.
      this.reportEndDate =
          DateUtil.addDays(reportSchedule.getReportStartDate(), reportSchedule.getIterations().intValue());
    } else {
      // Any other group type, CUSTOM included, keeps the span as a day offset from the start.
      this.reportEndDate = DateUtil.addDays(reportSchedule.getReportStartDate(), reportSchedule.getReportEndDiff().intValue());
    }
    this.frequencyInterval = reportSchedule.getFrequencyInterval();
    this.scheduleFrequency = reportSchedule.getScheduleFrequency();
    this.endDate = reportSchedule.getEndDate();
    this.columnConfig = reportSchedule.getColumnConfig();
    
    // Recipients are reduced to their Person objects. When the schedule has none, the field stays
    // null rather than holding an empty set.
    Set<RecipientUser> recipientUsers = reportSchedule.getRecipientUsers();
    if(recipientUsers != null && !recipientUsers.isEmpty()) {
      this.setRecipientUsers(recipientUsers.stream()
          .map(RecipientUser::getPerson)
          .collect(Collectors.toSet()));
    }
    
    Set<RecipientGroup> recipientGroups = reportSchedule.getRecipientGroups();
    if(recipientGroups != null && !recipientGroups.isEmpty()) {
      Set<UserGroup> groups = new HashSet<>();
      for (RecipientGroup rg : recipientGroups) {
        // A recipient link with no user group is shown as a placeholder group with id -1 and the
        // code "All users". A new placeholder object is built for each such link.
        if (rg.getUserGroup() == null) {
          UserGroup userGroup = new UserGroup();
          userGroup.setGroupId(-1L);
          userGroup.setDescription("Default group for all users");
          userGroup.setGroupCode("All users");
          groups.add(userGroup);
        } else {
          groups.add(rg.getUserGroup());
        }
      }
      this.setRecipientGroups(groups);
    }
  }
  
  /**
   * Builds a new entity from this view. The group, task and roster come from the arguments, not
   * from this view's fields. scheduleId and the recipient sets are not copied. A new random
   * 10-character systemId is generated on every call.
   */
  public ReportSchedule getReportSchedule(Customer customer, UserGroup userGroup, Task task, Roster roster) {
    ReportSchedule newSchedule = new ReportSchedule();
    newSchedule.setEmails(this.emails);
    newSchedule.setScheduleFrequency(this.getScheduleFrequency());
    newSchedule.setPerson(this.person);
    newSchedule.setGroup(userGroup);
    newSchedule.setTask(task);
    newSchedule.setRoster(roster);
    newSchedule.setDefaultShift(this.isDefaultShift);
    newSchedule.setGroupType(this.groupType);
    newSchedule.setFtpUsername(this.ftpUsername);
    newSchedule.setFtpPassword(this.ftpPassword);
    newSchedule.setFtpDirectory(this.url);
    newSchedule.setCustomer(customer);
    newSchedule.setScheduledDate(this.scheduledDate);
    newSchedule.setTimezone(this.timezone);
    newSchedule.setReportType(this.reportType);
    newSchedule.setLocalDirectory(this.getLocalDirectory());
    newSchedule.setSendTimeType(this.sendTimeType);
    newSchedule.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
    newSchedule.setFrequencyInterval(this.frequencyInterval);
    newSchedule.setEndDate(this.endDate);
    newSchedule.setColumnConfig(this.columnConfig);
    // These defaults (one iteration, zero offsets) remain for report types the switch does not
    // handle, and for a work-hour report that lacks either date.
    int reportIterations = 1;
    int reportEndDiff = 0;
    int paramDiff = 0;
    int dayDiff = 0;
    switch (reportType) {
      case WORK_HOUR:
        if (reportStartDate != null && reportEndDate != null) {
          if (groupType == WorkHourGroupType.MONTHLY) {
            // Monthly: if getMonthDifference gives 2 from start to end, there are 3 iterations.
            // paramDiff counts whole months up to the scheduled date, and dayDiff counts the days
            // left after adding those months to the start.
            reportIterations = DateUtil.getMonthDifference(reportStartDate, reportEndDate) + 1;
            paramDiff = DateUtil.getMonthDifference(reportStartDate, scheduledDate);
            Date end = DateUtil.addMonths(reportStartDate, paramDiff);
            dayDiff = DateUtil.getDaysDifference(end, scheduledDate);
          } else if (groupType == WorkHourGroupType.WEEKLY) {
            // Weekly: a 20-day span gives 20/7+1 = 3 iterations, and a scheduled date 10 days
            // after the start gives paramDiff 1 and dayDiff 3. A span of 7n−1 days, as the entity
            // constructor produces, gives exactly n.
            reportIterations = DateUtil.getDaysDifference(reportStartDate, reportEndDate) / 7 + 1;
            dayDiff = DateUtil.getDaysDifference(reportStartDate, scheduledDate);
            paramDiff = dayDiff / 7;
            dayDiff = dayDiff % 7;
          } else if (groupType == WorkHourGroupType.DAILY) {
            // Daily: the day difference itself is the iteration count, which matches the entity
            // constructor's "start plus iterations days".
            reportIterations = DateUtil.getDaysDifference(reportStartDate, reportEndDate);
            dayDiff = 0;
            paramDiff = DateUtil.getDaysDifference(reportStartDate, scheduledDate);
          } else {
            // Other group types keep the span as reportEndDiff and leave iterations at 1.
            reportEndDiff = DateUtil.getDaysDifference(reportStartDate, reportEndDate);
            dayDiff = 0;
            paramDiff = DateUtil.getDaysDifference(reportStartDate, scheduledDate);
          }
        }
        break;
      case ABSENTEE:
      case EVENT_DETAIL:
        // Unlike the work-hour case there is no null check, so both report dates must be set for
        // these types. The entity's group type is forced to CUSTOM, so its end date is later
        // rebuilt from reportEndDiff. This view's own groupType is left unchanged.
        reportEndDiff = DateUtil.getDaysDifference(reportStartDate, reportEndDate);
        dayDiff = 0;
        paramDiff = DateUtil.getDaysDifference(reportStartDate, scheduledDate);
        newSchedule.setGroupType(WorkHourGroupType.CUSTOM);
        break;
      case USER_DETAIL:
        // User detail reports cover only the scheduled day. Both report dates on this view are
        // overwritten with the start of that day, so the span is the difference of a date with
        // itself. paramDiff is the day difference from that day start to the scheduled date.
        // Because the view itself is changed, a later call sees the new dates.
        this.reportStartDate = DateUtil.getZeroDay(this.scheduledDate);
        this.reportEndDate = DateUtil.getZeroDay(this.scheduledDate);
        reportEndDiff = DateUtil.getDaysDifference(reportStartDate, reportEndDate);
        dayDiff = 0;
        paramDiff = DateUtil.getDaysDifference(reportStartDate, scheduledDate);
        newSchedule.setGroupType(WorkHourGroupType.CUSTOM);
        break;
      default:
        break;
    }
    // Must run after the switch so that the dates set for user detail reports are the ones stored.
    // The start date is cut back to the beginning of its day.
    newSchedule.setReportStartDate(DateUtil.getZeroDay(this.reportStartDate));
    newSchedule.setIterations(Long.valueOf(reportIterations));
    newSchedule.setSendDayDiff(Long.valueOf(dayDiff));
    newSchedule.setSendParameterDiff(Long.valueOf(paramDiff));
    newSchedule.setReportEndDiff(Long.valueOf(reportEndDiff));
    return newSchedule;
  }

  public Long getScheduleId() {
    return scheduleId;
  }

  public void setScheduleId(Long scheduleId) {
    this.scheduleId = scheduleId;
  }

  public Person getPerson() {
    return person;
  }

  public void setPerson(Person person) {
    this.person = person;
  }

  public UserGroup getGroup() {
    return group;
  }

  public void setGroup(UserGroup group) {
    this.group = group;
  }

  public Task getTask() {
    return task;
  }

  public void setTask(Task task) {
    this.task = task;
  }

  public boolean isDefaultShift() {
    return isDefaultShift;
  }

  public void setDefaultShift(boolean defaultShift) {
    isDefaultShift = defaultShift;
  }

  public String getEmails() {
    return emails;
  }

  public void setEmails(String emails) {
    this.emails = emails;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getLocalDirectory() {
    return localDirectory;
  }

  public void setLocalDirectory(String localDirectory) {
    this.localDirectory = localDirectory;
  }
  
  public String getFtpUsername() {
    return ftpUsername;
  }
  
  public void setFtpUsername(String ftpUsername) {
    this.ftpUsername = ftpUsername;
  }
  
  public String getFtpPassword() {
    return ftpPassword;
  }
  
  public void setFtpPassword(String ftpPassword) {
    this.ftpPassword = ftpPassword;
  }

  public Long getTimezone() {
    return timezone;
  }

  public void setTimezone(Long timezone) {
    this.timezone = timezone;
  }

  public WorkHourGroupType getGroupType() {
    return groupType;
  }

  public void setGroupType(WorkHourGroupType groupType) {
    this.groupType = groupType;
  }

  public String getSortJson() {
    return sortJson;
  }

  public void setSortJson(String sortJson) {
    this.sortJson = sortJson;
  }

  public ReportType getReportType() {
    return reportType;
  }

  public void setReportType(ReportType reportType) {
    this.reportType = reportType;
  }

  public ReportSchedule.SendTimeType getSendTimeType() {
    return sendTimeType;
  }

  public void setSendTimeType(ReportSchedule.SendTimeType sendTimeType) {
    this.sendTimeType = sendTimeType;
  }

  public Set<Person> getRecipientUsers() {
    return recipientUsers;
  }

  /**
   * Stores the given set itself, not a copy. getReportSchedule does not read this field.
   */
  public void setRecipientUsers(Set<Person> recipientUsers) {
    this.recipientUsers = recipientUsers;
  }

  public Set<UserGroup> getRecipientGroups() {
    return recipientGroups;
  }

  public void setRecipientGroups(Set<UserGroup> recipientGroups) {
    this.recipientGroups = recipientGroups;
  }

  public Date getScheduledDate() {
    return scheduledDate;
  }

  public void setScheduledDate(Date scheduledDate) {
    this.scheduledDate = scheduledDate;
  }

  public Date getReportStartDate() {
    return reportStartDate;
  }

  public void setReportStartDate(Date reportStartDate) {
    this.reportStartDate = reportStartDate;
  }

  public Date getReportEndDate() {
    return reportEndDate;
  }

  public void setReportEndDate(Date reportEndDate) {
    this.reportEndDate = reportEndDate;
  }

  public Long getFrequencyInterval() {
    return frequencyInterval;
  }

  public void setFrequencyInterval(Long frequencyInterval) {
    this.frequencyInterval = frequencyInterval;
  }

  public ScheduleFrequency getScheduleFrequency() {
    return scheduleFrequency;
  }

  public void setScheduleFrequency(ScheduleFrequency scheduleFrequency) {
    this.scheduleFrequency = scheduleFrequency;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public String getColumnConfig() {
    return columnConfig;
  }

  public void setColumnConfig(String columnConfig) {
    this.columnConfig = columnConfig;
  }

  public Roster getRoster() {
    return roster;
  }

  public void setRoster(Roster roster) {
    this.roster = roster;
  }
  
}
