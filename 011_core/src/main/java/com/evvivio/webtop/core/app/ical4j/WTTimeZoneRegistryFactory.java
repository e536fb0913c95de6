package com.evvivio.webtop.core.app.ical4j;

import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;

/**
 * Hands ical4j a {@link WTTimeZoneRegistry}: ical4j.properties names this class under
 * net.fortuna.ical4j.timezone.registry, so TimeZoneRegistryFactory.getInstance() returns it.
 */
public class WTTimeZoneRegistryFactory extends TimeZoneRegistryFactory {

	@Override
	public TimeZoneRegistry createRegistry() {
		return new WTTimeZoneRegistry();
	}
}
