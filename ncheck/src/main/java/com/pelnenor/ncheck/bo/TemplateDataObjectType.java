/*
 * Kinds of object a TemplateData row can belong to, stored by name.
 */
package com.pelnenor.ncheck.bo;

public enum TemplateDataObjectType {
	ROSTER_ITEM,
	APPOINTMENT,
	VISIT_JOB
}
