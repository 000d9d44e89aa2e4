/*
 * No-op ResponseService used when kafka.enable is "false". It registers no listener, and neither
 * callback touches the shared responses map.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.service;

import com.pelnenor.ncheck.service.biometric.util.kafka.model.CacheObject;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.Message;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "kafka.enable", havingValue = "false")
public class LocalResponseServiceBean implements ResponseService {

    @Override
    public void onReceivingNew(Message message, Integer offset, String topic) {
    }

    @Override
    public void onReceivingCacheObject(CacheObject cacheObject, Integer offset, String topic) {

    }
}
