/*
 * After the context refreshes, shuts the application down if initialization or licensing reported
 * anything but SUCCESS, otherwise logs success. The bean exists only when
 * OnpromisesOrEnterpriseCondition matches, and it reads the statuses InitService and
 * LicensingService set during their own startup; ApplicationStatus is the two-value result both
 * report.
 */
package com.pelnenor.ncheck.component;

import com.pelnenor.ncheck.config.OnpromisesOrEnterpriseCondition;
import com.pelnenor.ncheck.service.InitService;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Conditional(OnpromisesOrEnterpriseCondition.class)
public class OnPremiseApplicationStatusListener {

    public enum ApplicationStatus {
        SUCCESS, FAILED
    }
    
    private static final String TAG = OnPremiseApplicationStatusListener.class.getSimpleName();
    
    @Autowired
    private InitService initService;
    
    @Autowired
    private LicensingService licensingService;
    
    @Autowired
    private ApplicationContext appContext;

    @EventListener
    public void handleContextRefresh(ContextRefreshedEvent event) {
        // The exit code is 0 even on failure, and the licensing check below still runs after this
        // exit call.
        if (initService.getStatus() != ApplicationStatus.SUCCESS) {
            SpringApplication.exit(appContext, () -> 0);
        }
        
        // The success message is logged only when licensing succeeded, regardless of the
        // initialization check above.
        if (licensingService.getStatus() != ApplicationStatus.SUCCESS) {
            SpringApplication.exit(appContext, () -> 0);
        } else {
            LoggerUtil.log(TAG, "Application successfully initialized");
        }
    }
    
}
