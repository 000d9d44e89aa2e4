/*
 * Holds AWS monitoring results for a database. It keeps a list of CloudWatch Datapoint values as
 * the connection series and an RDS DescribeDBInstancesResult for the instance status. The setters
 * store these library objects by reference.
 */
package com.pelnenor.ncheck.bo.view;

import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;

import java.util.List;

public class RDSStatistics {

	private List<Datapoint> numberOfConnections;

	private DescribeDBInstancesResult dbInstanceStatus;

	public List<Datapoint> getNumberOfConnections() {
		return numberOfConnections;
	}

	public void setNumberOfConnections(List<Datapoint> numberOfConnections) {
		this.numberOfConnections = numberOfConnections;
	}

	public DescribeDBInstancesResult getDbInstanceStatus() {
		return dbInstanceStatus;
	}

	public void setDbInstanceStatus(DescribeDBInstancesResult dbInstanceStatus) {
		this.dbInstanceStatus = dbInstanceStatus;
	}
}
