/*
 * Stand-in for the AWS cloud host (the EC2 fleet, its CloudWatch alarms and the RDS database) that
 * the AWS deployment asks through HostInstanceService. This machine has no such host: the stand-in
 * answers as the ALIBABA deployment's bean does, one instance, always the lead, with no alarms, an
 * empty RDS view, and it accepts the captcha.
 */
package com.pelnenor.ncheck.service.bean;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "application.instance", havingValue = "AWS")
public class AWSHostInstanceServiceBean extends AlibabaInstanceServiceBean {
}
