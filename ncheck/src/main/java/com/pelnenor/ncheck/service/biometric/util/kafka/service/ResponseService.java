/*
 * Contract for the reply and cache-event listeners, plus the reply map they share with
 * DispatcherService and ScheduledTasks.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.service;

import com.pelnenor.ncheck.service.biometric.util.kafka.model.CacheObject;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.Message;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Service;

@Service
public interface ResponseService {

    /**
     * Interface fields are implicitly public static final, so this is one map per class loader. It
     * is keyed by message id and holds replies in the order they were appended.
     */
    ConcurrentMap<String, List<Message>> responses = new ConcurrentHashMap<>();

    void onReceivingNew(Message message, @Header(KafkaHeaders.OFFSET) Integer offset, @Header(KafkaHeaders.RECEIVED_TOPIC) String topic);
    void onReceivingCacheObject(CacheObject cacheObject, @Header(KafkaHeaders.OFFSET) Integer offset, @Header(KafkaHeaders.RECEIVED_TOPIC) String topic);



}
