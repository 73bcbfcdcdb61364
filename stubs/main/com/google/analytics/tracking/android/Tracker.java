/*
 * Stand-in for Google Analytics v3's Tracker. It sends nothing anywhere: send writes the hit, with
 * the values set on the tracker, to the log, and nothing while opted out or in a dry run. A hit
 * without a hit type (&t) is invalid, so it is dropped, as the collection server would drop it.
 */
package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		fields.put("&tid", trackingId);
	}

	/** A null value clears the field. */
	public void set(String key, String value) {
		if (value == null)
			fields.remove(key);
		else
			fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		if (analytics.isSilent())
			return;
		Map<String, String> hit = new TreeMap<String, String>(fields);
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getValue() != null)
				hit.put(e.getKey(), e.getValue());
		}
		if (hit.containsKey("&t"))
			analytics.getLogger().info("hit " + hit);
	}
}
