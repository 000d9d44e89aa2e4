/*
 * Holds one event together with its identification data: employee code, event time and time zone,
 * event type, id data sub type, peripheral and device codes, optional image and template bytes,
 * and an internal data id. It is built either empty, for deserialization and filling through
 * setters, or from eight raw values. In the second case the constructor turns the time string, the
 * numeric event type and the sub type name into their typed forms.
 */
package com.pelnenor.ncheck.bo.view;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

public class EventIdDataSyncView {

    private String empCode;
    private Date eventTime;
    private long eventTimezone;
    private EventType eventType;
    private IdDataSubType idDataSubType;
    private String peripheralCode;
    private String deviceCode;
    private byte[] imageData;
    private byte[] templateData;
    /**
     * Jackson ignores this field when reading and writing JSON, so dataId gets its value only from
     * the eight-value constructor or setDataId.
     */
    @JsonIgnore
    private long dataId;
    
    /**
     * Empty constructor for deserialization
     */
    public EventIdDataSyncView() {
		super();
	}

	public EventIdDataSyncView(long data_id, String employee_code, String event_time, long event_time_zone, 
    		long event_type, String id_data_sub_type, String peripheral_code, String device_code) {
		super();
		this.dataId = data_id;
		this.empCode = employee_code;
		
		try {
			// A null time string gives a null eventTime; a string that does not match
			// YMD_HMSS_FORMAT2 prints the stack trace and also leaves eventTime null, while the
			// rest of the object is still built.
			this.eventTime = (event_time != null) ? DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, event_time) : null;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		this.eventTimezone = event_time_zone;
		this.eventType = EventType.getEventType(event_type);
		// The sub type string is passed unchanged to IdDataSubType.valueOf, so it must name a
		// value of that type exactly.
		this.idDataSubType = IdDataSubType.valueOf(id_data_sub_type);
		this.peripheralCode = peripheral_code;
		this.deviceCode = device_code;
	}


    public String getEmpCode() {
        return empCode;
    }

    public void setEmpCode(String empCode) {
        this.empCode = empCode;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public long getEventTimezone() {
        return eventTimezone;
    }

    public void setEventTimezone(long eventTimezone) {
        this.eventTimezone = eventTimezone;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public IdDataSubType getIdDataSubType() {
        return idDataSubType;
    }

    public void setIdDataSubType(IdDataSubType idDataSubType) {
        this.idDataSubType = idDataSubType;
    }

    /**
     * The eight-value constructor fills neither byte array, so both stay null until their setters
     * are called.
     */
    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public void setTemplateData(byte[] templateData) {
        this.templateData = templateData;
    }

	public String getPeripheralCode() {
		return peripheralCode;
	}

	public void setPeripheralCode(String peripheralCode) {
		this.peripheralCode = peripheralCode;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }
}
