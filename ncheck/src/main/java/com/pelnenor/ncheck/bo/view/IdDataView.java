package com.pelnenor.ncheck.bo.view;

/**
 * This view class contains one piece of identification data sent as JSON by a client: its
 * subtype together with the raw data and the template bytes (Base64 text in JSON).
 */
public class IdDataView {

	private IdDataSubType idDataSubType;
	private byte[] rawData;
	private byte[] templateData;

	public IdDataSubType getIdDataSubType() {
		return idDataSubType;
	}

	public void setIdDataSubType(IdDataSubType idDataSubType) {
		this.idDataSubType = idDataSubType;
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
