package com.evvivio.webtop.core.jooq;

import java.sql.Timestamp;

import org.joda.time.DateTime;
import org.jooq.Converter;

/**
 * Turns the TIMESTAMP columns of the jOOQ tables into Joda DateTime values and back; null stays
 * null.
 */
public class DateTimeConverter implements Converter<Timestamp, DateTime> {

	private static final long serialVersionUID = 1L;

	@Override
	public DateTime from(Timestamp t) {
		return (t == null) ? null : new DateTime(t.getTime());
	}

	@Override
	public Timestamp to(DateTime u) {
		return (u == null) ? null : new Timestamp(u.getMillis());
	}

	@Override
	public Class<Timestamp> fromType() {
		return Timestamp.class;
	}

	@Override
	public Class<DateTime> toType() {
		return DateTime.class;
	}
}
