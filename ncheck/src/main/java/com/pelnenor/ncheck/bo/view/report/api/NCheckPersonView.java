/*
 * Carries a person's employee code, names and custom data for the report API. The string-based
 * constructor keeps the raw custom-data JSON and also parses it into a flat string map. The other
 * copies the values from a PersonView. Subclasses call the string constructor to fill these shared
 * fields.
 */
package com.pelnenor.ncheck.bo.view.report.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.report.BaseReportView;
import com.pelnenor.ncheck.bo.view.report.PersonView;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NCheckPersonView extends BaseReportView {

	private final static String TAG = NCheckPersonView.class.getSimpleName();

	private String employeeCode;
	private String firstName;
	private String lastName;
	/**
	 * Raw custom-data text, kept out of Jackson output; the map form below is what gets
	 * serialized.
	 */
	@JsonIgnore
	private String customDataJson;

	private Map<String, String> customdata;

	/**
	 * Takes the map from the PersonView as is and never sets customDataJson, so it stays null on
	 * this path.
	 */
	public NCheckPersonView(PersonView personView) {
		this.employeeCode = personView.getEmployeeCode();
		this.firstName = personView.getFirstName();
		this.lastName = personView.getLastName();
		this.customdata = personView.getCustomdata();
	}


	public NCheckPersonView(String employee_code, String first_name, String last_name, String customdata) {

		this.employeeCode = employee_code;
		this.firstName = first_name;
		this.lastName = last_name;

		// Parses top-level keys the same way as the task data in NCheckAbsentView: a JSON null
		// becomes a null value and anything else becomes its toString form; on a JSONException the
		// error is logged and any partial map is kept.
		if (customdata != null) {
			this.customDataJson = customdata;
			Map<String, String> map = new HashMap<>();
			try {
				//do the conversion.
				JSONObject json = new JSONObject(customdata);

				for(Iterator iterator = json.keys(); iterator.hasNext();) {

					String key = iterator.next().toString();
					String value = !json.isNull(key) ? json.get(key).toString() : null;

					map.put(key, value);
				}

			} catch (JSONException e) {
				LoggerUtil.logError(TAG, "Custom data parsing failed", e);
			}

			this.customdata = map;
		} else {
			// A null input gives "{}" as the raw text but leaves the customdata map null.
			this.customDataJson = "{}";
		}
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Map<String, String> getCustomdata() {
		return this.customdata;
	}

	public String getCustomDataJson() {
		return this.customDataJson;
	}
}
