/*
 * Maps cloud_date_table, whose single column is a Date primary key; rows are built through the
 * constructor and read only through getCloudDate.
 */
package com.pelnenor.ncheck.bo.internal;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "cloud_date_table")
public class CloudDateTable {
	@Id
	Date cloudDate;

	public CloudDateTable(Date cloudDate) {
		this.cloudDate = cloudDate;
	}

	public CloudDateTable() {
	}

	public Date getCloudDate() {
		return cloudDate;
	}
}
