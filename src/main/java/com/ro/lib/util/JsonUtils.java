/*
 * Wraps one shared Jackson mapper that reads and writes Joda types and ignores unknown properties
 * when reading. It turns IO failures into a ReserveOutException that keeps the cause.
 */
package com.ro.lib.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

public class JsonUtils {

	public static final JsonUtils instance = new JsonUtils();

	/**
	 * Configured once when the class loads. Because unknown properties are ignored, JSON with
	 * extra fields still decodes into the target type.
	 */
	private final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * With a private constructor, the static instance is the only way to use the class.
	 */
	private JsonUtils() {
	}

	public String encode(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new ReserveOutException("Cannot encode JSON: " + e.getMessage(), e);
		}
	}

	public <T> T decode(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new ReserveOutException("Cannot decode JSON: " + e.getMessage(), e);
		}
	}
}
