/*
 * Converts LocalTime values to and from JSON strings of hours, minutes and seconds on a 24-hour
 * clock, for use with Gson in both directions. Both methods use one immutable formatter.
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
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public class LocalTimeTypeAdapter implements JsonSerializer<LocalTime>, JsonDeserializer<LocalTime> {
	/**
	 * HH is the 0 to 23 hour, and STRICT rejects values such as 24:00:00 rather than rolling them
	 * over.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss")
			.withResolverStyle(ResolverStyle.STRICT);
	
	@Override
	public JsonElement serialize(LocalTime t, Type type, JsonSerializationContext jsc) {
		// Fractions of a second are dropped, so 10:15:30.5 is written as "10:15:30" and reads back
		// as a different value.
		return new JsonPrimitive(FORMATTER.format(t));
	}

	@Override
	public LocalTime deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		try {
			// Input must carry seconds, so "10:15" fails to parse.
			return LocalTime.parse(je.getAsString(), FORMATTER);
		} catch(DateTimeException | IllegalArgumentException | UnsupportedOperationException ex) {
			throw new JsonSyntaxException(je.getAsString(), ex);
		}
	}
}
