/*
 * Names each kind of identification data and groups it under a coarser IdDataType. It also maps
 * the biometric and secret kinds to and from BiometricType.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.BiometricType;

public enum IdDataSubType {

	USER_ID(IdDataType.ID),
	BARCODE(IdDataType.ID),
	RFID(IdDataType.ID),

	FACE(IdDataType.BIOMETRIC), 
	FINGER(IdDataType.BIOMETRIC), 
	IRIS(IdDataType.BIOMETRIC), 

	SECRET(IdDataType.SECRET);

	private IdDataType idType;

	IdDataSubType(IdDataType eventDataType) {
		this.idType = eventDataType;
	}

	public IdDataType getIdType() {
		return idType;
	}

	/**
	 * USER_ID, BARCODE and RFID have no BiometricType counterpart, so they fall out of the switch
	 * and yield null. A null argument throws.
	 */
	public static BiometricType getBiometricType(IdDataSubType type) {
		switch (type) {
			case FACE:
				return BiometricType.face;
			case FINGER:
				return BiometricType.finger;
			case IRIS:
				return BiometricType.iris;
			case SECRET:
				return BiometricType.secret;
		}
		return null;
	}

	/**
	 * Inverse of getBiometricType: any unlisted constant yields null, and a null argument throws.
	 */
	public static IdDataSubType getRegisterEventDataSubType(BiometricType type) {
		switch (type) {
			case face:
				return FACE;
			case finger:
				return FINGER;
			case iris:
				return IRIS;
			case secret:
				return SECRET;
		}
		return null;

	}

}
