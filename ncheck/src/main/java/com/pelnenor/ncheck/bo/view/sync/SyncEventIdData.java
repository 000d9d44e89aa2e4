/*
 * Mutable holder used in sync that pairs an event log with the peripheral, the ID-data subtype and
 * the raw and template byte data for one identification. Callers fill it through setters in any
 * order, and nothing here checks that the fields agree with one another.
 */
package com.pelnenor.ncheck.bo.view.sync;

import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.view.IdDataSubType;

public class SyncEventIdData {

	private Eventlog eventlog;
	/**
	 * Starts at -1 until a reference is set.
	 */
	private long eventIdReference = -1l;
	private Peripheral peripheral;
	private IdDataSubType idDataSubType;
	private byte[] rawData;
	private byte[] templateData;

	public Eventlog getEventlog() {
		return eventlog;
	}

	public void setEventlog(Eventlog eventlog) {
		this.eventlog = eventlog;
	}

	public Peripheral getPeripheral() {
		return peripheral;
	}

	public void setPeripheral(Peripheral peripheral) {
		this.peripheral = peripheral;
	}

	public IdDataSubType getIdDataSubType() {
		return idDataSubType;
	}

	public void setIdDataSubType(IdDataSubType idDataSubType) {
		this.idDataSubType = idDataSubType;
	}

	public byte[] getRawData() {
		return rawData;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show through getRawData;
	 * the same holds for the template data.
	 */
	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	public byte[] getTemplateData() {
		return templateData;
	}

	public void setTemplateData(byte[] templateData) {
		this.templateData = templateData;
	}

	public long getEventIdReference() {
		return eventIdReference;
	}

	public void setEventIdReference(long eventIdReference) {
		this.eventIdReference = eventIdReference;
	}
}
