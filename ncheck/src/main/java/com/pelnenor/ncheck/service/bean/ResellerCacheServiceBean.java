/*
 * Caches resellers by domain name in one map shared across the process, and clears that map on
 * request or asks other instances to do so. getDomainReseller returns null on standalone
 * deployments; otherwise it answers from the map or loads from the repository and stores the
 * result. updateResellerCache has two paths. A root call with Kafka enabled only publishes a
 * CacheObject to "cache-topic" and leaves the local map as it is. Any other call clears the map.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.repository.ResellerRepository;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.ResellerCacheService;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.CacheObject;
import com.pelnenor.ncheck.util.DeploymentType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ResellerCacheServiceBean implements ResellerCacheService {

    private static final Logger LOGGER = LogManager.getLogger(ResellerCacheServiceBean.class);

    @Value("${application.instance}")
    private DeploymentType deploymentType;

    @Value("${kafka.enable}")
    private boolean isKafkaEnabled;

    @Qualifier("kafkaTemplateCloud")
    @Autowired
    private KafkaTemplate<String, CacheObject> kafkaTemplateCloud;

    /**
     * The map is static, so every bean instance in the JVM shares it, and the synchronized wrapper
     * makes each single call thread-safe.
     */
    private static final Map<String, Reseller> RESELLER_CACHE = Collections.synchronizedMap(new HashMap<>());

    @Autowired
    private ResellerRepository resellerRepository;

    @Autowired
    private HostInstanceService hostInstanceService;

    @Override
    public Reseller getDomainReseller(String domainName) {
        // Standalone deployments never consult the map or the repository.
        if (deploymentType.isStandalone()) {
            return null;
        }
        // The lookup uses containsKey rather than testing get for null, so a domain whose lookup
        // returned null stays cached as null and is not queried again until the map is cleared.
        if (RESELLER_CACHE.containsKey(domainName)) {
            return RESELLER_CACHE.get(domainName);
        }
        Reseller r = resellerRepository.findByDomainNameIgnoreCase(domainName);
        // The result is stored even when it is null.
        RESELLER_CACHE.put(domainName, r);
        return r;
    }

    /**
     * Runs asynchronously when called through the Spring proxy, so callers such as
     * ResellerServiceBean.updateReseller do not wait for the send or the clear.
     */
    @Async
    @Override
    public void updateResellerCache(boolean isRoot) {
        LOGGER.info("Clearing the Reseller cache in the cache on {}.  Kafka:{} Root:{}", hostInstanceService.getInstanceId(), isKafkaEnabled, isRoot);
        if (isKafkaEnabled && isRoot) {
            LOGGER.info("Sending message out other instances to update Resellers in the cache ");
            CacheObject cacheObject = new CacheObject();
            cacheObject.setMethodName(CacheObject.MethodName.METHOD4);
            try {
                cacheObject.setId(UUID.randomUUID().toString());
                // The message id is used as the record key, and get() blocks this async thread
                // until the send completes or fails.
                SendResult<String, CacheObject> sendResult = kafkaTemplateCloud.send("cache-topic", cacheObject.getId(), cacheObject).get();
                RecordMetadata recordMetadata = sendResult.getRecordMetadata();
                LOGGER.info("topic = " + recordMetadata.topic() + ", offset = " + recordMetadata.offset() + ", messageId = " + cacheObject.getId() + "");
            } catch (Exception e) {
                // A failed send is only logged, and on this path the local map is not cleared.
                LOGGER.error("Failed on dispatch", e);
            }
        } else {
            // This is the only place the map is emptied, reached when Kafka is disabled or the
            // call is not a root call.
            RESELLER_CACHE.clear();
            LOGGER.info("Reseller cache cleared in the cache on {}.  Kafka:{} Root:{}", hostInstanceService.getInstanceId(), isKafkaEnabled, isRoot);
        }
    }
}
