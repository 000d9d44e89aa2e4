/*
 * Keeps in memory, for each user group and for each customer as a whole, the last time that
 * eventlog data changed, and answers getLastEventlogUpdatedTime from those maps. At startup every
 * customer and each of its groups is stamped with the current time. The update methods run
 * asynchronously and refresh the maps. When Kafka is enabled and the call is marked root, they
 * first publish a CacheObject to "cache-topic" that names which update method applies.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.service.EventlogCacheService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.CacheObject;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class EventlogCacheServiceBean implements EventlogCacheService {
    private static final String TAG = EventlogCacheServiceBean.class.getSimpleName();

    @Value("${kafka.enable}")
    private boolean isKafkaEnabled;

    @Autowired
    private CustomerRepository customerRepository;
    @Autowired
    private UserGroupService userGroupService;

    @Qualifier("kafkaTemplateCloud")
    @Autowired
    private KafkaTemplate<String, CacheObject> kafkaTemplateCloud;

    private final Map<UserGroup, Date> userGroupLastEventlogUpdate = Collections.synchronizedMap(new HashMap<>());
    private final Map<Customer, Date> allUserGroupLastEventlogUpdate = Collections.synchronizedMap(new HashMap<>());

    /**
     * Gives the message a new random UUID that also serves as its Kafka key, then blocks on get()
     * until the send finishes so the offset can be logged. Any failure is logged and swallowed, so
     * callers still go on to update the local maps.
     */
    private void dispatchCache(CacheObject cacheObject) {
        try {
            cacheObject.setId(UUID.randomUUID().toString());
            SendResult<String, CacheObject> sendResult = this.kafkaTemplateCloud.send("cache-topic", cacheObject.getId(), cacheObject).get();
            RecordMetadata recordMetadata = sendResult.getRecordMetadata();

            LoggerUtil.log(TAG, "topic = " + recordMetadata.topic() + ", offset = " + recordMetadata.offset() + ", messageId = " + cacheObject.getId() + "");
        } catch (Exception e) {
            LoggerUtil.logError(TAG, "Failed on dispatch", e);
        }
    }

    private void usergroupEventlogStatusUpdate(Customer customer, UserGroup group) {
        if (group == null) {
            allUserGroupLastEventlogUpdate.put(customer, new Date());
        } else {
            userGroupLastEventlogUpdate.put(group, new Date());
        }
    }

    /**
     * Runs once after injection; customers or groups created after startup have no entry until one
     * of the update methods stamps them.
     */
    @PostConstruct
    private void init() {
        List<Customer> customers = customerRepository.findAll();

        for (Customer customer : customers) {
            usergroupEventlogStatusUpdate(customer, null);

            List<UserGroup> groups = userGroupService.getUserGroups(customer);

            if (groups != null) {
                for (UserGroup group : groups) {
                    usergroupEventlogStatusUpdate(customer, group);
                }
            }
        }
    }

    @Async
    @Override
    public void updateLastEventlogUpdatedTime(Person person, Customer customer, boolean isRoot) {
        // When Kafka is disabled or isRoot is false, no message is sent and only the local maps
        // change.
        if (isKafkaEnabled && isRoot) {
            CacheObject cacheObject = new CacheObject();
            cacheObject.setCustomerId(customer.getCustomerId());
            cacheObject.setPersonId(person.getPersonId());
            cacheObject.setMethodName(CacheObject.MethodName.METHOD1);

            dispatchCache(cacheObject);
        }

        // The customer-wide timestamp is refreshed, plus one entry for each group that the person
        // belongs to.
        usergroupEventlogStatusUpdate(customer, null);
        Set<UserGroup> memberships = userGroupService.getMembershipGroups(customer, person);

        for (UserGroup membership : memberships) {
            usergroupEventlogStatusUpdate(customer, membership);
        }
    }

    @Async
    @Override
    public void updateLastEventlogUpdatedTime(UserGroup personGroup, Customer customer, boolean isRoot) {
        if (isKafkaEnabled && isRoot) {
            CacheObject cacheObject = new CacheObject();
            cacheObject.setCustomerId(customer.getCustomerId());
            cacheObject.setGroupId(personGroup != null ? personGroup.getGroupId() : null);
            cacheObject.setMethodName(CacheObject.MethodName.METHOD2);

            dispatchCache(cacheObject);
        }

        usergroupEventlogStatusUpdate(customer, null);
        List<UserGroup> groups = userGroupService.getUserGroups(customer);

        if (groups != null) {
            for (UserGroup group : groups) {
                usergroupEventlogStatusUpdate(customer, group);
            }
        }
    }

    @Async
    @Override
    public void updateGroupLastEventlogUpdatedTime(UserGroup group, Customer customer, boolean isRoot) {
        if (isKafkaEnabled && isRoot) {
            CacheObject cacheObject = new CacheObject();
            cacheObject.setCustomerId(customer.getCustomerId());
            // group is dereferenced here, so it must be non-null whenever a message is built.
            cacheObject.setGroupId(group.getGroupId());
            cacheObject.setMethodName(CacheObject.MethodName.METHOD3);

            dispatchCache(cacheObject);
        }

        // Passing a null group refreshes the customer-wide timestamp instead of a group entry.
        usergroupEventlogStatusUpdate(customer, group);
    }

    @Override
    public Date getLastEventlogUpdatedTime(UserGroup group, Customer customer) {
        // A null group selects the customer-wide map; otherwise the group map is used and the
        // customer argument is ignored.
        Date lastUpdate = group == null ? allUserGroupLastEventlogUpdate.get(customer) : userGroupLastEventlogUpdate.get(group);
        // A missing entry yields a Date at epoch zero, so it compares as older than any recorded
        // update.
        return lastUpdate == null ? new Date(0) : lastUpdate;
    }
}
