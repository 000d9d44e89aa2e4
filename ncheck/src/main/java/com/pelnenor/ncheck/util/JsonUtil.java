/*
 * Converts between JSON text and Jackson trees or typed objects through one shared ObjectMapper.
 * Each method returns null for null input, and also returns null after logging an error when
 * parsing or serializing fails, so callers cannot tell the two cases apart.
 */
package com.pelnenor.ncheck.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonUtil {

	private static final Logger LOGGER = LogManager.getLogger(JsonUtil.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static JsonNode toJsonNode(String jsonString) {
		if (jsonString != null) {
			try {
				return MAPPER.readTree(jsonString);
			} catch (JsonProcessingException e) {
				LOGGER.error("Failed to parse json {}", jsonString);
				return null;
			}
		}
		return null;
	}

	public static String toJsonString(Object object) {
		if (object != null) {
			try {
				return MAPPER.writeValueAsString(object);
			} catch (JsonProcessingException e) {
				LOGGER.error("Failed to parse json {}", object);
				return null;
			}
		}
		return null;
	}

	public static <A> A toObject(String json, Class<A> type) {
		if (json != null) {
			try {
				return MAPPER.readValue(json, type);
			} catch (JsonProcessingException e) {
				LOGGER.error("Failed to parse json {}", json);
				return null;
			}
		}
		return null;
	}

	/**
	 * On a read failure the stream is logged through its toString, not through its content.
	 */
	public static <A> A toObject(InputStream jsonStream, Class<A> type) {
		if (jsonStream != null) {
			try {
				return MAPPER.readValue(jsonStream, type);
			} catch (IOException e) {
				LOGGER.error("Failed to parse json {}", jsonStream);
				return null;
			}
		}
		return null;
	}
}
