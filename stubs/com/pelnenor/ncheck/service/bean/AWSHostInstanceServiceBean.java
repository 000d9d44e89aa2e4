/*
 * Stand-in for the AWS cloud host (the EC2 fleet, its CloudWatch alarms and the RDS database) that
 * the AWS deployment asks through HostInstanceService. This machine has no such host: the stand-in
 * is one instance, always the lead, with no alarms, an empty RDS view, and it accepts the captcha.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.view.RDSStatistics;
import com.pelnenor.ncheck.service.HostInstanceService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "application.instance", havingValue = "AWS")
public class AWSHostInstanceServiceBean implements HostInstanceService {

	private static final String INSTANCE_ID = "STANDALONE";

	@Override
	public List<Object> getInstanceStatuses() {
		return new ArrayList<>();
	}

	@Override
	public RDSStatistics getRDSStatus() {
		return new RDSStatistics();
	}

	@Override
	public String getInstanceId() {
		return INSTANCE_ID;
	}

	@Override
	public boolean isLeadInstance() {
		return true;
	}

	@Override
	public String getLeadInstanceId() {
		return getInstanceId();
	}

	@Override
	public List<Object> getAlarmsTriggered() {
		return new ArrayList<>();
	}

	@Override
	public boolean validateCaptchaResponse(String response) {
		return true;
	}
}
