/*
 * Sends a biometric Message to a Kafka topic chosen by its request type, then blocks the caller
 * until a reply with the same id appears in the shared ResponseService.responses map, which the
 * response-topic listener fills. dispatch waits for the broker's acknowledgement and then hands
 * off to waitUntil, which polls the map and consumes the entry it finds. Callers always get a
 * Message back: the reply, a blank one carrying the request id after a timeout, or a blank one
 * with no id after any failure.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.service;

import com.pelnenor.ncheck.service.biometric.util.kafka.model.Message;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Service;

@Service
public class DispatcherService {

    private static final String TAG = DispatcherService.class.getSimpleName();

    @Qualifier("kafkaTemplate")
    @Autowired
    private KafkaTemplate<String, Message> kafkaTemplate;

    public Message dispatch(Message message) {
        Message responseMessage;
        try {
            SendResult<String, Message> result;
            // Routing ignores case. "enroll", "delete" and "enroll-ndc" go to enroll-topic,
            // "delete-instance" goes to system-topic, and every other type goes to matching-topic.
            // The message id is the record key. A null request type throws here and ends in the
            // catch.
            if (message.getRequestType().equalsIgnoreCase("enroll") || message.getRequestType().equalsIgnoreCase("delete")
                    || message.getRequestType().equalsIgnoreCase("enroll-ndc")) {
                // get() blocks until the broker acknowledges the record, so a send failure throws
                // before any waiting starts.
                result = kafkaTemplate.send("enroll-topic", message.getId(), message).get();
            } else if (message.getRequestType().equalsIgnoreCase("delete-instance")) {
                result = kafkaTemplate.send("system-topic", message.getId(), message).get();
            } else {
                result = kafkaTemplate.send("matching-topic", message.getId(), message).get();
            }
            RecordMetadata metadata = result.getRecordMetadata();

            responseMessage = waitUntil(10, message);
            // Only replies whose response is set and is not "OK" (in any case) are logged,
            // together with the topic and offset the request was written at.
            if (responseMessage.getResponse() != null && !responseMessage.getResponse().equalsIgnoreCase("OK")) {
                LoggerUtil.log(TAG, "topic = " + metadata.topic() + ", offset = " + metadata.offset() + ", messageId = " + responseMessage.getId() + ", message response = " + responseMessage.getResponse()
                        + ", data id = " + responseMessage.getDataId() + "");
            }
            return responseMessage;
        } catch (Exception e) {
            LoggerUtil.logError(TAG, "Failed on dispatch", e);
            return new Message();
        }
    }


    /**
     * Checks once a second until the deadline. With secondsToWait 10 the deadline is now + 10000
     * ms, so there are about ten checks. A hit takes the first reply in the list and removes the
     * whole entry, so later replies queued under the same id go with it.
     */
    private Message waitUntil(int secondsToWait, Message message) {
        long endWaitTime = System.currentTimeMillis() + secondsToWait * 1000;
        boolean isConditionMet = false;
        Message responseMessage = new Message();
        while (System.currentTimeMillis() < endWaitTime && !isConditionMet) {
            if(ResponseService.responses != null && ResponseService.responses.get(message.getId())!= null)
                isConditionMet = ResponseService.responses.get(message.getId()).get(0).getId().equals(message.getId());
            if (!isConditionMet) {
                try {
                    // An interrupt is printed, the flag is restored and polling stops early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            responseMessage = ResponseService.responses.get(message.getId()).get(0);
            ResponseService.responses.remove(message.getId());
            break;
        }

        // The id is set on every result, so a timeout still returns a Message that names the
        // request.
        responseMessage.setId(message.getId());
        return responseMessage;
    }
}
