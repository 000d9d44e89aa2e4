/*
 * Holds one person's attendance summary for a period and a task, for the report API. Each
 * constructor hands the person fields to NCheckPersonView, copies the counts and task fields, and
 * turns the task's custom-data JSON text into a string map. One constructor takes the period as a
 * Date. The other parses it from text. Most counters are marked @JsonIgnore, so only the period,
 * the task name and the task custom data are added to the person fields in Jackson output.
 */
package com.pelnenor.ncheck.bo.view.report.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NCheckAbsentView extends NCheckPersonView {

	private final static String TAG = NCheckAbsentView.class.getSimpleName();

	/**
	 * Start of the reported period; it is null when the text form is null, empty or fails to
	 * parse.
	 */
	private Date period;

	/**
	 * These counters and taskId are kept out of Jackson output but stay readable through their
	 * getters.
	 */
	@JsonIgnore
	private Long rosterItemCount;

	@JsonIgnore
	private Long eventCount;

	@JsonIgnore
	private Long minLateCount;

	@JsonIgnore
	private Long maxLateCount;

	@JsonIgnore
	private Long notAttendedRosterCount;

	@JsonIgnore
	private Long attendedRosterCount;

	@JsonIgnore
	private Long notAttendedNoRosterCount;

	@JsonIgnore
	private Long attendedNoRosterCount;

	@JsonIgnore
	private Long taskId;
	private String taskName;
	/**
	 * Null when no task custom data was given; otherwise a flat map, possibly empty, of the JSON's
	 * top-level keys.
	 */
	private Map<String, String> customDataTask;

	/**
	 * Uses the period Date as given; the person fields and their custom data go through the
	 * NCheckPersonView constructor.
	 */
	public NCheckAbsentView(Date period_start, Date period_end, Long ri_count, Long event_count,
							Long min_late_count, Long max_late_count, Long not_attended_roster_count, Long attended_roster_count,
							Long not_attended_no_roster_count, Long attended_no_roster_count, Long person_id, String employee_code,
							String first_name, String last_name, String customdata, Long task_id, String task_name, String customdata_task) {

		super(employee_code, first_name, last_name, customdata);

		this.period = period_start;
		this.rosterItemCount = ri_count;
		this.eventCount = event_count;
		this.minLateCount = min_late_count;
		this.maxLateCount = max_late_count;
		this.notAttendedRosterCount = not_attended_roster_count;
		this.attendedRosterCount = attended_roster_count;
		this.notAttendedNoRosterCount = not_attended_no_roster_count;
		this.attendedNoRosterCount = attended_no_roster_count;

		this.taskId = task_id;
		this.taskName = task_name;

		// Without custom data the map stays null rather than empty, so readers must check for
		// null.
		if (customdata_task != null) {
			Map<String, String> map = new HashMap<>();
			try {
				//do the conversion.
				JSONObject json = new JSONObject(customdata_task);

				// Each top-level key becomes a string entry: a JSON null gives a null value, and
				// any other value is stored as its toString form, so {"a":1,"b":null,"c":{"d":2}}
				// gives a="1", b=null and c={"d":2} as text.
				for(Iterator iterator = json.keys(); iterator.hasNext();) {

					String key = iterator.next().toString();
					String value = !json.isNull(key) ? json.get(key).toString() : null;

					map.put(key, value);
				}

			} catch (JSONException e) {
				// A parse failure is logged but not thrown, and the map that is still assigned
				// below keeps any entries added before the failure.
				LoggerUtil.logError(TAG, "Custom data parsing failed", e);
			}

			this.customDataTask = map;
		}
	}

	/**
	 * Same as the Date constructor, except that the period arrives as text in DateUtil's YMD
	 * format.
	 */
	public NCheckAbsentView(String period_start, String period_end, Long ri_count, Long event_count,
							Long min_late_count, Long max_late_count, Long not_attended_roster_count, Long attended_roster_count,
							Long not_attended_no_roster_count, Long attended_no_roster_count, Long person_id, String employee_code,
							String first_name, String last_name, String customdata, Long task_id, String task_name, String customdata_task) {

		super(employee_code, first_name, last_name, customdata);

		try {
			// The empty check keeps "" from reaching the parser and gives null for both null and
			// empty input.
			this.period = (period_start != null && !period_start.isEmpty()) ?
					DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, period_start) : null;
		} catch (ParseException e) {
			// A bad date only logs, so the object is still built with a null period.
			LoggerUtil.logError(TAG, "Invalid date format", e);
		}

		this.rosterItemCount = ri_count;
		this.eventCount = event_count;
		this.minLateCount = min_late_count;
		this.maxLateCount = max_late_count;
		this.notAttendedRosterCount = not_attended_roster_count;
		this.attendedRosterCount = attended_roster_count;
		this.notAttendedNoRosterCount = not_attended_no_roster_count;
		this.attendedNoRosterCount = attended_no_roster_count;

		this.taskId = task_id;
		this.taskName = task_name;

		if (customdata_task != null) {
			Map<String, String> map = new HashMap<>();
			try {
				//do the conversion.
				JSONObject json = new JSONObject(customdata_task);

				for(Iterator iterator = json.keys(); iterator.hasNext();) {

					String key = iterator.next().toString();
					String value = !json.isNull(key) ? json.get(key).toString() : null;

					map.put(key, value);
				}

			} catch (JSONException e) {
				LoggerUtil.logError(TAG, "Custom data parsing failed", e);
			}

			this.customDataTask = map;
		}
	}

	public Date getPeriod() {
		return period;
	}

	/**
	 * Formats with a different pattern (YMD_HMSS_FORMAT2) from the one used to parse the text
	 * constructor's input.
	 */
	public String getPeriodString() {
		return DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, this.period);
	}

	public Long getRosterItemCount() {
		return rosterItemCount;
	}

	public Long getEventCount() {
		return eventCount;
	}

	public Long getMinLateCount() {
		return minLateCount;
	}

	public Long getMaxLateCount() {
		return maxLateCount;
	}

	public Long getNotAttendedRosterCount() {
		return notAttendedRosterCount;
	}

	public Long getAttendedRosterCount() {
		return attendedRosterCount;
	}

	public Long getNotAttendedNoRosterCount() {
		return notAttendedNoRosterCount;
	}

	public Long getAttendedNoRosterCount() {
		return attendedNoRosterCount;
	}

	public Long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public Map<String, String> getCustomDataTask() {
		return customDataTask;
	}
}
