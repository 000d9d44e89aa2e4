/*
 * Host instance service for deployments that match OnpromisesOrEnterpriseCondition. It reports one
 * fixed instance id, always as the lead, with empty statuses, alarms and statistics.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.view.RDSStatistics;
import com.pelnenor.ncheck.config.OnpromisesOrEnterpriseCondition;
import com.pelnenor.ncheck.service.HostInstanceService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(value = OnpromisesOrEnterpriseCondition.class)
public class LocalHostServiceBean implements HostInstanceService {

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
        // This instance always reports itself as lead, so work gated on leadership always runs
        // here.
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
        // Every response is accepted, including null, without any check.
        return true;
    }
    

}
