// Stand-in for Google Analytics v3 MapBuilder (not served by any registry): builds the hit
// parameters with the v3 keys.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> m_params = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder w_builder = new MapBuilder();
		w_builder.m_params.put("&t", "event");
		w_builder.m_params.put("&ec", category);
		w_builder.m_params.put("&ea", action);
		w_builder.m_params.put("&el", label);
		w_builder.m_params.put("&ev", value == null ? null : value.toString());
		return w_builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(m_params);
	}
}
