/*
 * Stores one timestamped event for a person as a JPA row, together with its device, task,
 * location, shift and overtime settings and break times. At class level it declares the stored
 * procedure calls and result set mappings that report code uses by name. The time fields are
 * written together by setActualTime, which keeps eventTime, eventTimeZone and serverTime in step.
 * Shift settings are copied in by one of three updateShiftFields overloads, from a Task, a
 * ShiftEventView or another Eventlog. A later event then calls updateActualBreakTime with the
 * event that holds the planned break string. Equality and hashing rest on the generated id alone.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.view.ActivePerson;
import com.pelnenor.ncheck.bo.view.ActivePersonStats;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.BillView;
import com.pelnenor.ncheck.bo.view.ErrorEventLogView;
import com.pelnenor.ncheck.bo.view.EventIdDataSyncView;
import com.pelnenor.ncheck.bo.view.EventView;
import com.pelnenor.ncheck.bo.view.EventlogPairView;
import com.pelnenor.ncheck.bo.view.RecentPersonView;
import com.pelnenor.ncheck.bo.view.ShiftEventView;
import com.pelnenor.ncheck.bo.view.UnidentifiedEventlogStat;
import com.pelnenor.ncheck.bo.view.report.AbsenteeReport;
import com.pelnenor.ncheck.bo.view.report.EventlogView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.bo.view.report.ReportView;
import com.pelnenor.ncheck.bo.view.report.api.NCheckAbsentView;
import com.pelnenor.ncheck.bo.view.sync.SyncEventlogView;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.TaskUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.NamedStoredProcedureQueries;
import javax.persistence.NamedStoredProcedureQuery;
import javax.persistence.NamedSubgraph;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.ParameterMode;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.StoredProcedureParameter;
import javax.persistence.Table;

/**
 * Parameter names and types must match the parameters declared by the stored procedures, which
 * live in the database. Query names are scoped to the whole persistence unit and are looked up by
 * name. The Count queries declare no result mapping, so their rows come back as plain Object
 * values.
 */
@NamedStoredProcedureQueries({
	// WorkHourReport and WorkHourReport1 call the same procedure. The second also passes
	// deviceinfoparam and reads its rows through WorkHourReportMapping1, which includes device
	// columns. AbsenteeReport and AbsenteeReportMySql likewise share one procedure; the second
	// adds periodparam and reads period_start and period_end. groupparam is a String in the
	// WorkHourReport queries and a Long in the others, so callers must bind the matching type.
	@NamedStoredProcedureQuery(name = "WorkHourReport",
			resultSetMappings = "WorkHourReportMapping", procedureName = "WorkHourReport",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = String.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "periodparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personlimitparam", type = Boolean.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "minabsentlateparam", type = Integer.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "maxabsentlateparam", type = Integer.class) }),
	@NamedStoredProcedureQuery(name = "WorkHourReport1", resultSetMappings = "WorkHourReportMapping1", procedureName = "WorkHourReport",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = String.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "periodparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personlimitparam", type = Boolean.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "minabsentlateparam", type = Integer.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "maxabsentlateparam", type = Integer.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "deviceinfoparam", type = Boolean.class) }),
	@NamedStoredProcedureQuery(name = "WorkHourReportCount",
			procedureName = "WorkHourReportCount",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = String.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "periodparam", type = Long.class) }),
	@NamedStoredProcedureQuery(
			name = "ReplacedWorkHourReport",
			resultSetMappings = "WorkHourReportMapping",
			procedureName = "ReplacedWorkHourReport",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "periodparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personlimitparam", type = Boolean.class) }),
	@NamedStoredProcedureQuery(
			name = "AdditionalWorkHourReport",
			resultSetMappings = "WorkHourReportMapping",
			procedureName = "AdditionalWorkHourReport",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "periodparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personlimitparam", type = Boolean.class) }),
	@NamedStoredProcedureQuery(name = "EventLogReport",
			resultSetMappings = "EventLogViewMapping1",
			procedureName = "EventLogReport",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "errorparam", type = Boolean.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "shift_start_grouping", type = Boolean.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "rosterparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "appointmentparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "eventtypesparam", type = String.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "persontypeparam", type = String.class) }),
	@NamedStoredProcedureQuery(name = "EventLogReportCount", procedureName = "EventLogReportCount",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "errorparam", type = Boolean.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "shift_start_grouping", type = Boolean.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "rosterparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "appointmentparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "eventtypesparam", type = String.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "persontypeparam", type = String.class) }),
	@NamedStoredProcedureQuery(name = "EventLogReportDailyCount", resultSetMappings = "ErrorEventLogViewMapping", procedureName = "EventLogReportDailyCount",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "shift_start_grouping", type = Boolean.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "persontypeparam", type = String.class) }),		
	@NamedStoredProcedureQuery(name = "AbsenteeReport",
			resultSetMappings = "AbsenteeReportMapping", procedureName = "AbsenteeReport",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class) }),
	@NamedStoredProcedureQuery(name = "AbsenteeReportMySql",
			resultSetMappings = "AbsenteeReportMySqlMapping", procedureName = "AbsenteeReport",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "taskparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "offsetparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "countparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "periodparam", type = Long.class) }),			
	@NamedStoredProcedureQuery(
			name = "AbsenteeReportCount",
			procedureName = "AbsenteeReportCount",
			parameters = {
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "customerparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "groupparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "personparam", type = Long.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "fromparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "toparam", type = Date.class),
					@StoredProcedureParameter(mode = ParameterMode.IN, name = "daystartparam", type = Long.class)}) })
@SqlResultSetMappings({
	// Each ConstructorResult passes the listed columns positionally, in this order and with these
	// types, to a constructor of the target class. Reordering a list or changing a type therefore
	// needs a matching constructor. ReportView, AbsenteeReport and EventlogPairView each receive
	// two different column lists, so each needs one constructor per list. Column names must match
	// the labels returned by the procedure or query exactly. EPVMapping expects lower-case
	// is_limitot and maxot and String time values, unlike EventPairViewMapping. Mapping names are
	// scoped to the persistence unit and are referenced by name.
	@SqlResultSetMapping(name = "WorkHourReportMapping", classes = { @ConstructorResult(targetClass = ReportView.class, columns = {
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "period_start", type = Date.class),
			@ColumnResult(name = "period_end", type = Date.class),
			@ColumnResult(name = "shift_hours", type = Long.class),
			@ColumnResult(name = "shift_work_hours", type = Long.class),
			@ColumnResult(name = "work_hours", type = Long.class),
			@ColumnResult(name = "in_out_time", type = Long.class),
			@ColumnResult(name = "productive_hours", type = Long.class),
			@ColumnResult(name = "productive_work_hours", type = Long.class),
			@ColumnResult(name = "over_time", type = Long.class),
			@ColumnResult(name = "early_arrival", type = Long.class),
			@ColumnResult(name = "late_arrival", type = Long.class),
			@ColumnResult(name = "early_depature", type = Long.class),
			@ColumnResult(name = "late_depature", type = Long.class),
			@ColumnResult(name = "first_checkin", type = Date.class),
			@ColumnResult(name = "last_checkout", type = Date.class),
			@ColumnResult(name = "min_absent_late_count", type = Integer.class),
			@ColumnResult(name = "max_absent_late_count", type = Integer.class) }) }),
	@SqlResultSetMapping(name = "WorkHourReportMapping1", classes = { @ConstructorResult(targetClass = ReportView.class, columns = {
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "device_description", type = String.class),
			@ColumnResult(name = "device_user", type = Long.class),
			@ColumnResult(name = "device_group", type = Long.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "period_start", type = Date.class),
			@ColumnResult(name = "period_end", type = Date.class),
			@ColumnResult(name = "device_id", type = Long.class),
			@ColumnResult(name = "shift_hours", type = Long.class),
			@ColumnResult(name = "shift_work_hours", type = Long.class),
			@ColumnResult(name = "work_hours", type = Long.class),
			@ColumnResult(name = "in_out_time", type = Long.class),
			@ColumnResult(name = "productive_hours", type = Long.class),
			@ColumnResult(name = "productive_work_hours", type = Long.class),
			@ColumnResult(name = "over_time", type = Long.class),
			@ColumnResult(name = "early_arrival", type = Long.class),
			@ColumnResult(name = "late_arrival", type = Long.class),
			@ColumnResult(name = "early_depature", type = Long.class),
			@ColumnResult(name = "late_depature", type = Long.class),
			@ColumnResult(name = "first_checkin", type = Date.class),
			@ColumnResult(name = "last_checkout", type = Date.class),
			@ColumnResult(name = "min_absent_late_count", type = Integer.class),
			@ColumnResult(name = "max_absent_late_count", type = Integer.class),
			@ColumnResult(name = "holiday", type = Integer.class),
			@ColumnResult(name = "leave_and_mission", type = Integer.class),
			@ColumnResult(name = "total_attendance_count", type = Integer.class),
			@ColumnResult(name = "total_valid_attendance_count", type = Integer.class),
			@ColumnResult(name = "attendance_on_holiday", type = Integer.class),
			@ColumnResult(name = "attendance_on_leave", type = Integer.class),
			@ColumnResult(name = "break_time", type = Long.class)
			})}),
    @SqlResultSetMapping(name = "EventLogViewMapping1", classes = {@ConstructorResult(targetClass = EventlogView.class, columns = {
			@ColumnResult(name = "event_id", type = Long.class),
			@ColumnResult(name = "event_time_zone", type = Long.class),
			@ColumnResult(name = "event_time", type = Date.class),
			@ColumnResult(name = "shift_start", type = Date.class),
			@ColumnResult(name = "event_type", type = Long.class),
			@ColumnResult(name = "next_event", type = Long.class),
			@ColumnResult(name = "previous_event", type = Long.class),
			@ColumnResult(name = "latitude", type = String.class),
			@ColumnResult(name = "longitude", type = String.class),
			@ColumnResult(name = "address", type = String.class),
			@ColumnResult(name = "description", type = String.class),
			@ColumnResult(name = "event_origin", type = Long.class),
			@ColumnResult(name = "location_source", type = String.class),
			@ColumnResult(name = "sensor_data", type = String.class),
			@ColumnResult(name = "event_customdata", type = String.class),
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "task_id", type = Long.class),
			@ColumnResult(name = "task_name", type = String.class),
			@ColumnResult(name = "device_mode", type = String.class),
			@ColumnResult(name = "device_group_id", type = Long.class),
			@ColumnResult(name = "device_group_code", type = String.class),
			@ColumnResult(name = "device_group_description", type = String.class),
			@ColumnResult(name = "device_group_deleted", type = Boolean.class),
			@ColumnResult(name = "restriction_group_id", type = Long.class),
			@ColumnResult(name = "restriction_group_code", type = String.class),
			@ColumnResult(name = "restriction_group_description", type = String.class),
			@ColumnResult(name = "restriction_group_deleted", type = Boolean.class),
			@ColumnResult(name = "editor", type = String.class),
			@ColumnResult(name = "editor_role", type = String.class),
			@ColumnResult(name = "event_created_at", type = Date.class),
			@ColumnResult(name = "event_modified_at", type = Date.class),
			@ColumnResult(name = "device_code", type = String.class),
			@ColumnResult(name = "device_description", type = String.class),
			@ColumnResult(name = "device_os", type = String.class),
			@ColumnResult(name = "device_application", type = String.class),
			@ColumnResult(name = "appointment_id", type = Long.class),
			@ColumnResult(name = "appointment_start", type = Date.class),
			@ColumnResult(name = "appointment_end", type = Date.class),
			@ColumnResult(name = "appointment_timezone", type = Long.class),
			@ColumnResult(name = "appointment_slot_index", type = Long.class),
			@ColumnResult(name = "appointment_sequence_index", type = Long.class),
			@ColumnResult(name = "scenario_name", type = String.class),
			@ColumnResult(name = "schedule_name", type = String.class),
			@ColumnResult(name = "job_location_name", type = String.class),
			@ColumnResult(name = "slot_time", type = Long.class),
			@ColumnResult(name = "slot_occupancy", type = Long.class)
			})}),
	@SqlResultSetMapping(name = "NCheckAbsentViewMapping", classes = { @ConstructorResult(targetClass = NCheckAbsentView.class, columns = {
			@ColumnResult(name = "period_start", type = Date.class),
			@ColumnResult(name = "period_end", type = Date.class),
			@ColumnResult(name = "ri_count", type = Long.class),
			@ColumnResult(name = "event_count", type = Long.class),
			@ColumnResult(name = "min_late_count", type = Long.class),
			@ColumnResult(name = "max_late_count", type = Long.class),
			@ColumnResult(name = "not_attended_roster_count", type = Long.class),
			@ColumnResult(name = "attended_roster_count", type = Long.class),
			@ColumnResult(name = "not_attended_no_roster_count", type = Long.class),
			@ColumnResult(name = "attended_no_roster_count", type = Long.class),
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "task_id", type = Long.class),
			@ColumnResult(name = "task_name", type = String.class),
			@ColumnResult(name = "customdata_task", type = String.class)
	}) }),
	@SqlResultSetMapping(name = "ErrorEventLogViewMapping", classes = { @ConstructorResult(targetClass = ErrorEventLogView.class, columns = {
			@ColumnResult(name = "event_day", type = Date.class),
			@ColumnResult(name = "event_count", type = Long.class),
			@ColumnResult(name = "error_count", type = Long.class)
	}) }),
	// The *SQLite mappings read the rows of the SQLite report queries, which return dates as
	// "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text; they call the String-date constructors, which
	// parse that text. UserGroupMappingSQLite is used by the customer backup on every database.
	@SqlResultSetMapping(name = "ErrorEventLogViewSQLiteMapping", classes = { @ConstructorResult(targetClass = ErrorEventLogView.class, columns = {
			@ColumnResult(name = "event_day", type = String.class),
			@ColumnResult(name = "event_count", type = Long.class),
			@ColumnResult(name = "error_count", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "WorkHourReportSQLiteMapping", classes = { @ConstructorResult(targetClass = ReportView.class, columns = {
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "period_start", type = String.class),
			@ColumnResult(name = "period_end", type = String.class),
			@ColumnResult(name = "shift_hours", type = Long.class),
			@ColumnResult(name = "shift_work_hours", type = Long.class),
			@ColumnResult(name = "work_hours", type = Long.class),
			@ColumnResult(name = "in_out_time", type = Long.class),
			@ColumnResult(name = "productive_hours", type = Long.class),
			@ColumnResult(name = "productive_work_hours", type = Long.class),
			@ColumnResult(name = "over_time", type = Long.class),
			@ColumnResult(name = "early_arrival", type = Long.class),
			@ColumnResult(name = "late_arrival", type = Long.class),
			@ColumnResult(name = "early_depature", type = Long.class),
			@ColumnResult(name = "late_depature", type = Long.class),
			@ColumnResult(name = "first_checkin", type = String.class),
			@ColumnResult(name = "last_checkout", type = String.class),
			@ColumnResult(name = "min_absent_late_count", type = Integer.class),
			@ColumnResult(name = "max_absent_late_count", type = Integer.class) }) }),
	@SqlResultSetMapping(name = "AbsenteeReportSQLiteMapping", classes = { @ConstructorResult(targetClass = AbsenteeReport.class, columns = {
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "period", type = String.class),
			@ColumnResult(name = "task_id", type = Long.class),
			@ColumnResult(name = "task_name", type = String.class),
			@ColumnResult(name = "task_description", type = String.class),
			@ColumnResult(name = "eventlogs", type = Long.class),
			@ColumnResult(name = "replacement", type = Long.class),
			@ColumnResult(name = "additional", type = Long.class),
			@ColumnResult(name = "leave_and_mission", type = Long.class),
			@ColumnResult(name = "leave_policy", type = String.class),
			@ColumnResult(name = "holiday", type = Long.class),
			@ColumnResult(name = "roster_item", type = Long.class),
			@ColumnResult(name = "shift_start", type = String.class),
			@ColumnResult(name = "first_checkin", type = String.class),
			@ColumnResult(name = "first_checkin_timezone", type = Long.class),
			@ColumnResult(name = "early_arrival", type = Long.class),
			@ColumnResult(name = "late_arrival", type = Long.class),
			@ColumnResult(name = "shift_end", type = String.class),
			@ColumnResult(name = "last_checkout", type = String.class),
			@ColumnResult(name = "last_checkout_timezone", type = Long.class),
			@ColumnResult(name = "early_depature", type = Long.class),
			@ColumnResult(name = "late_depature", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "UserGroupMappingSQLite", classes = { @ConstructorResult(targetClass = UserGroup.class, columns = {
			@ColumnResult(name = "group_id", type = Long.class),
			@ColumnResult(name = "deleted_date", type = String.class),
			@ColumnResult(name = "description", type = String.class),
			@ColumnResult(name = "group_code", type = String.class),
			@ColumnResult(name = "manager", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "AbsenteeReportMapping", classes = { @ConstructorResult(targetClass = AbsenteeReport.class, columns = {
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "period", type = Date.class),
			@ColumnResult(name = "task_id", type = Long.class),
			@ColumnResult(name = "task_name", type = String.class),
			@ColumnResult(name = "task_description", type = String.class),
			@ColumnResult(name = "eventlogs", type = Long.class),
			@ColumnResult(name = "replacement", type = Long.class),
			@ColumnResult(name = "additional", type = Long.class),
			@ColumnResult(name = "leave_and_mission", type = Long.class),
			@ColumnResult(name = "leave_policy", type = String.class),
			@ColumnResult(name = "holiday", type = Long.class),
			@ColumnResult(name = "roster_item", type = Long.class),
			@ColumnResult(name = "shift_start", type = Date.class),
			@ColumnResult(name = "first_checkin", type = Date.class),
			@ColumnResult(name = "first_checkin_timezone", type = Long.class),
			@ColumnResult(name = "early_arrival", type = Long.class),
			@ColumnResult(name = "late_arrival", type = Long.class),
			@ColumnResult(name = "shift_end", type = Date.class),
			@ColumnResult(name = "last_checkout", type = Date.class),
			@ColumnResult(name = "last_checkout_timezone", type = Long.class),
			@ColumnResult(name = "early_depature", type = Long.class),
			@ColumnResult(name = "late_depature", type = Long.class)
	}) }),	
	
	@SqlResultSetMapping(name = "AbsenteeReportMySqlMapping", classes = { @ConstructorResult(targetClass = AbsenteeReport.class, columns = {
			@ColumnResult(name = "period_start", type = Date.class),
			@ColumnResult(name = "period_end", type = Date.class),
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "eventlogs", type = Long.class),
			@ColumnResult(name = "replacement", type = Long.class),
			@ColumnResult(name = "additional", type = Long.class),
			@ColumnResult(name = "leave_and_mission", type = Long.class),
			@ColumnResult(name = "holiday", type = Long.class),
			@ColumnResult(name = "roster_item", type = Long.class),
			@ColumnResult(name = "first_checkin", type = Date.class),
			@ColumnResult(name = "first_checkin_timezone", type = Long.class),
			@ColumnResult(name = "early_arrival", type = Long.class),
			@ColumnResult(name = "late_arrival", type = Long.class),
			@ColumnResult(name = "last_checkout", type = Date.class),
			@ColumnResult(name = "last_checkout_timezone", type = Long.class),
			@ColumnResult(name = "early_depature", type = Long.class),
			@ColumnResult(name = "late_depature", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "RecentPersonViewMapping", classes = { @ConstructorResult(targetClass = RecentPersonView.class, columns = {
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "lastEventType", type = Long.class),
			@ColumnResult(name = "lastEventTime", type = Date.class),
			@ColumnResult(name = "lastEventTimezone", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "ActivePersonViewMapping", classes = { @ConstructorResult(targetClass = ActivePerson.class, columns = {
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "lastEventType", type = Long.class),
			@ColumnResult(name = "lastEventTime", type = Date.class),
			@ColumnResult(name = "lastEventTimezone", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "ActivePersonStatsViewMapping", classes = { @ConstructorResult(targetClass = ActivePersonStats.class, columns = {
			@ColumnResult(name = "event_type", type = Long.class),
			@ColumnResult(name = "user_count", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "UnidentifiedEventlogStatsViewMapping", classes = { @ConstructorResult(targetClass = UnidentifiedEventlogStat.class, columns = {
			@ColumnResult(name = "error_event_type", type = String.class),
			@ColumnResult(name = "log_count", type = Long.class)
	}) }),
	@SqlResultSetMapping(name = "PersonViewMapping", classes = { @ConstructorResult(targetClass = PersonView.class, columns = {
			@ColumnResult(name = "person_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "first_name", type = String.class),
			@ColumnResult(name = "last_name", type = String.class),
			@ColumnResult(name = "email", type = String.class),
			@ColumnResult(name = "primary_telephone", type = String.class),
			@ColumnResult(name = "address1", type = String.class),
			@ColumnResult(name = "address2", type = String.class),
			@ColumnResult(name = "city", type = String.class),
			@ColumnResult(name = "country", type = String.class),
			@ColumnResult(name = "state_province_region", type = String.class),
			@ColumnResult(name = "zip_or_postal_code", type = String.class),
			@ColumnResult(name = "is_blocked", type = Boolean.class),
			@ColumnResult(name = "customdata", type = String.class),
			@ColumnResult(name = "membership", type = String.class)
	}) }),
	@SqlResultSetMapping(name = "EventPairViewMapping", classes = { @ConstructorResult(targetClass = EventlogPairView.class, columns = {
			@ColumnResult(name = "checkin_id", type = Long.class),
			@ColumnResult(name = "checkin_time", type = Date.class),
			@ColumnResult(name = "checkin_timezone", type = Long.class),
			@ColumnResult(name = "checkin_latitude", type = String.class),
			@ColumnResult(name = "checkin_longitude", type = String.class),
			@ColumnResult(name = "checkin_address", type = String.class),
			@ColumnResult(name = "checkin_description", type = String.class),
			@ColumnResult(name = "checkout_id", type = Long.class),
			@ColumnResult(name = "checkout_time", type = Date.class),
			@ColumnResult(name = "checkout_timezone", type = Long.class),
			@ColumnResult(name = "checkout_latitude", type = String.class),
			@ColumnResult(name = "checkout_longitude", type = String.class),
			@ColumnResult(name = "checkout_address", type = String.class),
			@ColumnResult(name = "checkout_description", type = String.class),
			@ColumnResult(name = "person_system_id", type = String.class),
			@ColumnResult(name = "task_system_id", type = String.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "task_name", type = String.class),
			@ColumnResult(name = "shift_start", type = Date.class),
			@ColumnResult(name = "shift_span_seconds", type = Long.class),
			@ColumnResult(name = "work_hours", type = Long.class),
			@ColumnResult(name = "is_ot_enabled", type = Boolean.class),
			@ColumnResult(name = "ot_start", type = Date.class),
			@ColumnResult(name = "ot_span_seconds", type = Long.class),
			@ColumnResult(name = "is_limitOT", type = Boolean.class),
			@ColumnResult(name = "maxOT", type = Long.class),
			@ColumnResult(name = "checkin_origin", type = Integer.class),
			@ColumnResult(name = "checkout_origin", type = Integer.class)
	}) }),
	@SqlResultSetMapping(name = "EPVMapping", classes = { @ConstructorResult(targetClass = EventlogPairView.class, columns = {
			@ColumnResult(name = "checkin_id", type = Long.class),
			@ColumnResult(name = "checkout_id", type = Long.class),
			@ColumnResult(name = "task_system_id", type = String.class),
			@ColumnResult(name = "task_name", type = String.class),
			@ColumnResult(name = "person_system_id", type = String.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "checkin_time", type = String.class),
			@ColumnResult(name = "checkout_time", type = String.class),
			@ColumnResult(name = "shift_start", type = String.class),
			@ColumnResult(name = "ot_start", type = String.class),
			@ColumnResult(name = "checkin_latitude", type = String.class),
			@ColumnResult(name = "checkin_longitude", type = String.class),
			@ColumnResult(name = "checkin_address", type = String.class),
			@ColumnResult(name = "checkin_description", type = String.class),
			@ColumnResult(name = "checkin_timezone", type = Long.class),
			@ColumnResult(name = "checkout_latitude", type = String.class),
			@ColumnResult(name = "checkout_longitude", type = String.class),
			@ColumnResult(name = "checkout_address", type = String.class),
			@ColumnResult(name = "checkout_description", type = String.class),
			@ColumnResult(name = "checkout_timezone", type = Long.class),
			@ColumnResult(name = "shift_span_seconds", type = Long.class),			
			@ColumnResult(name = "work_hours", type = Long.class),
			@ColumnResult(name = "is_ot_enabled", type = Boolean.class),
			@ColumnResult(name = "ot_span_seconds", type = Long.class),
			@ColumnResult(name = "is_limitot", type = Boolean.class),
			@ColumnResult(name = "maxot", type = Long.class),
			@ColumnResult(name = "appointment_system_id", type = String.class),
			@ColumnResult(name = "checkin_origin", type = Integer.class),
			@ColumnResult(name = "checkout_origin", type = Integer.class)
	}) }),
	@SqlResultSetMapping(name = "SyncEventlogViewMapping", 
		classes = { @ConstructorResult(targetClass = SyncEventlogView.class, columns = {
				@ColumnResult(name = "eventTime", type = Date.class),
				@ColumnResult(name = "eventTimeZone", type = Long.class),
				@ColumnResult(name = "eventType", type = Long.class),
				@ColumnResult(name = "shiftStart", type = Date.class),
				@ColumnResult(name = "personSystemId", type = String.class),
				@ColumnResult(name = "taskSystemId", type = String.class)
		}) }	),
	// Backup export of access events: the string-date constructor of EventView.
	@SqlResultSetMapping(name = "EventViewMapping", classes = { @ConstructorResult(targetClass = EventView.class, columns = {
			@ColumnResult(name = "event_id", type = Long.class),
			@ColumnResult(name = "event_time", type = String.class),
			@ColumnResult(name = "event_time_zone", type = Long.class),
			@ColumnResult(name = "latitude", type = String.class),
			@ColumnResult(name = "longitude", type = String.class),
			@ColumnResult(name = "address", type = String.class),
			@ColumnResult(name = "description", type = String.class),
			@ColumnResult(name = "face_mask_confidence", type = Integer.class),
			@ColumnResult(name = "sensor_data", type = String.class),
			@ColumnResult(name = "person_system_id", type = String.class),
			@ColumnResult(name = "task_system_id", type = String.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "task_name", type = String.class),
			@ColumnResult(name = "shift_start", type = String.class),
			@ColumnResult(name = "shift_span_seconds", type = Long.class),
			@ColumnResult(name = "work_hours", type = Long.class),
			@ColumnResult(name = "is_ot_enabled", type = Boolean.class),
			@ColumnResult(name = "ot_start", type = String.class),
			@ColumnResult(name = "ot_span_seconds", type = Long.class),
			@ColumnResult(name = "is_limitot", type = Boolean.class),
			@ColumnResult(name = "maxot", type = Long.class),
			@ColumnResult(name = "event_origin", type = Integer.class),
			@ColumnResult(name = "event_type", type = Long.class)
	}) }),
	// Backup export of event id data: the row constructor of EventIdDataSyncView.
	@SqlResultSetMapping(name = "EventIdDataSyncViewMapping", classes = { @ConstructorResult(targetClass = EventIdDataSyncView.class, columns = {
			@ColumnResult(name = "data_id", type = Long.class),
			@ColumnResult(name = "employee_code", type = String.class),
			@ColumnResult(name = "event_time", type = String.class),
			@ColumnResult(name = "event_time_zone", type = Long.class),
			@ColumnResult(name = "event_type", type = Long.class),
			@ColumnResult(name = "id_data_sub_type", type = String.class),
			@ColumnResult(name = "peripheral_code", type = String.class),
			@ColumnResult(name = "device_code", type = String.class)
	}) }),
	@SqlResultSetMapping(name = "BillViewMapping",
			classes = { @ConstructorResult(targetClass = BillView.class, columns = {
					@ColumnResult(name = "id", type = Long.class),
					@ColumnResult(name = "name", type = String.class),
					@ColumnResult(name = "plan_rate", type = Double.class),
					@ColumnResult(name = "visit_plan_name", type = String.class),
					@ColumnResult(name = "visit_plan_rate", type = Double.class),
					@ColumnResult(name = "max_license_count", type = Long.class),
					@ColumnResult(name = "license_plan_rate", type = Double.class),
					@ColumnResult(name = "created_at", type = Date.class),
					@ColumnResult(name = "expire_at", type = Date.class),
					@ColumnResult(name = "billed_at", type = Date.class),
					@ColumnResult(name = "payment_detail_from", type = Date.class),
					@ColumnResult(name = "payment_detail_to", type = Date.class),
					@ColumnResult(name = "last_payment_detail_to", type = Date.class),
					@ColumnResult(name = "plan_amount", type = Double.class),
					@ColumnResult(name = "visit_plan_amount", type = Double.class),
					@ColumnResult(name = "license_plan_amount", type = Double.class),
					@ColumnResult(name = "discount", type = Double.class),
					@ColumnResult(name = "amount", type = Double.class),
					@ColumnResult(name = "payorrefund", type = String.class),
					@ColumnResult(name = "months", type = Long.class),			
					@ColumnResult(name = "days", type = Long.class)
			}) })	
})
@NamedEntityGraph(
        name = "ALL_EVENTLOG_PROPERTIES",
        attributeNodes = {@NamedAttributeNode("device"),@NamedAttributeNode("person"), @NamedAttributeNode("task"), @NamedAttributeNode("location"),
		@NamedAttributeNode("deviceGroup"), @NamedAttributeNode("nextEvent"),
		@NamedAttributeNode("restrictionGroup"), @NamedAttributeNode("visitAppointment"),@NamedAttributeNode(value = "nextEvent", subgraph = "next_event-subgraph")},
		subgraphs = @NamedSubgraph(
				name = "next_event-subgraph",
				attributeNodes = { @NamedAttributeNode("device"),@NamedAttributeNode("person"), @NamedAttributeNode("task"),
						@NamedAttributeNode("location"), @NamedAttributeNode("deviceGroup"), @NamedAttributeNode("restrictionGroup"),@NamedAttributeNode("visitAppointment")}
		)
)
@Entity
@Table(name = "eventlog")
public class Eventlog extends BaseTimestampEntity implements Serializable {

	// Changing this value breaks deserialization of previously serialized instances.
	private static final long serialVersionUID = 4617725576993970160L;

	// AUTO leaves the id strategy to the persistence provider. The id stays null until the entity
	// is persisted, and equals and hashCode depend on it.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long eventId;
	
	// A nested enum is implicitly static, so the keyword has no effect, and the semicolon after
	// the closing brace is an empty declaration. No field of this class has this type, so nothing
	// here stores or reads its values.
	public static enum EventlogStatus { VALID, MISSING_CHECKOUT, MISSING_CHECKIN };
	
	// Type of the maxOTStatus field, which starts as NONE. Because that field is stored by name,
	// these constant names are what the table column holds.
	public static enum MaxOTStatus {
        APPROVED, NONE, REJECTED;
    }
	
	// Type of the eventTypeSource field, which starts as AUTOMATIC. Because it is stored by name,
	// these constant names are what the column holds.
	public static enum EventTypeSource {
        MANUAL, AUTOMATIC;
    }
	
	// Every new instance starts as ONLINE unless another origin is set.
	private EventOrigin eventOrigin = EventOrigin.ONLINE;
	
	// Left out of JSON output, so a serialised event carries no device details. The join column
	// keeps the JPA default of nullable, so an event may exist without a device.
	// EventLogViewMapping1 returns the device code, description, OS and application as separate
	// flat report columns instead.
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name="device_id")
	private Device device;

	// The join column is non-nullable, so an event must have a person before it is flushed. The
	// listed person properties are left out of JSON output, and allowSetters still lets them be
	// read from incoming JSON.
	@JsonIgnoreProperties(value = {"primaryGroup","user","customData", "designation"}, ignoreUnknown = true, allowSetters = true)
	@ManyToOne
	@JoinColumn(name = "person_id", nullable = false)
	private Person person;
	
	// Unlike device, the task is included in JSON output. Assigning it does not touch the copied
	// shift fields; an updateShiftFields overload has to run before the task's span, work hours,
	// overtime and break settings reach this event.
	@ManyToOne
	@JoinColumn(name="task_id")
	private Task task;	
	
	// Not touched by setActualTime; kept separate from eventTime and serverTime.
	private Date eventTimeLocal;

	// Written only through setActualTime, which also sets eventTimeZone and serverTime.
	private Date eventTime;
	// Client offset in seconds, added to eventTime in getClientEventTime and setServerTime.
	private Long eventTimeZone;
	// Has no public setter. setActualTime derives it as eventTime plus the client offset. Hidden
	// from JSON.
	@JsonIgnore
	private Date serverTime;
	// Unlike maxOTStatus and the other enum-typed fields, this one carries no Enumerated
	// annotation, so its storage depends on the EventType type and on any converter registered for
	// it. The report mappings read the event_type column back as a Long.
	private EventType eventType;
	
	// A non-nullable column backed by a primitive, so new events start with deleted set to false.
	@Column(name = "is_deleted", nullable = false)
	private boolean deleted;

	// A one-to-one link to another row of this same table, kept in the changed_from column. JPA
	// fetches one-to-one links eagerly by default, so loading an event also loads the event it
	// points to. The field is not hidden from JSON, so serialising an event also writes the
	// referenced event.
	@OneToOne
	@JoinColumn(name = "changed_from")
	private Eventlog changedFrom;	

	// Set by each updateShiftFields overload or by setShiftStart. The Task overload also uses it
	// as the date onto which the task's OT start value is combined to produce otStart.
	private Date shiftStart;
	// Filled from the task's span time, a ShiftEventView or another event. The ShiftEventView and
	// Eventlog overloads assign the boxed value directly, so a null in their source is copied as
	// null.
	private Long shiftSpanSeconds;
	// Copied from the source by every updateShiftFields overload; this class never computes it.
	// The report mappings read a work_hours column as a Long.
	private Long workHours;
	// Because @Id sits on a field, JPA uses field access, so the column name comes from this field
	// name rather than from the isOtEnabled accessor. Jackson works from the public accessors and
	// names this property otEnabled.
	private boolean isOtEnabled;
	// Each updateShiftFields overload sets this to null when overtime is disabled. When overtime
	// is on, the Task overload derives it from shiftStart, while the other two overloads copy a
	// ready value.
	private Date otStart;
	// Each updateShiftFields overload writes -1 here when it finds overtime disabled, so in that
	// case the value is a marker and not a span.
	private Long otSpanSeconds;
	// Follows the same field-access and Jackson naming as isOtEnabled: the column follows this
	// field name, and the JSON property taken from the isLimitOT accessor is limitOT.
	private boolean isLimitOT;
	// Each updateShiftFields overload writes -1 here when it finds no limit. Otherwise it holds
	// the cap copied from the source, stored as the source returned it.
	private Long maxOT;

	// Stored by name: renaming a constant breaks existing rows, while reordering the constants
	// does not. The same applies to eventTypeSource, locationSource, applicationType and
	// deviceMode.
	@Enumerated(EnumType.STRING)
	private MaxOTStatus maxOTStatus = MaxOTStatus.NONE;
	
	// Only setEventTypeSource changes it from AUTOMATIC; no other method in this class assigns it.
	@Enumerated(EnumType.STRING)
	private EventTypeSource eventTypeSource = EventTypeSource.AUTOMATIC;
	
	// Coordinates are kept as text, so this class neither parses nor range-checks them, and the
	// report mappings also read them back as Strings. An empty @Column keeps the default name and
	// length.
	@Column
	private String latitude;
	
	// Stored like latitude. Nothing checks that the two coordinates are set together.
	@Column
	private String longitude;
	
	// Free-text address with no Column annotation, so it takes the default column name and length.
	private String address;

	// Starts as NOT_AVAILABLE and is stored by name. EventLogViewMapping1 reads it back as the
	// String column location_source.
	@Enumerated(EnumType.STRING)
	private LocationSource locationSource = LocationSource.NOT_AVAILABLE;
	
	// Included in JSON output and in the ALL_EVENTLOG_PROPERTIES graph. The physical_location_id
	// join column allows null, so an event need not name a location.
	@ManyToOne
	@JoinColumn(name="physical_location_id")
	private PhysicalLocation location;

	// Default-mapped text. EventLogViewMapping1 returns it as description, and the pair mappings
	// return it as checkin_description or checkout_description.
	private String description;
	
	// Plain text with no link to a user row. EventLogViewMapping1 reads it from the editor column.
	private String editor;
	
	// Stored beside editor as separate text and returned as editor_role by EventLogViewMapping1.
	// Nothing here keeps the two consistent with each other.
	private String editorRole;
	
	// Boxed, so it may be null after loading, which is why isFalseMatch guards it.
	@Column
	private Boolean falseMatch = false;
	
	// Boxed and nullable, so an absent confidence is null rather than 0. EventViewMapping reads it
	// as face_mask_confidence for the backup export.
	@Column
	private Integer faceMaskConfidence;
	
	// Left out of JSON, while EventLogViewMapping1 returns the group's id, code, description and
	// deleted flag as flat columns. The ALL_EVENTLOG_PROPERTIES graph loads it together with the
	// event.
	@ManyToOne
	@JsonIgnore
	@JoinColumn(name="device_group_id")
	private UserGroup deviceGroup;

	// No initial value is assigned, so it stays null until setApplicationType runs. It is stored
	// by name.
	@Enumerated(EnumType.STRING)
	private Application applicationType;

	// Stored by name and null until set. EventLogViewMapping1 reads it back as the String column
	// device_mode.
	@Enumerated(EnumType.STRING)
	private DeviceMode deviceMode;
	
	// Hidden from JSON so that serialising an event does not walk the whole chain of following
	// events. The ALL_EVENTLOG_PROPERTIES graph loads this event together with its device, person,
	// task, location, groups and appointment, one level deep.
	@JsonIgnore
	@OneToOne
	@JoinColumn(name = "next_event")
	private Eventlog nextEvent;
	
	// Mapped like deviceGroup but through restriction_group_id. The two links are independent, so
	// they may point to different groups or either may be null.
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name="restriction_group_id")
	private UserGroup restrictionGroup;
	
	// Owned by this entity through custom_data_id and included in JSON. This differs from the
	// person's own customData, which the JsonIgnoreProperties on person leaves out of output.
	@OneToOne
	@JoinColumn(name = "custom_data_id")
	private CustomData customData;
	
	// The column is sized at 2048 characters, so longer sensor payloads need the column widened
	// first.
	@Column(length = 2048)
	private String sensorData;

	// Nullable link to an appointment, included in the ALL_EVENTLOG_PROPERTIES graph.
	// EventLogReport filters on it through appointmentparam and returns the appointment's start,
	// end, time zone and slot columns.
	@ManyToOne
	@JoinColumn(name = "visit_appointment")
    private VisitAppointment visitAppointment;

	// Holds the planned break times, copied from the task, shift view or another event by
	// updateShiftFields. updateActualBreakTime parses it with TaskUtil.getBreakTime.
	@JsonIgnore
	@Column(name = "break_time", length = 65535)
	private String breakTime;

	// Derived by updateActualBreakTime. totalBreaktime is computed from it, so the two always
	// change together in that method.
	@JsonIgnore
	@Column(name = "actual_break_time", length = 65535)
	private String actualBreaktime;
	
	// updateActualBreakTime sets this from TaskUtil.getTotalBreakTime or clears it to null.
	// setTotalBreaktime changes it on its own without touching actualBreaktime.
	private Long totalBreaktime;

	// This is the inverse side (mappedBy), so the foreign key lives on the eventlog field of
	// EventIdData. Adding to this set alone writes nothing; set the owning field instead. The
	// collection is lazy, so reading it after the persistence context closes may fail with a lazy
	// loading error.
	@JsonIgnore
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "eventlog")
	private Set<EventIdData> eventIdData;

	// Follows the same ownership and lazy loading rules as eventIdData.
	@JsonIgnore
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "eventlog")
	private Set<MatchingDetails> matchingDetails;
	
	// Marked transient, so it is not persisted by JPA and is skipped by Java serialization; it is
	// lost whenever the entity is reloaded or serialized. JsonIgnore keeps it out of JSON as well.
	@JsonIgnore
	private transient byte[] thumbnail;	
	
	// Private, so eventTime cannot be changed without also updating eventTimeZone and serverTime.
	// setActualTime is its only caller in this class.
	private void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}
	
	// Takes the offset as an int, while the field that stores it is a Long. The method
	// dereferences eventTime, so a null eventTime throws NullPointerException, which means
	// setActualTime cannot be used to clear the times.
	private void setServerTime(Date eventTime, int clientTimezone) {
		// The offset is in seconds, so it is scaled to milliseconds before being added. The 1000L
		// keeps the product in long arithmetic. Example: an event at 08:00:00 UTC with
		// clientTimezone 3600 gives a serverTime of 09:00:00. The result is derived from the
		// arguments, not from fields, so it does not depend on what setActualTime has already
		// assigned.
		this.serverTime = new Date(eventTime.getTime() + clientTimezone * 1000L);
	}

	// Returns the value fixed at the last setActualTime call rather than recomputing it, and
	// returns null on an instance where that method never ran. getClientEventTime applies the same
	// shift using the current fields.
	public Date getServerTime() {
		return this.serverTime;
	}
	
	/**
	 * @return the eventTimeLocal
	 */
	public Date getEventTimeLocal() {
		// Returned as stored. Unlike getClientEventTime, this getter applies no offset from
		// eventTimeZone.
		return eventTimeLocal;
	}

	/**
	 * @param eventTimeLocal
	 *            the eventTimeLocal to set
	 */
	public void setEventTimeLocal(Date eventTimeLocal) {
		// Independent of setActualTime: changing eventTime or eventTimeZone leaves this value as
		// it was, and the reverse also holds.
		this.eventTimeLocal = eventTimeLocal;
	}

	// Null until setActualTime runs. getClientEventTime and updateActualBreakTime unbox this
	// value, so it must be set before either is called. Example: setActualTime(t, -18000) makes
	// this return -18000L.
	public Long getEventTimeZone() {
		return eventTimeZone;
	}
	
	// Null on a new instance until setActualTime runs, because eventTime has no public setter of
	// its own.
	public Date getEventTime() {
		return eventTime;
	}

	// As a public getter, it is picked up by Jackson's default getter detection as a
	// clientEventTime property. Serialising an event whose eventTime or eventTimeZone is null
	// therefore fails with the NullPointerException described below.
	public Date getClientEventTime() {
		// Applies the same shift as the stored serverTime, but recomputes it from the current
		// eventTime and eventTimeZone on every call, so it follows later changes to either field.
		// Throws NullPointerException when either field is null, for example on an instance where
		// setActualTime was never called. Example: eventTime 12:00 with eventTimeZone -18000 gives
		// 07:00.
		return new Date(this.eventTime.getTime() + this.eventTimeZone.longValue() * 1000L);
	}
	
	// This is the only public way to set eventTime, eventTimeZone and serverTime, because the two
	// setters it calls are private. Going through here keeps the three fields consistent with each
	// other. eventTimeLocal is not touched and has to be set separately.
	public void setActualTime(Date eventTime, int clientTimezone) {
		// The int offset is boxed into the Long field. Example: clientTimezone 19800 stores 19800L
		// and shifts serverTime by 19,800,000 ms, which is five and a half hours.
		this.eventTimeZone = Long.valueOf(clientTimezone);
		setEventTime(eventTime);
		setServerTime(eventTime, clientTimezone);
	}

	// Replaces the task link only. shiftStart and the overtime and break fields keep whatever
	// values were copied from the earlier source.
	public void setTask(Task task) {
		this.task = task;
	}

	// Copies the task's shift settings onto this event. The values are copied, so later changes to
	// the task do not reach this event unless the method runs again. In all three overloads a null
	// otStart with otSpanSeconds -1 means overtime is off, and maxOT -1 means no limit. Readers
	// must check isOtEnabled and isLimitOT rather than treat -1 as a duration.
	public void updateShiftFields(Task referencetask, Date taskStartTime) {
		// taskStartTime is stored as given and becomes the base for otStart below, so passing null
		// leaves shiftStart null.
		shiftStart = taskStartTime;
		// The task's span time is cast to long and then boxed into the Long field.
		shiftSpanSeconds = (long)referencetask.getSpanTime();
        workHours = referencetask.getWorkHours();
        // The overtime flag mirrors the task's isRestrictOT value; this method applies no further
        // interpretation to it.
        isOtEnabled = referencetask.isRestrictOT();
        // The overtime fields follow the task's isRestrictOT flag. getOtStart() is unboxed here,
        // so a task with that flag set but no OT start throws NullPointerException.
        if(isOtEnabled){
	        // Combines shiftStart with the task's OT start value. shiftStart must therefore be
	        // assigned first, which the opening line of this method does.
	        otStart = DateUtil.combineDateAndTime(shiftStart, referencetask.getOtStart().intValue());
	        // Cast and boxed like the shift span. This line runs only when overtime is on.
	        otSpanSeconds = (long)referencetask.getOTSpanTime();
        } else {
	        otStart = null;
	        otSpanSeconds = -1L;
        }
        // The flag is assigned before it is tested, so the branch below follows the task's current
        // setting rather than any value this event held before.
        isLimitOT = referencetask.isLimitOT();
        if(isLimitOT){
        	// The cap is stored as the task returns it, with no check against -1 or zero.
        	maxOT = referencetask.getMaxOT();
        } else {
        	// Example: a task with the limit off but a cap of 7200 still yields -1 here, because
        	// this branch does not read the task's cap at all.
        	maxOT = -1L;
        }
		
        // The planned break string is copied as is; updateActualBreakTime later reads it from the
        // check-in event it is given.
        setBreakTime(referencetask.getBreakTime());
	}
	
	// Derives this event's actual break periods from the planned break string stored on checkin
	// and the times of both events, then totals them. checkin's time is passed as the first bound
	// and this event's time as the second. Each time is adjusted by its own record's event time
	// zone. When there is no checkin, or it has no planned breaks, both derived fields are reset
	// to null so values from an earlier call do not remain.
	public void updateActualBreakTime(Eventlog checkin) {

		// Both checkin.getEventTimeZone() and this.eventTimeZone are unboxed in this branch. Both
		// must be set, for example through setActualTime, or a NullPointerException is thrown.
		if (checkin != null && checkin.getBreakTime() != null) {
			// break time
			this.setActualBreaktime(
					TaskUtil.getActualBreakTime(TaskUtil.getBreakTime(checkin.getBreakTime()),
							DateUtil.addTime(checkin.getEventTime(), checkin.getEventTimeZone().intValue()),
							DateUtil.addTime(this.eventTime, this.eventTimeZone.intValue())));

			// Must run after the previous statement, because it parses the actualBreaktime field
			// just written rather than a local value.
			this.setTotalBreaktime(TaskUtil.getTotalBreakTime(TaskUtil.getBreakTimestamp(this.actualBreaktime)));
			
		} else {
			this.setActualBreaktime(null);
			this.setTotalBreaktime(null);
		}
	}
	
	// Follows the same sentinel rules as the Task overload, but the values come precomputed from a
	// ShiftEventView. otStart is taken as is rather than being combined with shiftStart.
	public void updateShiftFields(ShiftEventView shiftView) {
		// Takes shiftStart from the view as is. A null shiftView throws NullPointerException on
		// this first call.
		shiftStart = shiftView.getShiftStart();
		// Assigned directly without a cast, so a null span in the view is copied as null.
		shiftSpanSeconds = shiftView.getShiftSpanSeconds();
	    workHours = shiftView.getWorkHours();
	    // The view's own isOtEnabled flag picks the branch, whereas the Task overload reads
	    // isRestrictOT.
	    isOtEnabled = shiftView.isOtEnabled();
	    if(isOtEnabled){
	        // Example: a view with overtime on and an otStart of 18:00 gives otStart 18:00 here
	        // whatever shiftStart holds, because no combining takes place.
	        otStart = shiftView.getOtStart();
	        otSpanSeconds = shiftView.getOtSpanSeconds();
	    } else {
	        otStart = null;
	        otSpanSeconds = -1L;
	    }
	    // The limit is handled the same way as overtime: the flag is set first, then either the
	    // cap or -1 follows.
	    isLimitOT = shiftView.isLimitOT();
	    if(isLimitOT){
	    	maxOT = shiftView.getMaxOT();
	    } else {
	    	maxOT = -1L;
	    }

	    // Writes the field directly instead of calling setBreakTime, which has the same effect.
	    // actualBreaktime and totalBreaktime keep their values.
	    breakTime = shiftView.getBreakTime();
	}
	
	// Copies shift settings from another event. The sentinel rules are applied again instead of
	// copying otStart, otSpanSeconds and maxOT unconditionally. A source with overtime or the
	// limit disabled therefore yields null and -1 here, whatever those fields held on the source.
	public void updateShiftFields(Eventlog sampleLog) {
		// A null sampleLog throws NullPointerException here. Passing this instance itself is
		// allowed and reapplies the marker rules to its own fields: with isOtEnabled false it
		// clears otStart and sets otSpanSeconds to -1.
		shiftStart = sampleLog.getShiftStart();
		shiftSpanSeconds = sampleLog.getShiftSpanSeconds();
	    workHours = sampleLog.getWorkHours();
	    // Reads the other instance's private field directly, which Java allows within the same
	    // class. The value read is the same one sampleLog.isOtEnabled() would return.
	    isOtEnabled = sampleLog.isOtEnabled;
	    if(isOtEnabled){
	        otStart = sampleLog.getOtStart();
	        otSpanSeconds = sampleLog.getOtSpanSeconds();
	    } else {
	        otStart = null;
	        otSpanSeconds = -1L;
	    }
	    isLimitOT = sampleLog.isLimitOT;
	    if(isLimitOT){
	    	maxOT = sampleLog.getMaxOT();
	    } else {
	    	maxOT = -1L;
	    }

	    // Copies only the planned break string. The source's actualBreaktime and totalBreaktime
	    // are not copied, because updateActualBreakTime derives them from this event's own time.
	    breakTime = sampleLog.getBreakTime();
	}

	// Null on a new instance until an updateShiftFields overload or setShiftSpanSeconds runs.
	public Long getShiftSpanSeconds() {
		return shiftSpanSeconds;
	}

	// Sets the span alone; workHours and the overtime fields keep their values.
	public void setShiftSpanSeconds(Long shiftSpanSeconds) {
		this.shiftSpanSeconds = shiftSpanSeconds;
	}

	// Returns null both when overtime is off and on a new instance, where isOtEnabled is also
	// false, so the two cases look the same from outside.
	public Date getOtStart() {
		return otStart;
	}

	// Assigns the value directly without checking isOtEnabled, so the flag and this value can
	// disagree until an updateShiftFields overload runs again.
	public void setOtStart(Date aotStart) {
		this.otStart = aotStart;
	}

	// Returns -1 after an updateShiftFields overload ran with overtime off, and null on a new
	// instance.
	public Long getOtSpanSeconds() {
		return otSpanSeconds;
	}

	// Like setOtStart, this bypasses the -1 rule tied to isOtEnabled.
	public void setOtSpanSeconds(Long otSpanSeconds) {
		this.otSpanSeconds = otSpanSeconds;
	}
	
	public boolean isLimitOT() {
		return isLimitOT;
	}

	// Changing the flag here leaves maxOT as it is. Only the updateShiftFields overloads set maxOT
	// to -1 when the limit is off.
	public void setLimitOT(boolean isLimitOT) {
		this.isLimitOT = isLimitOT;
	}

	// Besides the -1 marker, this is null on a new instance before any shift settings have been
	// copied.
	public Long getMaxOT() {
		return maxOT;
	}

	// Stores the cap as given, whatever isLimitOT holds.
	public void setMaxOT(Long maxOT) {
		this.maxOT = maxOT;
	}

	// Assigns only workHours; shiftSpanSeconds and the overtime fields stay as they were.
	public void setWorkHours(Long workHours) {
		this.workHours = workHours;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public PhysicalLocation getLocation() {
		return location;
	}

	public void setLocation(PhysicalLocation location) {
		this.location = location;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}

	// Accepts null, which replaces the NOT_AVAILABLE default and is stored as a null column.
	public void setLocationSource(LocationSource locationSource) {
		this.locationSource = locationSource;
	}

	// The JsonIgnore on the field also covers this getter, because Jackson merges the annotations
	// of a property's field and accessors. The link is therefore reachable only from Java code.
	public Eventlog getNextEvent() {
		return nextEvent;
	}

	// Sets only this side of the link. The other event is not changed, and the next_event column
	// is written when this entity is flushed.
	public void setNextEvent(Eventlog nextEvent) {
		this.nextEvent = nextEvent;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
	
	public Person getPerson() {
		return person;
	}
	
	public void setPerson(Person person) {
		this.person = person;
	}

	// Null until the entity is persisted and the provider assigns an id.
	public Long getEventId() {
		return eventId;
	}

	// Changing the id changes the results of equals and hashCode for this instance.
	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public Date getShiftStart() {
		return shiftStart;
	}

	// Does not recompute otStart, which the Task overload derived from the previous shiftStart.
	public void setShiftStart(Date shiftStart) {
		this.shiftStart = shiftStart;
	}

	public boolean isDeleted() {
		return deleted;
	}

	// Only changes the is_deleted value. The row stays in the table, so reads return it unless a
	// query filters on the flag.
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Eventlog getChangedFrom() {
		return changedFrom;
	}

	// Sets only this side of the one-to-one link; the referenced event is not changed.
	public void setChangedFrom(Eventlog changedFrom) {
		this.changedFrom = changedFrom;
	}
	
	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
	
	public Task getTask() {
		return this.task;
	}

	public Long getWorkHours() {
		return workHours;
	}

	public boolean isOtEnabled() {
		return isOtEnabled;
	}

	// Changes the flag only. otStart and otSpanSeconds keep their values, so turning overtime off
	// here does not produce the null and -1 that the updateShiftFields overloads write.
	public void setOtEnabled(boolean isOtEnabled) {
		this.isOtEnabled = isOtEnabled;
	}

	// Equality rests on the database id alone; all other fields are ignored. An argument whose id
	// is null is never equal to anything. A null argument fails the instanceof test and yields
	// false.
	@Override
	public boolean equals(Object eventlogObj) {
		// instanceof also accepts subclasses of Eventlog. The argument's id is read through
		// getEventId rather than through its field.
		if (eventlogObj instanceof Eventlog) {
			Eventlog eventlog = (Eventlog)eventlogObj;
			// Example: ids 42 and 42 give true. An argument with id 42 compared against this event
			// with a null id gives false, because Long.equals(null) is false.
			return eventlog.getEventId() != null && eventlog.getEventId().equals(eventId);
		}
		
		return false;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public EventOrigin getEventOrigin() {
		return eventOrigin;
	}

	// Accepts null, which replaces the ONLINE default. EventLogViewMapping1 reads the stored
	// origin back from event_origin as a Long.
	public void setEventOrigin(EventOrigin eventOrigin) {
		this.eventOrigin = eventOrigin;
	}

	public UserGroup getDeviceGroup() {
		return deviceGroup;
	}

	public void setDeviceGroup(UserGroup deviceGroup) {
		this.deviceGroup = deviceGroup;
	}
	
	public Application getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(Application applicationType) {
		this.applicationType = applicationType;
	}

	public DeviceMode getDeviceMode() {
		return deviceMode;
	}

	public void setDeviceMode(DeviceMode deviceMode) {
		this.deviceMode = deviceMode;
	}
	
	public UserGroup getRestrictionGroup() {
		return restrictionGroup;
	}

	public void setRestrictionGroup(UserGroup restrictionGroup) {
		this.restrictionGroup = restrictionGroup;
	}

	public CustomData getCustomData() {
		return customData;
	}

	// Replaces the link only. The previously linked CustomData row is not removed, because the
	// mapping declares no cascade or orphan removal.
	public void setCustomData(CustomData customData) {
		this.customData = customData;
	}

	// Null on a new instance, because the field has no initial set, and loaded lazily on an
	// instance read from the database.
	public Set<EventIdData> getEventIdData() {
		return eventIdData;
	}

	public void setEventIdData(Set<EventIdData> eventIdData) {
		this.eventIdData = eventIdData;
	}

	public MaxOTStatus getMaxOTStatus() {
		return maxOTStatus;
	}

	// None of the updateShiftFields overloads touch this status, so recopying shift settings
	// leaves an earlier APPROVED or REJECTED value in place.
	public void setMaxOTStatus(MaxOTStatus maxOTStatus) {
		this.maxOTStatus = maxOTStatus;
	}

	public EventTypeSource getEventTypeSource() {
		return eventTypeSource;
	}

	public void setEventTypeSource(EventTypeSource eventTypeSource) {
		this.eventTypeSource = eventTypeSource;
	}

	// Must stay consistent with equals, which also uses only eventId. All instances without an id
	// hash to -1, and the value changes once an id is generated. An instance placed in a
	// hash-based set before it is persisted may not be found under its new hash afterwards.
	@Override
	public int hashCode() {
		// Example: eventId 42 hashes to 42, and an id of 2^32, which is 4294967296, folds to 1,
		// because Long.hashCode XORs the upper and lower 32 bits.
		return eventId != null ? eventId.hashCode() : -1;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getEditorRole() {
		return editorRole;
	}

	public void setEditorRole(String editorRole) {
		this.editorRole = editorRole;
	}

	/**
	 * @return the matchingDetails
	 */
	public Set<MatchingDetails> getMatchingDetails() {
		// Null on a new instance and loaded lazily otherwise, the same as getEventIdData.
		return matchingDetails;
	}

	/**
	 * @param matchingDetails
	 *            the matchingDetails to set
	 */
	public void setMatchingDetails(Set<MatchingDetails> matchingDetails) {
		this.matchingDetails = matchingDetails;
	}

	/**
	 * @return the falseMatch
	 */
	public boolean isFalseMatch() {
		// falseMatch is a nullable Boolean column. A null loaded from the column reads as false
		// instead of failing on unboxing.
		return falseMatch != null && falseMatch;
	}

	/**
	 * @param falseMatch
	 *            the falseMatch to set
	 */
	public void setFalseMatch(boolean falseMatch) {
		// Takes a primitive, so this setter cannot store null. A null can only come from a loaded
		// row.
		this.falseMatch = falseMatch;
	}

	public Integer getFaceMaskConfidence() {
		return faceMaskConfidence;
	}

	public void setFaceMaskConfidence(Integer faceMaskConfidence) {
		this.faceMaskConfidence = faceMaskConfidence;
	}
	
	public String getSensorData() {
		return sensorData;
	}

	public void setSensorData(String sensorData) {
		this.sensorData = sensorData;
	}

	// Returns the stored array itself, so changes the caller makes to it show through on this
	// event.
	public byte[] getThumbnail() {
		return thumbnail;
	}

	// Keeps the caller's array reference. The value lives only in memory, as noted at the field.
	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public VisitAppointment getVisitAppointment() {
		return visitAppointment;
	}

	public void setVisitAppointment(VisitAppointment visitAppointment) {
		this.visitAppointment = visitAppointment;
	}

	// updateActualBreakTime reads this value from the event passed to it as checkin, not from the
	// event being updated.
	public String getBreakTime() {
		return breakTime;
	}
	// Assigns the planned break string only; actualBreaktime and totalBreaktime are recomputed
	// only by updateActualBreakTime.
	public void setBreakTime(String breakTime) {
		this.breakTime = breakTime;
	}

	public String getActualBreaktime() {
		return actualBreaktime;
	}

	// Sets the text only; totalBreaktime is not recomputed from it.
	public void setActualBreaktime(String actualBreaktime) {
		this.actualBreaktime = actualBreaktime;
	}

	public Long getTotalBreaktime() {
		return totalBreaktime;
	}

	// Sets the total alone, so it may stop matching actualBreaktime until updateActualBreakTime
	// runs again.
	public void setTotalBreaktime(Long totalBreaktime) {
		this.totalBreaktime = totalBreaktime;
	}
}
