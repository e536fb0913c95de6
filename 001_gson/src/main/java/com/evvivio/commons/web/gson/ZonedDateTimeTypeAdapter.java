/*
 * Converts ZonedDateTime values to and from JSON strings with milliseconds and a numeric UTC
 * offset, for use with Gson in both directions. The text keeps the offset but not the region ID. A
 * value read back therefore has a fixed-offset zone.
 */
package com.evvivio.commons.web.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public class ZonedDateTimeTypeAdapter implements JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime> {
	/**
	 * Unlike the Instant adapter, no zone is set here, so each value is written in its own offset,
	 * e.g. +0200.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSZ")
			.withResolverStyle(ResolverStyle.STRICT);
	
	@Override
	public JsonElement serialize(ZonedDateTime t, Type type, JsonSerializationContext jsc) {
		// Digits below the millisecond are cut off during formatting.
		return new JsonPrimitive(FORMATTER.format(t));
	}

	@Override
	public ZonedDateTime deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		try {
			// The parsed offset becomes the zone of the result, so a region zone written out
			// earlier is not restored.
			return ZonedDateTime.parse(je.getAsString(), FORMATTER);
		} catch(DateTimeException | IllegalArgumentException | UnsupportedOperationException ex) {
			throw new JsonSyntaxException(je.getAsString(), ex);
		}
	}
}
