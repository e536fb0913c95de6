/*
 * Converts LocalDate values to and from JSON strings of the form year-month-day, registered with
 * Gson in both directions. Both methods use one immutable formatter, so written dates read back
 * unchanged.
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public class LocalDateTypeAdapter implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {
	/**
	 * STRICT rejects impossible dates, such as a 31st of April, instead of adjusting them, and it
	 * requires the "uuuu" year letter.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd")
			.withResolverStyle(ResolverStyle.STRICT);
	
	@Override
	public JsonElement serialize(LocalDate t, Type type, JsonSerializationContext jsc) {
		// The output has no time or zone part, only four-digit year, two-digit month and two-digit
		// day.
		return new JsonPrimitive(FORMATTER.format(t));
	}

	@Override
	public LocalDate deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		try {
			// Any text that does not match the pattern exactly fails here, including a
			// single-digit month.
			return LocalDate.parse(je.getAsString(), FORMATTER);
		} catch(DateTimeException | IllegalArgumentException | UnsupportedOperationException ex) {
			// Failures surface to Gson callers as JsonSyntaxException carrying the raw text.
			throw new JsonSyntaxException(je.getAsString(), ex);
		}
	}
}
