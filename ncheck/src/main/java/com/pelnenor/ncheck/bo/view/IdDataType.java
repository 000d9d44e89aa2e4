/*
 * The coarse categories under which each IdDataSubType is grouped.
 */
package com.pelnenor.ncheck.bo.view;

public enum IdDataType {

	ID,
	BIOMETRIC,
	SECRET;
}
