/*
 * Reads a task event's integer "type" entry, giving -1 when the entry is missing or not an
 * Integer.
 */
package net.talveren.asdk.api;

import java.util.Map;

public class GreePlatformListener {
	public static final String EVENT_TYPE = "type";

	public interface TaskEventListener {
		void onEvent(Map<String, Object> map);
	}

	public static int getEventType(Map<String, Object> map) {
		Object type = map.get(EVENT_TYPE);
		return (type instanceof Integer) ? (Integer) type : -1;
	}
}
