/*
 * Stand-in for the outside matching worker: the Kafka side of the matching server, another program
 * that no package registry serves. Written from what the server's Kafka matcher (NServerKafkaMatcher,
 * DispatcherService, KafkaResponseServiceBean) sends and reads; it is not that program's code.
 */
package com.pelnenor.matchingserver;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NIris;
import com.pelnenor.biometrics.NLAttributes;
import com.pelnenor.biometrics.NMatchingResult;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.NTemplate;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.ncheck.service.biometric.util.kafka.MatcherRequestType;
import com.pelnenor.ncheck.service.biometric.util.kafka.config.KafkaConfig;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.IdentifiedView;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.MatchingResultDetails;
import com.pelnenor.ncheck.service.biometric.util.kafka.model.Message;

import java.awt.Rectangle;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerializer;

/**
 * Consumes the request topics (enroll-topic, matching-topic, system-topic) one record at a time and
 * answers each request on response-topic with the request's id, type and data id and the result:
 * the status name in response, and for matching the data ids above the matcher's threshold with
 * their scores (group matching also one identified view per face found). The templates are kept
 * in memory, one biometric client (the SDK stand-in) per customer, under the data id.
 * Run: main [bootstrap servers, default 127.0.0.1:9092]; close() stops a worker run in a thread.
 */
public class KafkaMatchingWorker implements Runnable, AutoCloseable {

	private final KafkaConsumer<String, Message> consumer;
	private final KafkaProducer<String, Message> producer;
	private final Map<String, NBiometricClient> customers = new HashMap<>();

	public KafkaMatchingWorker(String bootstrapServers) {
		Properties consumerProps = new Properties();
		consumerProps.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		consumerProps.put(ConsumerConfig.GROUP_ID_CONFIG, "matching-worker");
		consumerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		consumerProps.put(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, "15728640");
		consumer = new KafkaConsumer<>(consumerProps, new StringDeserializer(), new JsonDeserializer<>(Message.class, false));
		Properties producerProps = new Properties();
		producerProps.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		producer = new KafkaProducer<>(producerProps, new StringSerializer(), new JsonSerializer<>());
	}

	public static void main(String[] args) {
		new KafkaMatchingWorker(args.length > 0 ? args[0] : "127.0.0.1:9092").run();
	}

	@Override
	public void run() {
		consumer.subscribe(Arrays.asList(KafkaConfig.REQUEST_TOPIC_ENROLL, KafkaConfig.REQUEST_TOPIC_MATCHING, KafkaConfig.REQUEST_TOPIC_SYSTEM));
		try {
			while (true) {
				for (ConsumerRecord<String, Message> record : consumer.poll(Duration.ofMillis(500))) {
					Message reply = answer(record.value());
					producer.send(new ProducerRecord<>(KafkaConfig.RESPONSE_TOPIC, reply.getId(), reply));
				}
			}
		} catch (WakeupException stopped) {
			// close() was called
		} finally {
			consumer.close();
			producer.close();
		}
	}

	@Override
	public void close() {
		consumer.wakeup();
	}

	private Message answer(Message request) {
		Message reply = new Message();
		reply.setId(request.getId());
		reply.setRequestType(request.getRequestType());
		reply.setDataId(request.getDataId());
		reply.setCustomerId(request.getCustomerId());
		NBiometricClient client = customers.computeIfAbsent(request.getCustomerId(), id -> {
			NBiometricClient created = new NBiometricClient();
			created.initialize();
			created.setMatchingWithDetails(true);
			return created;
		});
		NBiometricStatus status;
		switch (request.getRequestType()) {
		case MatcherRequestType.DELETE:
		case MatcherRequestType.DELETE_INSTANCE:
			status = client.delete(request.getDataId());
			break;
		case MatcherRequestType.ENROLL:
		case MatcherRequestType.ENROLL_WITHOUT_DUPLICATE_CHECK:
			NSubject subject = subject(client, request, request.getEnrollmentQualityThreshold());
			subject.setId(request.getDataId());
			status = client.enroll(subject, true);
			if (status == NBiometricStatus.OK) {
				reply.setTemplateQuality(quality(subject.getTemplate()));
			}
			break;
		default: // matching and group-matching
			NSubject probe = subject(client, request, request.getFacesQualityThreshold());
			status = client.identify(probe);
			List<MatchingResultDetails> details = new ArrayList<>();
			for (NMatchingResult result : probe.getMatchingResults()) {
				details.add(new MatchingResultDetails(result.getId(), result.getMatchingDetails().getFacesMatchedIndex(), result.getScore()));
			}
			reply.setMatchingResultDetails(details);
			if (MatcherRequestType.GROUP_MATCHING.equals(request.getRequestType())) {
				reply.setIdentifiedViews(faces(probe, request.getImage()));
			}
			break;
		}
		reply.setResponse(status.name());
		return reply;
	}

	/**
	 * The request's template, else its image as a sample of its modality, with the modality's
	 * quality threshold (a number as text, or null for none) set on the client.
	 */
	private static NSubject subject(NBiometricClient client, Message request, String quality) {
		byte threshold = quality == null ? 0 : Byte.parseByte(quality);
		if (request.getTemplate() != null) {
			return NSubject.fromMemory(new NBuffer(request.getTemplate()));
		}
		NSubject subject = new NSubject();
		NBuffer sample = new NBuffer(request.getImage() == null ? new byte[0] : request.getImage());
		if ("finger".equals(request.getModality())) {
			client.setFingersQualityThreshold(threshold);
			NFinger finger = new NFinger();
			finger.setSampleBuffer(sample);
			subject.getFingers().add(finger);
		} else if ("iris".equals(request.getModality())) {
			client.setIrisesQualityThreshold(threshold);
			NIris iris = new NIris();
			iris.setSampleBuffer(sample);
			subject.getIrises().add(iris);
		} else {
			client.setFacesQualityThreshold(threshold);
			NFace face = new NFace();
			face.setSampleBuffer(sample);
			subject.getFaces().add(face);
		}
		return subject;
	}

	/**
	 * The quality of the template's first record: face, else finger, else iris.
	 */
	private static String quality(NTemplate template) {
		if (!template.getFaces().getRecords().isEmpty()) {
			return String.valueOf(template.getFaces().getRecords().get(0).getQuality());
		}
		if (!template.getFingers().getRecords().isEmpty()) {
			return String.valueOf(template.getFingers().getRecords().get(0).getQuality());
		}
		return String.valueOf(template.getIrises().getRecords().get(0).getQuality());
	}

	/**
	 * One view per face found in the image, its edges in percent of the image size.
	 */
	private static List<IdentifiedView> faces(NSubject probe, byte[] image) {
		List<IdentifiedView> views = new ArrayList<>();
		if (probe.getTemplate() == null) {
			return views;
		}
		NImage picture = NImage.fromMemory(new NBuffer(image));
		for (NFace face : probe.getFaces()) {
			for (NLAttributes object : face.getObjects()) {
				Rectangle box = object.getBoundingRect();
				views.add(new IdentifiedView(null, new Rectangle(100 * box.x / picture.getWidth(), 100 * box.y / picture.getHeight(),
						100 * box.width / picture.getWidth(), 100 * box.height / picture.getHeight()), 0));
			}
		}
		return views;
	}
}
