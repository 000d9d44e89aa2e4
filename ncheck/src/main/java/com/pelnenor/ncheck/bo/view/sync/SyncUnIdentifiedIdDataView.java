package com.pelnenor.ncheck.bo.view.sync;

import com.pelnenor.ncheck.bo.view.IdDataSubType;

/**
 * Sync record for one piece of ID data of an unidentified event: the code of the peripheral that
 * captured it, its subtype, its string data and its raw and template bytes. Raw and template data
 * may both be null.
 */
public class SyncUnIdentifiedIdDataView {

	private String peripheralCode;
	private IdDataSubType idDataSubType;
	private String strData;
	private byte[] rawData;
	private byte[] templateData;

	public String getPeripheralCode() {
		return peripheralCode;
	}

	public void setPeripheralCode(String peripheralCode) {
		this.peripheralCode = peripheralCode;
	}

	public IdDataSubType getIdDataSubType() {
		return idDataSubType;
	}

	public void setIdDataSubType(IdDataSubType idDataSubType) {
		this.idDataSubType = idDataSubType;
	}

	public String getStrData() {
		return strData;
	}

	public void setStrData(String strData) {
		this.strData = strData;
	}

	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	public byte[] getTemplateData() {
		return templateData;
	}

	public void setTemplateData(byte[] templateData) {
		this.templateData = templateData;
	}

}
