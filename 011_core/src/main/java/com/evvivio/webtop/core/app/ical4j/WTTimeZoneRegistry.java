package com.evvivio.webtop.core.app.ical4j;

import com.evvivio.webtop.core.app.util.ICal4jUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryImpl;

/**
 * WebTop {@link TimeZoneRegistry} implementation.
 * <p>
 * All of the registered timezones may be used to provide a {@link TimeZone}
 * implementation and a {@link ZoneId} for the ICal4j library.
 * This is also used to convert the resulting {@link ZoneId} back to an id string.
*/
public class WTTimeZoneRegistry implements TimeZoneRegistry {
	/** The holder for the resulting {@link ZoneId}s for the Ical4j TimeZones. */
	private final Map<String, ZoneId> zoneIds = new ConcurrentHashMap<>();
	
	/** The zone rules of the registered timezones. */
	private final Map<String, ZoneRules> zoneRules = new ConcurrentHashMap<>();

	/** The timezones being registered. */
	private final Map<String, TimeZone> timezones = new ConcurrentHashMap<>();

	/** The cache of resolved generic ZoneIds. */
	private static final Map<String, ZoneId> EQUIVALENTS = new ConcurrentHashMap<>();

	/** Special cache empty placeholder when there is no equivalent found. */
	private static final ZoneId NO_EQUIVALENT = ZoneOffset.UTC;

	/** The single map to be returned from getZoneRules when there are no rules defined. */
	private static final Map<String, ZoneRules> NEVER_EMPTY = Collections.singletonMap("", ZoneOffset.UTC.getRules());

	/** Registers a WebTop TimeZone for later use. */
	@Override
	public void register(TimeZone timezone) {
		register(timezone, false);
	}

	/** Registers a WebTop TimeZone for later use. */
	public void register(TimeZone timezone, boolean update) {
		if (timezone == null) return; // no point in processing nulls
		String tzId = timezone.getID();
		if (tzId == null) return; // there is no point to register a TZ without an id
		// Re-registering an id replaces its TimeZone, ZoneId and rules.
		timezones.put(tzId, timezone);
		ZoneId zoneId = resolve(tzId, timezone);
		zoneIds.put(tzId, zoneId);
		zoneRules.put(tzId, zoneId.getRules());
	}
	
	/**
	 * Removes all registered timezones and their mappings.
	 */
	public void clear() {
		// The static equivalents cache is left untouched; clearEquivalentsCache empties it.
		zoneIds.clear();
		zoneRules.clear();
		timezones.clear();
	}

	/**
	 * Retrieve a timezone using an id. This will only return timezones registered
	 * previously.
	 * @param id The Id to use
	 * @return The TimeZone or null if id is invalid.
	 */
	public TimeZone getTimeZone(String id) {
		return id == null ? null : timezones.get(id);
	}
	
	/**
	 * Returns the currently registered Zone Rules.
	 * <p>
	 * When nothing is registered, a single UTC entry is returned.
	 * @return The Map from tzId values to ZoneRules.
	 */
	public Map<String, ZoneRules> getZoneRules() {
		// The view reflects later registrations, while NEVER_EMPTY is immutable.
		return zoneRules.isEmpty() ? NEVER_EMPTY : Collections.unmodifiableMap(zoneRules); // use the unmodifiable map of registrations
	}

	/**
	 * Convert a TimeZone ID to a {@link ZoneId} that can be used for calendar calculation.
	 * <p>
	 * If the ID has been registered, its ZoneId is returned. If not, an attempt is
	 * made to convert it through {@link ICal4jUtils}. If that fails, the ID is parsed
	 * as a ZoneId using the Ical4j zone aliases.
	 *
	 * @param tzId The ID to parse.
	 * @return A time zone ID that can be used to get dates with a time, or null if tzId is null.
	 */
    public ZoneId getZoneId(String tzId) {
		if (tzId == null) return null;
		ZoneId known = zoneIds.get(tzId);
		if (known != null) return known;
		try {
			return ICal4jUtils.toZoneId(tzId);
		} catch (RuntimeException ex) {
			// Fall back to the Ical4j zone aliases
			return ZoneId.of(tzId, Ical4jAliases.MAP);
		}
    }

	/**
	 * Utility class to retrieve the Ical4j alias mappings.
	 * The Ical4j registry implementation class is initialized first, so that
	 * the alias map is populated before it is read.
	 */
	private static final class Ical4jAliases {
		static final Map<String, String> MAP;

		static {
			try {
				// If loading fails, this class's initialization fails, and every later use of MAP
				// throws NoClassDefFoundError.
				Class.forName(TimeZoneRegistryImpl.class.getName(), true, TimeZoneRegistryImpl.class.getClassLoader());
			} catch (ClassNotFoundException ex) {
				throw new ExceptionInInitializerError(ex);
			}
			MAP = TimeZoneRegistry.ZONE_ALIASES;
		}
	}

	/**
	 * Find a tzId for a ZoneId, if {@link #getZoneId(String)} returned it.
	 * @param zoneId The zone to query for.
	 * @return A corresponding tzId if recognized, otherwise the zoneId id.
	 */
	public String getTzId(String zoneId) {
		if (zoneId == null) return null;
		for (Map.Entry<String, ZoneId> entry : zoneIds.entrySet()) {
			// This is a linear scan. When several tzIds resolve to the same ZoneId, the entry met
			// first in iteration is returned.
			if (entry.getValue().getId().equals(zoneId)) return entry.getKey();
		}
		// An unregistered zone id is passed through unchanged.
		return zoneId;
	}
	
	/**
	 * Parse a TimeZone ID and TimeZone into a ZoneId.
	 * <p>
	 * An attempt is made to convert the ID through {@link ICal4jUtils}. If that fails,
	 * the TimeZone will be used to attempt to find an equivalent ZoneId offset and rule wise.
	 * Ultimately fails back to a ZoneOffset based on the raw offset of the TimeZone.
	 * </p>
	 * @param tzId		The WebTop TimeZone Id.
	 * @param timezone	The associated TimeZone
	 * @return The appropriate ZoneId.
	 */
	private static ZoneId resolve(String tzId, TimeZone timezone) {
		try {
			return ICal4jUtils.toZoneId(tzId);
		} catch (RuntimeException e) {
			ZoneId equivalent = findEquivalentZone(timezone);
			if (equivalent != null) return equivalent;
			// No equivalent zone found: settle for a fixed offset based on the raw offset.
			return ZoneOffset.ofTotalSeconds(timezone.getRawOffset() / 1000);
		}
	}

	/**
	 * Find a ZoneId that matches the passed in TimeZone's offset.
	 * <p>
	 * The TimeZone may or may not have a valid ID but is defined as a TimeZone object.
	 * If an equivalent ZoneId can be found for 6 hour intervals over a 5 year span,
	 * starting 2 years ago, we will consider that as a match and use the ZoneId.
	 *
	 * FIXME matching offset is less than ideal since it only covers relevant modern time zone rules but well enough until a better mechanism is available?
	 * @param timezone	The timezone to check.
	 * @return The found ZoneId or null.
	 */
	static ZoneId findEquivalentZone(TimeZone timezone) {
		if (timezone == null) return null;
		// CACHE! String might be big but if that seems to be an issue, we should do a hashcode or something
		String key = timezone.getVTimeZone().toString();
		ZoneId cached = EQUIVALENTS.get(key);
		// ConcurrentHashMap cannot hold null values, so a miss is cached as the UTC sentinel and
		// turned back into null here. Found zones come from ZoneId.of on region ids, so they are
		// regions, not ZoneOffset.UTC.
		if (cached != null) return NO_EQUIVALENT.equals(cached) ? null : cached;
		
		int rawOffset = timezone.getRawOffset();
		// Samples every 6 hours, starting 2 years ago, for 7300 samples.
		// As soon as any mismatch is found, the check can end.
		long from = LocalDate.now().minusYears(2).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		// 6 * 3600 * 1000 = 21,600,000 ms, i.e. six hours.
		long step = 6 * 3600 * 1000;
		int samples = 7300;
		
		// Collect zone ids only matching raw offsets.
		List<java.util.TimeZone> candidates = new ArrayList<>();
		for (String id : ZoneId.getAvailableZoneIds()) {
			java.util.TimeZone candidate = java.util.TimeZone.getTimeZone(id);
			// Filtering on raw offset first keeps the costly per-sample comparison to a few
			// candidates.
			if (candidate.getRawOffset() == rawOffset) {
				candidates.add(candidate);
			}
		}
		
		ZoneId found = null;
		java.util.TimeZone equivalent = null;
		for (java.util.TimeZone candidate : candidates) {
			boolean match = true;
			for (int i = 0; i < samples && match; i++) {
				long instant = from + (step * i);
				// The first mismatching sample rejects a candidate. The first candidate that
				// survives wins, and the iteration order of the available id set decides which one
				// among several equivalents is chosen.
				if (candidate.getOffset(instant) != timezone.getOffset(instant)) {
					match = false;
					break;
				}
			}
			if (match) {
				equivalent = candidate;
				break;
			}
		}

		if (equivalent != null) {
			found = ZoneId.of(equivalent.getID());
		}
		
		// Misses are cached too, so an unmatched definition does not trigger the full zone scan
		// again.
		EQUIVALENTS.put(key, found != null ? found : NO_EQUIVALENT);
		return found;
	}

	static void clearEquivalentsCache() {
		EQUIVALENTS.clear();
	}

	@Override
	public String toString() {
		return "WTTimeZoneRegistry{" + zoneIds + "}";
	}
}
