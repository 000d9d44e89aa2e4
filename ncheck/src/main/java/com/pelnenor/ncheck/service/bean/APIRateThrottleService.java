/*
 * Rate-limits API calls per Customer with bucket4j token buckets kept in memory. tryConsumeAPI
 * returns true at once for standalone deployments and for customers not on a free plan at the
 * current date. Other customers get a bucket created lazily on their first call and reused from
 * the map, and each call takes one token.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.util.DeploymentType;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Refill;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class APIRateThrottleService {

    private static final Logger LOGGER = LogManager.getLogger(APIRateThrottleService.class);
    /**
     * Each bucket holds 7 tokens and Refill.intervally adds all 7 back at once every minute, so a
     * free-plan customer can make 7 calls and the 8th call in that minute is refused.
     */
    private static final int BUCKET_CAPACITY = 7;
    private static final int BUCKET_FILL = 7;

    @Value("${application.instance}")
    private DeploymentType deploymentType;

    /**
     * Entries are added but not removed in this class, and they are keyed by Customer, so two
     * Customer objects share a bucket only if equals and hashCode say they match.
     */
    private final Map<Customer, Bucket> cache = new ConcurrentHashMap<>();

    @Autowired
    private CustomerPlanService customerPlanService;

    public boolean tryConsumeAPI(Customer customer) {

        // Only customers on the free plan of a hosted deployment are throttled
        if (deploymentType.isStandalone() || !customerPlanService.isFreePlan(customer, new Date()))
            return true;

        // The check and the insert are not atomic: two threads may each build a bucket, but
        // putIfAbsent keeps the first one, and the get below reads whichever is stored.
        if (!cache.containsKey(customer)) {
            Bandwidth limit;
            limit = Bandwidth.classic(BUCKET_CAPACITY, Refill.intervally(BUCKET_FILL, Duration.ofMinutes(1)));
            Bucket bucket = Bucket.builder().addLimit(limit).build();
            cache.putIfAbsent(customer, bucket);
        }

        boolean allowed = cache.get(customer).tryConsume(1);
        if (!allowed)
            LOGGER.warn("Too many requests from customer : {}", customer.getCustomerId());

        return allowed;
    }
}
