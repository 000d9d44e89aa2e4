/*
 * Maps boolean_table, whose only column is a Boolean primary key, so it holds at most one row per
 * value.
 */
package com.pelnenor.ncheck.bo.internal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "boolean_table")
public class BooleanTable {
	@Id
	Boolean value;

	public BooleanTable(boolean value) {
		this.value = value;
	}

	public BooleanTable() {
	}


}
