/*
 * Implements HostInstanceService with fixed answers and is registered as a Spring bean only when
 * the property application.instance equals ALIBABA. The status and alarm queries each return a new
 * empty list, and the RDS query returns a newly constructed RDSStatistics. The instance ID is a
 * constant, the instance always reports itself as the lead, and every captcha response is
 * accepted, including null.
 */
package com.pelnenor.ncheck.service.bean;

import com.amazonaws.services.cloudwatch.model.AlarmHistoryItem;
import com.amazonaws.services.ec2.model.InstanceStatus;
import com.pelnenor.ncheck.bo.view.RDSStatistics;
import com.pelnenor.ncheck.service.HostInstanceService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Mocked Alibaba Service Bean
 */
@Service
@ConditionalOnProperty(name = "application.instance", havingValue = "ALIBABA")
public class AlibabaInstanceServiceBean implements HostInstanceService {

    private static final String INSTANCE_ID = "STANDALONE";

    @Override
    public List<InstanceStatus> getInstanceStatuses() {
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
        // Delegating to getInstanceId keeps the lead ID identical to this instance's own ID, which
        // matches isLeadInstance always returning true.
        return getInstanceId();
    }

    @Override
    public List<AlarmHistoryItem> getAlarmsTriggered() {
        return new ArrayList<>();
    }

    @Override
    public boolean validateCaptchaResponse(String response) {
        return true;
    }
}
