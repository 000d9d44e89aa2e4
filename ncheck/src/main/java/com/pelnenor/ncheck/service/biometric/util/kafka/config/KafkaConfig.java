/*
 * Wires Spring Kafka for two payload types, Message and CacheObject, each with its own JSON value
 * serializer, producer factory, template, JSON value deserializer, consumer factory and listener
 * container factory. Both types share String keys. The two producer factories read the same
 * producerConfigs map and the two consumer factories read the same consumerProps map, so a change
 * there affects both payload types. Calls between @Bean methods in this @Configuration class go
 * through Spring's proxy and return the one shared bean rather than a new object.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.config;

import com.pelnenor.ncheck.service.biometric.util.kafka.model.CacheObject;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.Message;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerializer;

@Configuration
@EnableKafka
public class KafkaConfig {

    /**
     * Made once per instance of this class, so each running application joins a consumer group of
     * its own. Kafka then gives every such instance all partitions of the subscribed topics
     * instead of splitting them, and committed offsets are not found again after a restart because
     * the group id changes.
     */
    private final String consumerGroup = RandomStringUtils.randomAlphabetic(10);

    /**
     * Topic names; within this class only the enroll and cache topics are used, as template
     * defaults, and the others are not referenced here.
     */
    public static final String REQUEST_TOPIC_ENROLL = "enroll-topic";
    public static final String REQUEST_TOPIC_MATCHING = "matching-topic";
    public static final String REQUEST_TOPIC_SYSTEM = "system-topic";
    public static final String RESPONSE_TOPIC = "response-topic";
    public static final String CACHE_TOPIC = "cache-topic";

    @Value("${kafka.bootstrap-servers}")
    private String bootstrapServers;

    @Bean
    public Serializer<String> stringKeySerializer() {
        return new StringSerializer();
    }

    @Bean
    public Serializer<Message> messageJsonSerializer() {
        return new JsonSerializer<>();
    }

    @Bean
    public Serializer<CacheObject> cacheObjectJsonSerializer() {
        return new JsonSerializer<>();
    }

    @Bean
    public Map<String, Object> producerConfigs() {
        // Both size values below are 15728640 bytes, which is 15 × 1024 × 1024 or 15 MiB, the same
        // limit consumerProps uses per partition fetch.
        Map<String, Object> props = new HashMap<>();
        // list of host:port pairs used for establishing the initial connections to the Kafka cluster
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, "15728640");
        // maximum size of message the producer can send
        props.put(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, "15728640");
        return props;
    }

    @Bean
    public ProducerFactory<String, Message> producerFactory() {
        return new DefaultKafkaProducerFactory<>(producerConfigs(), stringKeySerializer(), messageJsonSerializer());
    }

    @Bean
    public ProducerFactory<String, CacheObject> producerFactoryCloud() {
        return new DefaultKafkaProducerFactory<>(producerConfigs(), stringKeySerializer(), cacheObjectJsonSerializer());
    }

    @Bean(name = "kafkaTemplate")
    public KafkaTemplate<String, Message> kafkaTemplate() {
        KafkaTemplate<String, Message> kafkaTemplate = new KafkaTemplate<>(producerFactory());
        // sendDefault calls on this template, which name no topic, go to enroll-topic.
        kafkaTemplate.setDefaultTopic(REQUEST_TOPIC_ENROLL);
        return kafkaTemplate;
    }

    @Bean(name = "kafkaTemplateCloud")
    public KafkaTemplate<String, CacheObject> kafkaTemplateCloud() {
        KafkaTemplate<String, CacheObject> kafkaTemplate = new KafkaTemplate<>(producerFactoryCloud());
        // Likewise, sendDefault on this template writes to cache-topic.
        kafkaTemplate.setDefaultTopic(CACHE_TOPIC);
        return kafkaTemplate;
    }

    @Bean
    public Deserializer<String> stringKeyDeserializer() {
        return new StringDeserializer();
    }

    @Bean
    public Deserializer<Message> messageJsonValueDeserializer() {
        // The class argument is the type each record's JSON value is read into.
        return new JsonDeserializer<>(Message.class);
    }

    @Bean
    public Deserializer<CacheObject> cacheObjectJsonValueDeserializer() {
        return new JsonDeserializer<>(CacheObject.class);
    }

    @Bean
    public Map<String, Object> consumerProps() {
        Map<String, Object> props = new HashMap<>();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, consumerGroup);
        // Auto-commit makes the client commit consumed offsets every 100 ms on its own, whether or
        // not a listener has finished handling the record.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, true);
        props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "100");
        // The heartbeat interval of 27000 ms is 30% of the 90000 ms session timeout, which keeps
        // it below the session timeout as Kafka requires; the request timeout of 1000000 ms is
        // about 16.7 minutes.
        props.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "90000");
        props.put(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, "1000000");
        props.put(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, "27000");
        props.put(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, "15728640");
        return props;
    }

    @Bean
    public ConsumerFactory<String, Message> consumerFactory() {
        return new DefaultKafkaConsumerFactory<>(consumerProps(), stringKeyDeserializer(), messageJsonValueDeserializer());
    }

    @Bean
    public ConsumerFactory<String, CacheObject> consumerFactoryCloud() {
        // Shares consumerProps with consumerFactory, so Message and CacheObject listeners join the
        // same randomly named group.
        return new DefaultKafkaConsumerFactory<>(consumerProps(), stringKeyDeserializer(), cacheObjectJsonValueDeserializer());
    }

    @Bean
    public ConcurrentKafkaListenerContainerFactory<String, Message> kafkaListenerContainerFactory() {
        ConcurrentKafkaListenerContainerFactory<String, Message> factory = new ConcurrentKafkaListenerContainerFactory<>();
        // One consumer thread per listener container, so records reaching a container are handled
        // one at a time.
        factory.setConcurrency(1);
        factory.setConsumerFactory(consumerFactory());
        return factory;
    }

    @Bean
    public ConcurrentKafkaListenerContainerFactory<String, CacheObject> kafkaListenerContainerFactoryCloud() {
        ConcurrentKafkaListenerContainerFactory<String, CacheObject> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConcurrency(1);
        factory.setConsumerFactory(consumerFactoryCloud());
        return factory;
    }
}
