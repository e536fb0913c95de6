/*
 * Converts Instant values to and from JSON strings holding the UTC wall-clock time with
 * milliseconds and a numeric offset, for registration with Gson as both serializer and
 * deserializer. The two methods share one immutable formatter, so the text one writes is the text
 * the other accepts.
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
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public class InstantTypeAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {
	/**
	 * Fixing the zone to UTC is what lets an Instant be formatted at all, since it has no date or
	 * time fields of its own; the offset is therefore always written as +0000. STRICT needs "uuuu"
	 * rather than "yyyy" and rejects out-of-range fields.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSZ")
			.withResolverStyle(ResolverStyle.STRICT).withZone(ZoneOffset.UTC);
	
	@Override
	public JsonElement serialize(Instant t, Type type, JsonSerializationContext jsc) {
		// Sub-millisecond digits are dropped, so a value with nanoseconds does not come back
		// equal.
		return new JsonPrimitive(FORMATTER.format(t));
	}

	@Override
	public Instant deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		try {
			// Instant::from builds the result from the parsed fields, so the offset written in the
			// text decides the instant.
			return FORMATTER.parse(je.getAsString(), Instant::from);
		} catch(DateTimeException | IllegalArgumentException | UnsupportedOperationException ex) {
			// Parse and type errors are rethrown as Gson's syntax error, with the offending text
			// as the message.
			throw new JsonSyntaxException(je.getAsString(), ex);
		}
	}
}
